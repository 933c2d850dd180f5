package com.solbevan.mobile.presentation.stock

import com.solbevan.mobile.domain.model.StockMovementType

// A blank value is the "Choisir un type" placeholder and selects nothing.
internal fun MovementTypeSelection(onMovementTypeChange: (StockMovementType) -> Unit) = { selectedValue: String ->
    if (selectedValue.isNotBlank()) {
        // valueOf throws for any non-blank string that is not an enum name.
        onMovementTypeChange(StockMovementType.valueOf(selectedValue))
    }
}

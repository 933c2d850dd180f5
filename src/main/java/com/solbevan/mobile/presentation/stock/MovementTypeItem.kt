/*
 * Renders the movement type dropdown, with a blank placeholder ahead of one option per
 * StockMovementType, each keyed by its enum name.
 */
package com.solbevan.mobile.presentation.stock

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.solbevan.mobile.domain.model.StockMovementDraft
import com.solbevan.mobile.domain.model.StockMovementType

@Composable
internal fun MovementTypeItem(draft: StockMovementDraft, onMovementTypeChange: (StockMovementType) -> Unit) {
    EnumDropdown(
        label = "Type",
        selectedValue = if (draft.typeSelected) draft.type.name else "",
        options = listOf(DropdownOption("", "Choisir un type")) + StockMovementType.entries.map {
            DropdownOption(it.name, it.toFrenchLabel())
        },
        onSelected = remember(onMovementTypeChange) { MovementTypeSelection(onMovementTypeChange) },
        modifier = Modifier.fillMaxWidth(),
    )
}

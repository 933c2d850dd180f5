/*
 * Shows the local quantity input for a stock movement.
 */
package com.solbevan.mobile.presentation.stock

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.solbevan.mobile.domain.model.StockMovementDraft

@Composable
internal fun MovementQuantityField(
    draft: StockMovementDraft,
    onMovementQuantityChange: (String) -> Unit,
) {
    // The draft keeps quantity as raw text, so parsing and validation happen wherever
    // onMovementQuantityChange leads, not here.
    OutlinedTextField(
        value = draft.quantity,
        onValueChange = onMovementQuantityChange,
        label = { Text("Quantité locale") },
        modifier = Modifier.fillMaxWidth(),
    )
}

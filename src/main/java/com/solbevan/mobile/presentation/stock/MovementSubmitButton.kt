/*
 * Shows the full-width movement submit button, with text from MovementSubmitLabel.
 */
package com.solbevan.mobile.presentation.stock

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.solbevan.mobile.domain.model.StockMovementDraft

@Composable
internal fun MovementSubmitButton(
    uiState: StockUiState,
    onSubmit: () -> Unit,
    draft: StockMovementDraft,
) {
    Button(
        onClick = onSubmit,
        enabled = !uiState.isSubmittingMovement,
        modifier = Modifier.fillMaxWidth(),
    ) {
        MovementSubmitLabel(uiState, draft)
    }
}

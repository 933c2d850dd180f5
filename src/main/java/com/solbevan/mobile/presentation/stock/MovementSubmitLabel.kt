/*
 * Picks the submit button text from the submission state and the draft's mode.
 */
package com.solbevan.mobile.presentation.stock

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.solbevan.mobile.domain.model.StockMovementDraft

@Composable
internal fun MovementSubmitLabel(
    uiState: StockUiState,
    draft: StockMovementDraft,
) {
    Text(
        when {
            // Checked first, so it wins over both modes: a new-article draft that is being
            // submitted shows "Validation...".
            uiState.isSubmittingMovement -> "Validation..."
            draft.createNewArticle -> "Valider"
            else -> "Valider ${draft.selectedArticles.size} article(s)"
        },
    )
}

/*
 * Draws the save button's label, with a small spinner and a gap before it while the shared saving
 * state is true.
 */
package com.solbevan.mobile.presentation.technical

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class TechnicalDataSaveButtonContent(
    private val saving: MutableState<Boolean>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(buttonScope: RowScope) {
        // Reading saving.value here makes this content recompose whenever the save action changes
        // it, so the spinner shows and hides on its own.
        if (saving.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                strokeWidth = 2.dp,
            )
            Spacer(modifier = Modifier.width(8.dp))
        }
        Text("Enregistrer")
    }
}

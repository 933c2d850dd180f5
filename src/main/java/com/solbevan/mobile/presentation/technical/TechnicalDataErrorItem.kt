/*
 * Shows one error message as error-coloured text inside a full-width card, for use as a lazy list
 * item.
 */
package com.solbevan.mobile.presentation.technical

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class TechnicalDataErrorItem(
    private val errorMessage: String
) {
    /**
     * As an extension on LazyItemScope, Content can be called only inside a lazy list item block.
     */
    @Composable
    fun LazyItemScope.Content() {
        Card(modifier = Modifier.fillMaxWidth()) {
            // The text colour follows the theme's error colour, and the 14 dp padding keeps the
            // text off the card's edges.
            Text(errorMessage, modifier = Modifier.padding(14.dp), color = MaterialTheme.colorScheme.error)
        }
    }
}

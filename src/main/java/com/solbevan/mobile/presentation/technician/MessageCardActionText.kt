/*
 * Builds RowScope content that shows the given action label as a single text.
 */
package com.solbevan.mobile.presentation.technician

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal fun messageCardActionText(
    actionLabel: String
): @Composable RowScope.() -> Unit = {
    Text(actionLabel)
}

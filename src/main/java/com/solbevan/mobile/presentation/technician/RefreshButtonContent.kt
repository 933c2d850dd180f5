/*
 * Builds RowScope content holding one text button labelled Actualiser that calls onRefresh when
 * clicked.
 */
package com.solbevan.mobile.presentation.technician

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

internal fun refreshButtonContent(
    onRefresh: () -> Unit
): @Composable RowScope.() -> Unit = {
    TextButton(onClick = onRefresh) { Text("Actualiser") }
}

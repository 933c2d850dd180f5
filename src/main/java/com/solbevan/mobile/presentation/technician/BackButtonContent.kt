/*
 * Builds a composable lambda showing a text button that calls onBack when clicked.
 */
package com.solbevan.mobile.presentation.technician

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

internal fun backButtonContent(
    onBack: () -> Unit
): @Composable () -> Unit = {
    TextButton(onClick = onBack) { Text("Retour") }
}

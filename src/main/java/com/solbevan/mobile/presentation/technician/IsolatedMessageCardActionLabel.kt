package com.solbevan.mobile.presentation.technician

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Content of the message card's text button: shows the action label.
internal fun isolatedMessageCardActionLabel(
    actionLabel: String,
): @Composable RowScope.() -> Unit = {
    Text(text = actionLabel)
}

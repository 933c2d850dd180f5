/*
 * Shows an option's second element as its menu label text.
 */
package com.solbevan.mobile.presentation.stock

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun ScopeOptionLabel(option: Pair<String, String>) {
    Text(option.second)
}

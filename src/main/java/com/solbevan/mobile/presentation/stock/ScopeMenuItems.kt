/*
 * Builds one dropdown entry per scope option, where each option pairs an id (first) with its
 * visible label (second). Choosing an entry closes the menu through the shared expanded state and
 * reports the id.
 */
package com.solbevan.mobile.presentation.stock

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun ColumnScope.ScopeMenuItems(
    scopeOptions: List<Pair<String, String>>,
    scopeExpanded: MutableState<Boolean>,
    onScopeSelected: (String) -> Unit
) {
    scopeOptions.forEach { option ->
        val onClick = remember(scopeExpanded, onScopeSelected, option) {
            ScopeOptionClick(onScopeSelected, option, scopeExpanded)
        }
        DropdownMenuItem(
            text = { ScopeOptionLabel(option) },
            onClick = onClick
        )
    }
}

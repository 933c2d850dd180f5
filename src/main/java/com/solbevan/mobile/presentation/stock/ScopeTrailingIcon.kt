/*
 * Draws the standard dropdown arrow icon, flipping it according to the shared expanded flag.
 */
package com.solbevan.mobile.presentation.stock

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ScopeTrailingIcon(scopeExpanded: MutableState<Boolean>) {
    // Reading value during composition subscribes this icon to the state, so it updates whenever
    // the menu opens or closes.
    ExposedDropdownMenuDefaults.TrailingIcon(expanded = scopeExpanded.value)
}

/*
 * Click handler for one scope option: it collapses the dropdown first, then passes the option's
 * first element to the selection callback.
 */
package com.solbevan.mobile.presentation.stock

import androidx.compose.runtime.MutableState

internal class ScopeOptionClick(
    private val onScopeSelected: (String) -> Unit,
    private val option: Pair<String, String>,
    private val scopeExpanded: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        scopeExpanded.value = false
        onScopeSelected(option.first)
    }
}

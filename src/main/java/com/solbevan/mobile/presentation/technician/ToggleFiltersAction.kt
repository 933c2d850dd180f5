/*
 * No-argument action flipping the shared filtersExpanded state, so each call expands or collapses.
 */
package com.solbevan.mobile.presentation.technician

import androidx.compose.runtime.MutableState

internal class ToggleFiltersAction(
    private val filtersExpanded: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        filtersExpanded.value = !filtersExpanded.value
    }
}

/*
 * Click handler that flips the shared filter panel flag in place, turning true into false and
 * back.
 */
package com.solbevan.mobile.presentation.technician

import androidx.compose.runtime.MutableState

/** Flips filter panel visibility. */
internal class FiltersToggleClick(
    private val filtersExpanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        filtersExpanded.value = !filtersExpanded.value
    }
}

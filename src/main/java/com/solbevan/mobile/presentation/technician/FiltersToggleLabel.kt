/*
 * Supplies row content whose text switches between hiding and showing the filters. It reads the
 * MutableState during composition, so it recomposes whenever that flag changes.
 */
package com.solbevan.mobile.presentation.technician

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class FiltersToggleLabel(
    private val filtersExpanded: MutableState<Boolean>
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Text(if (filtersExpanded.value) "Masquer filtres" else "Afficher filtres")
    }
}

/*
 * Renders a dropdown menu body as a composable lambda, with one menu item per operator in list
 * order. Each item's text and click handler are built by OperatorDropdownItemText and
 * OperatorDropdownItemClick, which share the expanded state and the selection callback.
 */
package com.solbevan.mobile.presentation.technician

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.solbevan.mobile.domain.model.TechnicianInterventionOperator

/** Contenu du menu déroulant : une entrée par opérateur. */
internal class OperatorDropdownMenuContent(
    private val operators: List<TechnicianInterventionOperator>,
    private val expanded: MutableState<Boolean>,
    private val onSelected: (String) -> Unit,
) : @Composable (ColumnScope.() -> Unit) {
    @Composable
    override operator fun invoke(p1: ColumnScope) {
        // An empty operators list yields an empty menu.
        operators.forEach { operator ->
            DropdownMenuItem(
                text = remember(operator) { OperatorDropdownItemText(operator) },
                onClick = remember(onSelected, operator, expanded) {
                    OperatorDropdownItemClick(onSelected, operator, expanded)
                },
            )
        }
    }
}

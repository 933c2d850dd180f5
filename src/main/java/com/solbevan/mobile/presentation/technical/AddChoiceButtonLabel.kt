package com.solbevan.mobile.presentation.technical

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Libellé du bouton d'ajout de choix technique.
 *
 * @param addingChoice État Compose indiquant si une création de choix technique est en cours.
 */
@Composable
internal fun RowScope.AddChoiceButtonLabel(
    addingChoice: androidx.compose.runtime.MutableState<Boolean>
) {
    // Reading addingChoice recomposes the label for the whole submit, from start until the finally
    // block.
    Text(if (addingChoice.value) "Ajout..." else "Ajouter")
}

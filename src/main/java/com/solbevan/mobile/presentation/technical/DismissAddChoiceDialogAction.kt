package com.solbevan.mobile.presentation.technical

/**
 * Ferme la boîte de dialogue d'ajout de choix.
 *
 * @param showAddChoiceDialog État Compose indiquant si la boîte de dialogue d'ajout de choix est visible.
 */
internal class DismissAddChoiceDialogAction(
    private val showAddChoiceDialog: androidx.compose.runtime.MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        // Only visibility changes; addChoiceText and message are left as they are.
        showAddChoiceDialog.value = false
    }
}

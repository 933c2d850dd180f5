package com.solbevan.mobile.presentation.technical

import androidx.compose.runtime.mutableStateOf

/**
 * Crée l'état initial, masqué, de la boîte de dialogue d'ajout de choix.
 */
internal object ShowAddChoiceDialogStateFactory : () -> androidx.compose.runtime.MutableState<Boolean> {
    override fun invoke(): androidx.compose.runtime.MutableState<Boolean> {
        // Starts hidden; a successful apply and the dismiss action both set it back to false.
        return mutableStateOf(false)
    }
}

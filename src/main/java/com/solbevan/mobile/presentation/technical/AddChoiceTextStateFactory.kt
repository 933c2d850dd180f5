package com.solbevan.mobile.presentation.technical

import androidx.compose.runtime.mutableStateOf

/**
 * Crée l'état initial, vide, de la saisie du nouveau choix.
 */
internal object AddChoiceTextStateFactory : () -> androidx.compose.runtime.MutableState<String> {
    override fun invoke(): androidx.compose.runtime.MutableState<String> {
        // Starts empty, which the click action treats as blank and ignores.
        return mutableStateOf("")
    }
}

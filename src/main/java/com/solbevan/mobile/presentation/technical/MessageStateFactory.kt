package com.solbevan.mobile.presentation.technical

import androidx.compose.runtime.mutableStateOf

/**
 * Crée l'état initial, vide, du message de retour utilisateur.
 */
internal object MessageStateFactory : () -> androidx.compose.runtime.MutableState<String> {
    override fun invoke(): androidx.compose.runtime.MutableState<String> {
        // Empty means no feedback to show; submit resets it to empty before each attempt.
        return mutableStateOf("")
    }
}

package com.solbevan.mobile.presentation.technical

import androidx.compose.runtime.mutableStateOf

/**
 * Crée l'état initial indiquant que le message n'est pas une erreur.
 */
internal object MessageIsErrorStateFactory : () -> androidx.compose.runtime.MutableState<Boolean> {
    override fun invoke(): androidx.compose.runtime.MutableState<Boolean> {
        // Starts false; submit sets it true only on an exception or an explicit failed sync.
        return mutableStateOf(false)
    }
}

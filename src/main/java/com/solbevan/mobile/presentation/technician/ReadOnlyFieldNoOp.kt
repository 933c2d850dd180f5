package com.solbevan.mobile.presentation.technician

/**
 * A single shared instance, so every read-only field gets the same callback.
 */
internal object ReadOnlyFieldNoOp : (String) -> Unit {
    // Champ en lecture seule : la saisie est ignorée.
    override fun invoke(it: String) {
    }
}

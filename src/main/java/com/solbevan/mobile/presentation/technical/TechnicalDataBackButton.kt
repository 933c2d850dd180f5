package com.solbevan.mobile.presentation.technical

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

/**
 * Bouton de retour de l'écran des données techniques.
 *
 * @param onBack Callback de navigation vers l'écran précédent.
 */
@Composable
internal fun TechnicalDataBackButton(onBack: () -> Unit) {
    // onBack is passed straight through as the click handler; this button keeps no state of its
    // own.
    TextButton(onClick = onBack) { Text("Retour") }
}

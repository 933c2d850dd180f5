/*
 * Labels the transfer button, switching to an in-progress text while a submission is running.
 */
package com.solbevan.mobile.presentation.technician

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.TransferButtonText(submitting: Boolean) {
    Text(if (submitting) "Transfert..." else "Transferer")
}

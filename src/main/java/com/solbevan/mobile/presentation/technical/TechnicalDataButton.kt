/*
 * A button that loads an installation's technical data on click and opens TechnicalDataDialog with
 * the result. A null result or a thrown exception opens the error dialog instead. A remembered
 * loading flag disables the button and changes its label while the load runs, and is cleared on
 * every path.
 */
package com.solbevan.mobile.presentation.technical

import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import com.solbevan.mobile.domain.model.TechnicalData
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Loads an installation's technical data on click and shows it in the technical-data dialog, or
 * the error when it can't be had. The compact form is a text button for dense rows.
 */
@Composable
fun TechnicalDataButton(
    installationId: Long,
    onLoadTechnicalData: suspend (Long) -> TechnicalData?,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
) {
    val context = LocalContext.current
    // The scope is tied to the composition, so leaving the screen cancels a load still running.
    val scope = rememberCoroutineScope()
    var loading by remember { mutableStateOf(false) }
    val onClick: () -> Unit = {
        loading = true
        scope.launch {
            try {
                val data = onLoadTechnicalData(installationId)
                if (data != null) {
                    TechnicalDataDialog.show(context, data)
                } else {
                    TechnicalDataDialog.showError(context, IllegalStateException("Donnees techniques indisponibles."))
                }
            } catch (cancellation: CancellationException) {
                // Rethrown so that cancellation ends the coroutine instead of opening an error
                // dialog.
                throw cancellation
            } catch (error: Exception) {
                TechnicalDataDialog.showError(context, error)
            } finally {
                // Runs on success, failure and cancellation, so the button never stays stuck
                // disabled.
                loading = false
            }
        }
    }
    val label = if (loading) "Chargement..." else "Donnees techniques"
    if (compact) {
        // An id of zero or less never starts a load, and the button is disabled while loading,
        // which prevents a second overlapping request.
        TextButton(onClick = onClick, enabled = installationId > 0L && !loading, modifier = modifier.testTag("technical_data_button")) {
            Text(label)
        }
    } else {
        OutlinedButton(onClick = onClick, enabled = installationId > 0L && !loading, modifier = modifier.testTag("technical_data_button")) {
            Text(label)
        }
    }
}

/*
 * Draws a top-bar "Aggiorna" text button that reloads technical data for one installation. A click
 * launches refreshData in the supplied coroutine scope with the loader, the id and the loading,
 * error and data states this class holds.
 */
package com.solbevan.mobile.presentation.technical

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.solbevan.mobile.domain.model.TechnicalData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class TechnicalDataTopBarActions(
    private val scope: CoroutineScope,
    private val loadTechnicalData: suspend (Long) -> TechnicalData,
    private val installationId: Long,
    private val loading: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val data: MutableState<TechnicalData?>
) {
    @Composable
    fun RowScope.Content() {
        TextButton(
            onClick = {
                scope.launch {
                    refreshData(
                        loadTechnicalData = loadTechnicalData,
                        installationId = installationId,
                        loading = loading,
                        errorMessage = errorMessage,
                        data = data
                    )
                }
            },
            enabled = !loading.value
        ) {
            Text("Aggiorna")
        }
    }
}

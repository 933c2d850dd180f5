/*
 * Packages a refresh of one installation's technical data as a no-argument suspend function,
 * holding the loader, the id and the three Compose states handed to refreshData.
 */
package com.solbevan.mobile.presentation.technical

import androidx.compose.runtime.MutableState
import com.solbevan.mobile.domain.model.TechnicalData

internal class TechnicalDataRefreshAction(
    private val loadTechnicalData: suspend (Long) -> TechnicalData,
    private val installationId: Long,
    private val loading: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val data: MutableState<TechnicalData?>
) : suspend () -> Unit {
    /**
     * Delegates entirely to refreshData, passing each captured value by name, with no work before
     * or after the call.
     */
    override suspend operator fun invoke() {
        refreshData(
            loadTechnicalData = loadTechnicalData,
            installationId = installationId,
            loading = loading,
            errorMessage = errorMessage,
            data = data
        )
    }
}

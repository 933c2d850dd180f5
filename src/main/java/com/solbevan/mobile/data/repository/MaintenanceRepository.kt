/*
 * Wraps the maintenance endpoints as suspend calls for config, technicians, run triggers and run
 * history. Each method switches to Dispatchers.IO, gets the session token through requireToken and
 * passes it first to the matching RemoteApiService call, returning that result unchanged. A blank
 * token fails the call with an IOException before any request is sent.
 */
package com.solbevan.mobile.data.repository

import com.solbevan.mobile.data.remote.RemoteApiService
import com.solbevan.mobile.domain.model.MaintenanceConfig
import com.solbevan.mobile.domain.model.MaintenanceManualRow
import com.solbevan.mobile.domain.model.MaintenanceRunItem
import com.solbevan.mobile.domain.model.MaintenanceRunTriggerResult
import com.solbevan.mobile.domain.model.MaintenanceTechnician
import com.solbevan.mobile.presentation.shared.SessionManager
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MaintenanceRepository(
    private val api: RemoteApiService,
    private val sessionManager: SessionManager
) {
    suspend fun getConfig(): MaintenanceConfig = withContext(Dispatchers.IO) {
        api.getMaintenanceConfig(requireToken())
    }

    suspend fun updateConfig(config: MaintenanceConfig): MaintenanceConfig = withContext(Dispatchers.IO) {
        api.updateMaintenanceConfig(requireToken(), config)
    }

    suspend fun getTechnicians(): List<MaintenanceTechnician> = withContext(Dispatchers.IO) {
        api.getMaintenanceTechnicians(requireToken())
    }

    suspend fun updateTechnicians(technicians: List<MaintenanceTechnician>): List<MaintenanceTechnician> = withContext(Dispatchers.IO) {
        api.updateMaintenanceTechnicians(requireToken(), technicians)
    }

    suspend fun runNow(manualRows: List<MaintenanceManualRow>): MaintenanceRunTriggerResult = withContext(Dispatchers.IO) {
        api.runMaintenanceNow(requireToken(), manualRows)
    }

    suspend fun syncBinsa(): MaintenanceRunTriggerResult = withContext(Dispatchers.IO) {
        api.syncMaintenanceBinsa(requireToken())
    }

    /**
     * limit is passed through as is; with no argument the history request asks for 40 runs.
     */
    suspend fun getRuns(limit: Int = 40): List<MaintenanceRunItem> = withContext(Dispatchers.IO) {
        api.getMaintenanceRuns(requireToken(), limit)
    }

    /**
     * Returns the stored token when it has non-whitespace content; an empty or whitespace-only
     * token throws instead, and the calling withContext block rethrows it to the caller.
     */
    private fun requireToken(): String {
        return sessionManager.getAuthToken().ifBlank {
            throw IOException("Session invalide. Reconnecte-toi.")
        }
    }
}

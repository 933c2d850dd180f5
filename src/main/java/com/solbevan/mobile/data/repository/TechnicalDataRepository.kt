/*
 * Routes an installation's technical data through the remote API: loading it, updating one
 * variable's value and observations, and adding a choice to a variable. Each call runs on the IO
 * dispatcher. It rejects a non-positive installation id or blank required text with an IOException
 * before the API is called, and gets the session token through requireToken.
 */
package com.solbevan.mobile.data.repository

import com.solbevan.mobile.data.remote.RemoteApiService
import com.solbevan.mobile.domain.model.TechnicalData
import com.solbevan.mobile.domain.model.TechnicalDataChoiceResult
import com.solbevan.mobile.domain.model.TechnicalDataMutationResult
import com.solbevan.mobile.presentation.shared.SessionManager
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class TechnicalDataRepository(
    private val api: RemoteApiService,
    private val sessionManager: SessionManager
) {

    suspend fun loadTechnicalData(installationId: Long): TechnicalData = withContext(Dispatchers.IO) {
        if (installationId <= 0L) throw IOException("Installation manquante.")
        api.getInstallationTechnicalData(requireToken(), installationId)
    }

    suspend fun updateTechnicalDataVariable(
        installationId: Long,
        variableCode: String,
        valueText: String,
        observations: String
    ): TechnicalDataMutationResult = withContext(Dispatchers.IO) {
        if (installationId <= 0L) throw IOException("Installation manquante.")
        // The blank check uses the trimmed code, but variableCode is sent untrimmed; valueText and
        // observations are not checked, so empty values are passed through.
        if (variableCode.trim().isBlank()) throw IOException("Champ technique manquant.")
        api.updateInstallationTechnicalDataVariable(
            requireToken(),
            installationId,
            variableCode,
            valueText,
            observations
        )
    }

    suspend fun addTechnicalDataChoice(
        installationId: Long,
        variableCode: String,
        choice: String
    ): TechnicalDataChoiceResult = withContext(Dispatchers.IO) {
        if (installationId <= 0L) throw IOException("Installation manquante.")
        if (variableCode.trim().isBlank()) throw IOException("Champ technique manquant.")
        // Only the choice is also sent trimmed, so "  Rouge " is both checked and submitted as
        // "Rouge".
        if (choice.trim().isBlank()) throw IOException("Choix technique manquant.")
        api.addInstallationTechnicalDataChoice(
            requireToken(),
            installationId,
            variableCode,
            choice.trim()
        )
    }

    /**
     * Trims the stored token and throws an IOException when nothing remains, so callers get the
     * same exception type as for their own input checks.
     */
    private fun requireToken(): String {
        val token = sessionManager.getAuthToken().trim()
        if (token.isBlank()) {
            throw IOException("Session invalide. Reconnecte-toi.")
        }
        return token
    }
}

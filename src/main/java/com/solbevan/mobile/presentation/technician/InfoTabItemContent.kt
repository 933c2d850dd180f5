/*
 * Builds the installation preview for the info tab by deriving a title, a sector subtitle, a
 * one-line address and labelled extra details from the MaintenanceInstallation. It then passes
 * them to TechnicianInstallationPreviewCard with a location target, an installation id and the
 * optional technical-data loader.
 */
package com.solbevan.mobile.presentation.technician

import androidx.compose.runtime.Composable

import com.solbevan.mobile.domain.model.MaintenanceDraftPayload
import com.solbevan.mobile.domain.model.MaintenanceInstallation
import com.solbevan.mobile.domain.model.TechnicalData
import com.solbevan.mobile.presentation.shared.toInstallationLocationTarget

internal class InfoTabItemContent(
    private val installation: MaintenanceInstallation,
    private val payload: MaintenanceDraftPayload,
    private val uiState: TechnicianMaintenanceReportUiState,
    private val onLoadTechnicalData: (suspend (Long) -> TechnicalData?)?
) {
    @Composable
    fun Content() {
        // The title keeps only a non-blank code and name: "INST01" with a blank name gives
        // "INST01". If both are blank, the payload's installationId, for example 42, gives "42".
        val installationTitle = listOf(installation.code, installation.name)
            .filter { it.isNotBlank() }
            .joinToString(" - ")
            .ifBlank { payload.installationId.toString() }

        val installationSubtitle = "Secteur: ${installation.sector.ifBlank { "-" }}"

        // Blank parts are dropped so no stray commas appear: "1 rue X", "" and "Lyon" give "1 rue
        // X, Lyon".
        val installationAddress = listOf(
            installation.address,
            installation.postalCode,
            installation.city
        ).filter { it.isNotBlank() }.joinToString(", ")

        val installationExtraInfo = buildList {
            add("Acces" to installation.accessInfo)
            add("Acces batiment" to installation.accesBatiment)
            add("Digicode" to installation.digicode)
            add("Observation PDA" to installation.observationPda)
            add("Compteur maintenance" to maintenanceProgressLabel(installation))
            add("Date theorique" to installation.theoreticalDate)
            // Preformatted labels take priority; the raw start date, or the label computed from
            // the start mode, is used only when the label is blank.
            add(
                "Debut contrat" to installation.maintenanceContractStartDateLabel
                    .ifBlank { installation.maintenanceContractStartDate }
            )
            add(
                "Type installation" to installation.maintenanceStartModeLabel
                    .ifBlank { maintenanceStartModeLabel(installation.maintenanceStartMode) }
            )
            add("Contrat actif" to installation.maintenanceContractActive.toFrenchLabel())
        }

        // The payload's installationId is used when positive; 0 or a negative value falls back to
        // the id held in uiState.
        TechnicianInstallationPreviewCard(
            title = installationTitle,
            subtitle = installationSubtitle,
            address = installationAddress,
            extraInfo = installationExtraInfo,
            locationTarget = installation.toInstallationLocationTarget(),
            installationId = payload.installationId.takeIf { it > 0L } ?: uiState.installationId,
            onLoadTechnicalData = onLoadTechnicalData
        )
    }
}

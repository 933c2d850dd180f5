/*
 * Builds MaintenanceDraftPayload objects on the device, without the server, for maintenance
 * screens that work offline. createSyntheticDraft makes an almost empty draft that holds only a
 * report date, the installation and the session user as operator. createHistorySnapshot copies
 * every field of a submitted payload into a draft so the report can be shown locally. Before that
 * copy, the installation goes through applyOptimisticLocalCompletion, so the local copy already
 * counts the new maintenance. Both builders attach one French warning.
 */
package com.solbevan.mobile.data.repository

import com.solbevan.mobile.domain.model.AppUser
import com.solbevan.mobile.domain.model.MaintenanceDraftContext
import com.solbevan.mobile.domain.model.MaintenanceDraftFields
import com.solbevan.mobile.domain.model.MaintenanceDraftPayload
import com.solbevan.mobile.domain.model.MaintenanceInstallation
import com.solbevan.mobile.domain.model.MaintenanceOperatorInfo
import com.solbevan.mobile.domain.model.MaintenanceSubmitPayload
import java.time.LocalDate
import java.time.format.DateTimeFormatter

object TechnicianMaintenanceOfflineSupport {
    /**
     * ISO_LOCAL_DATE formats the synthetic draft's report date as yyyy-MM-dd text.
     */
    private val dateFormatter = DateTimeFormatter.ISO_LOCAL_DATE

    /**
     * today defaults to the system date; passing a value fixes the report date, which makes the
     * result repeatable.
     */
    fun createSyntheticDraft(
        installation: MaintenanceInstallation,
        user: AppUser?,
        readOnly: Boolean = false,
        today: LocalDate = LocalDate.now()
    ): MaintenanceDraftPayload {
        val operatorInfo = user.toOperatorInfo()
        // readOnly changes only the wording of the warning; the draft content is the same either
        // way.
        val title = if (readOnly) "Rapport local minimal" else "Brouillon local minimal"
        return MaintenanceDraftPayload(
            installationId = installation.id,
            installationCode = installation.code,
            installationName = installation.name,
            draft = MaintenanceDraftFields(
                reportDate = today.format(dateFormatter)
            ),
            context = MaintenanceDraftContext(
                installation = installation,
                operator = operatorInfo
            ),
            warnings = listOf(
                "$title disponible hors ligne. Certaines listes du serveur seront rechargees a la reconnexion."
            )
        )
    }

    fun createHistorySnapshot(
        installation: MaintenanceInstallation,
        submitPayload: MaintenanceSubmitPayload,
        user: AppUser?,
        queuedLocally: Boolean
    ): MaintenanceDraftPayload {
        // The installation is updated first, so the id, code and name fields and the context all
        // carry the incremented count and the new dates.
        val updatedInstallation = applyOptimisticLocalCompletion(
            installation = installation,
            reportDate = submitPayload.reportDate
        )
        // queuedLocally picks the message. True means the report is waiting to sync on
        // reconnection; false means this is only a local copy.
        val warnings = listOf(
            if (queuedLocally) {
                "Rapport enregistre hors ligne. Synchronisation automatique a la reconnexion."
            } else {
                "Copie locale du rapport maintenance."
            }
        )

        // Fields are copied one by one from the submit payload. A field added to both models must
        // also be added here, or the snapshot leaves it at its draft default.
        return MaintenanceDraftPayload(
            installationId = updatedInstallation.id,
            installationCode = updatedInstallation.code,
            installationName = updatedInstallation.name,
            draft = MaintenanceDraftFields(
                reportDate = submitPayload.reportDate,
                status = submitPayload.status,
                nonBillableType = submitPayload.nonBillableType,
                internalNumber = submitPayload.internalNumber,
                codth = submitPayload.codth,
                finalization = submitPayload.finalization,
                apparatusStopped = submitPayload.apparatusStopped,
                vandalism = submitPayload.vandalism,
                visibleOnWeb = submitPayload.visibleOnWeb,
                reviewed = submitPayload.reviewed,
                travelStart = submitPayload.travelStart,
                workStart = submitPayload.workStart,
                workEnd = submitPayload.workEnd,
                hourlyPrice = submitPayload.hourlyPrice,
                visitYear = submitPayload.visitYear,
                visitMonth = submitPayload.visitMonth,
                visitNumber = submitPayload.visitNumber,
                startCount = submitPayload.startCount,
                pitTime = submitPayload.pitTime,
                cabinTime = submitPayload.cabinTime,
                machineRoomTime = submitPayload.machineRoomTime,
                controllerTime = submitPayload.controllerTime,
                phoneCheck = submitPayload.phoneCheck,
                phoneCheckReason = submitPayload.phoneCheckReason,
                phoneCheckNote = submitPayload.phoneCheckNote,
                observations = submitPayload.observations,
                signIncident = submitPayload.signIncident,
                signer = submitPayload.signer,
                floor = submitPayload.floor,
                signerEmail = submitPayload.signerEmail,
                checklistItems = submitPayload.checklistItems,
                materials = submitPayload.materials,
                photos = submitPayload.photos,
                reminders = submitPayload.reminders
            ),
            context = MaintenanceDraftContext(
                installation = updatedInstallation,
                operator = user.toOperatorInfo()
            ),
            warnings = warnings
        )
    }

    /**
     * Adds one to the yearly maintenance count and sets both maintenance dates to the trimmed
     * reportDate. A blank reportDate keeps the old dates but still increments the count. For
     * example, a count of "4" with report date "2023-05-10" gives "5" and that date in both
     * fields.
     */
    fun applyOptimisticLocalCompletion(
        installation: MaintenanceInstallation,
        reportDate: String
    ): MaintenanceInstallation {
        val normalizedDate = reportDate.trim()
        // Text that cannot be read parses as 0, so an unreadable count becomes "1" after this
        // step.
        val nextCount = installation.maintenanceDoneThisYear
            .parseCount()
            .plus(1)
        return installation.copy(
            lastMaintenanceDate = normalizedDate.ifBlank { installation.lastMaintenanceDate },
            maintenanceDoneThisYear = nextCount.toString(),
            maintenanceDate = normalizedDate.ifBlank { installation.maintenanceDate }
        )
    }

    private fun String.parseCount(): Int {
        // Accepts whole numbers or decimals with a comma or dot, and decimals are truncated. For
        // example, "3" gives 3, "2,7" becomes "2.7" and then 2, and blank or non-numeric text
        // gives 0.
        val normalized = trim().replace(',', '.')
        return normalized.toIntOrNull()
            ?: normalized.toDoubleOrNull()?.toInt()
            ?: 0
    }

    /**
     * A null user gives an empty code and name. The source is always the literal
     * "session".
     */
    private fun AppUser?.toOperatorInfo(): MaintenanceOperatorInfo {
        return MaintenanceOperatorInfo(
            code = this?.username.orEmpty(),
            name = this?.fullName.orEmpty(),
            source = "session"
        )
    }
}

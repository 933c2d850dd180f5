/*
 * Holds one installation's maintenance record as an immutable data class and converts it field by
 * field to and from InstallationListItem. Every property has a default (empty string, false, 0L or
 * null), so callers can build partial instances. The two conversion functions pass each
 * constructor property by name, so adding, renaming or removing a property needs matching edits in
 * both of them. No value is parsed, validated or recomputed on the way, which means text, flags
 * and nullable values come out exactly as they went in.
 */
package com.solbevan.mobile.domain.model

/**
 * Installation suivie en maintenance, convertible depuis et vers [InstallationListItem].
 */
data class MaintenanceInstallation(
    val id: Long = 0L,
    val code: String = "",
    val name: String = "",
    val sector: String = "",
    val address: String = "",
    val postalCode: String = "",
    val city: String = "",
    val accessInfo: String = "",
    val observationPda: String = "",
    val accesBatiment: String = "",
    val digicode: String = "",
    val personalNote: String = "",
    val note: String = "",
    val lastMaintenanceLabel: String = "",
    val lastMaintenanceDate: String = "",
    val theoreticalDateLabel: String = "",
    val theoreticalDate: String = "",
    val maintenanceDoneThisYear: String = "",
    val maintenanceVisitsTarget: String = "",
    val maintenanceVisitsDueTarget: String = "",
    val maintenanceVisitsContractTarget: String = "",
    val maintenanceVisitsTargetAdjusted: Boolean = false,
    val nextMaintenanceIndex: String = "",
    val maintenanceSyncDateLabel: String = "",
    val maintenanceSyncDate: String = "",
    val maintenanceContractActive: Boolean? = null,
    val maintenanceContractStatus: String = "",
    val maintenanceContractType: String = "",
    val maintenanceContractStartDate: String = "",
    val maintenanceContractStartDateLabel: String = "",
    val maintenanceStartMode: String = "",
    val maintenanceStartModeLabel: String = "",
    val technicalTypeCode: String = "",
    val technicalSafetyTypeCode: String = "",
    val technicalNumRae: String = "",
    val nextMaintenanceDate: String = "",
    val maintenanceDate: String = "",
    val assignedTechnicianCode: String = "",
    val assignedTechnicianName: String = "",
    val maintenanceAssignmentLabel: String = "",
    val maintenanceAssignmentUntil: String = "",
    val activeMaintenanceTransfer: MaintenanceActiveTransfer? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val hasGeolocation: Boolean = false,
    val mapsUrl: String = "",
    val mapsSource: String = "",
    val geolocationSource: String = "",
    val geolocationSyncedAt: String = ""
) {
    // Builds an InstallationListItem by handing each property across under the same name. Named
    // arguments make the order irrelevant, which is why note sits near the end here but near the
    // top in the constructor. The copy is shallow: activeMaintenanceTransfer is passed as the same
    // object reference, not duplicated. Flags travel untouched, so hasGeolocation stays whatever
    // it was even when latitude or longitude is null. For example, hasGeolocation = true with
    // latitude = null arrives unchanged.
    fun toInstallationListItem(): InstallationListItem {
        // Fields that look numeric, such as maintenanceVisitsTarget and nextMaintenanceIndex, stay
        // strings here. An empty value is forwarded as empty rather than turned into zero. The
        // nullable maintenanceContractActive keeps its three states, so an unknown contract (null)
        // is not merged with an inactive one (false).
        return InstallationListItem(
            id = id,
            code = code,
            name = name,
            sector = sector,
            address = address,
            postalCode = postalCode,
            city = city,
            accessInfo = accessInfo,
            observationPda = observationPda,
            accesBatiment = accesBatiment,
            digicode = digicode,
            personalNote = personalNote,
            lastMaintenanceLabel = lastMaintenanceLabel,
            lastMaintenanceDate = lastMaintenanceDate,
            theoreticalDateLabel = theoreticalDateLabel,
            theoreticalDate = theoreticalDate,
            maintenanceDoneThisYear = maintenanceDoneThisYear,
            maintenanceVisitsTarget = maintenanceVisitsTarget,
            maintenanceVisitsDueTarget = maintenanceVisitsDueTarget,
            maintenanceVisitsContractTarget = maintenanceVisitsContractTarget,
            maintenanceVisitsTargetAdjusted = maintenanceVisitsTargetAdjusted,
            nextMaintenanceIndex = nextMaintenanceIndex,
            maintenanceSyncDateLabel = maintenanceSyncDateLabel,
            maintenanceSyncDate = maintenanceSyncDate,
            maintenanceContractActive = maintenanceContractActive,
            maintenanceContractStatus = maintenanceContractStatus,
            maintenanceContractType = maintenanceContractType,
            maintenanceContractStartDate = maintenanceContractStartDate,
            maintenanceContractStartDateLabel = maintenanceContractStartDateLabel,
            maintenanceStartMode = maintenanceStartMode,
            maintenanceStartModeLabel = maintenanceStartModeLabel,
            nextMaintenanceDate = nextMaintenanceDate,
            maintenanceDate = maintenanceDate,
            assignedTechnicianCode = assignedTechnicianCode,
            assignedTechnicianName = assignedTechnicianName,
            maintenanceAssignmentLabel = maintenanceAssignmentLabel,
            maintenanceAssignmentUntil = maintenanceAssignmentUntil,
            activeMaintenanceTransfer = activeMaintenanceTransfer,
            note = note,
            technicalTypeCode = technicalTypeCode,
            technicalSafetyTypeCode = technicalSafetyTypeCode,
            technicalNumRae = technicalNumRae,
            latitude = latitude,
            longitude = longitude,
            hasGeolocation = hasGeolocation,
            mapsUrl = mapsUrl,
            mapsSource = mapsSource,
            geolocationSource = geolocationSource,
            geolocationSyncedAt = geolocationSyncedAt
        )
    }

    // The reverse conversion sits in the companion object, so callers can write
    // MaintenanceInstallation.fromInstallationListItem(item) without an existing instance.
    // Converting an instance with toInstallationListItem and then back through this function reads
    // every field from the same-named item property. As a result, each property set on the way out
    // is read back into the property it came from.
    companion object {
        /**
         * Reads only the item properties named below. Any data the item carries under other names
         * is not kept in the result, and it cannot be restored by a later toInstallationListItem
         * call.
         */
        fun fromInstallationListItem(item: InstallationListItem): MaintenanceInstallation {
            // Each argument is taken straight from the item with no fallback. Null coordinates, a
            // null transfer or a null contract flag therefore stay null rather than falling back
            // to the constructor defaults. The defaults apply only to arguments left out, and here
            // every property is supplied explicitly.
            return MaintenanceInstallation(
                id = item.id,
                code = item.code,
                name = item.name,
                sector = item.sector,
                address = item.address,
                postalCode = item.postalCode,
                city = item.city,
                accessInfo = item.accessInfo,
                observationPda = item.observationPda,
                accesBatiment = item.accesBatiment,
                digicode = item.digicode,
                personalNote = item.personalNote,
                note = item.note,
                lastMaintenanceLabel = item.lastMaintenanceLabel,
                lastMaintenanceDate = item.lastMaintenanceDate,
                theoreticalDateLabel = item.theoreticalDateLabel,
                theoreticalDate = item.theoreticalDate,
                maintenanceDoneThisYear = item.maintenanceDoneThisYear,
                maintenanceVisitsTarget = item.maintenanceVisitsTarget,
                maintenanceVisitsDueTarget = item.maintenanceVisitsDueTarget,
                maintenanceVisitsContractTarget = item.maintenanceVisitsContractTarget,
                maintenanceVisitsTargetAdjusted = item.maintenanceVisitsTargetAdjusted,
                nextMaintenanceIndex = item.nextMaintenanceIndex,
                maintenanceSyncDateLabel = item.maintenanceSyncDateLabel,
                maintenanceSyncDate = item.maintenanceSyncDate,
                maintenanceContractActive = item.maintenanceContractActive,
                maintenanceContractStatus = item.maintenanceContractStatus,
                maintenanceContractType = item.maintenanceContractType,
                maintenanceContractStartDate = item.maintenanceContractStartDate,
                maintenanceContractStartDateLabel = item.maintenanceContractStartDateLabel,
                maintenanceStartMode = item.maintenanceStartMode,
                maintenanceStartModeLabel = item.maintenanceStartModeLabel,
                technicalTypeCode = item.technicalTypeCode,
                technicalSafetyTypeCode = item.technicalSafetyTypeCode,
                technicalNumRae = item.technicalNumRae,
                nextMaintenanceDate = item.nextMaintenanceDate,
                maintenanceDate = item.maintenanceDate,
                assignedTechnicianCode = item.assignedTechnicianCode,
                assignedTechnicianName = item.assignedTechnicianName,
                maintenanceAssignmentLabel = item.maintenanceAssignmentLabel,
                maintenanceAssignmentUntil = item.maintenanceAssignmentUntil,
                activeMaintenanceTransfer = item.activeMaintenanceTransfer,
                latitude = item.latitude,
                longitude = item.longitude,
                hasGeolocation = item.hasGeolocation,
                mapsUrl = item.mapsUrl,
                mapsSource = item.mapsSource,
                geolocationSource = item.geolocationSource,
                geolocationSyncedAt = item.geolocationSyncedAt
            )
        }
    }
}

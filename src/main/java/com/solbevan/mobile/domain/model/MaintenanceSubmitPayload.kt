/*
 * Holds, as one immutable value, the fields of a maintenance visit report: installation, yes/no
 * flags, visit times and counts kept as strings, a phone check, signature details, an hourly
 * price, and lists of checklist items, materials, photos and reminders.
 */
package com.solbevan.mobile.domain.model

/**
 * Every property has a default, so an instance can be built with no arguments and then filled
 * through named arguments or copy(); equality compares all properties, including each list's
 * contents.
 */
data class MaintenanceSubmitPayload(
    val installationId: Long = 0L,
    val source: String = "local",
    val externalAccess: Boolean = false,
    val reportDate: String = "",
    val status: String = "E",
    val nonBillableType: String = "",
    val internalNumber: String = "",
    val vandalism: Boolean = false,
    val visibleOnWeb: Boolean = false,
    val reviewed: Boolean = false,
    val codth: String = "0001",
    val finalization: Boolean = true,
    val apparatusStopped: Boolean = false,
    val travelStart: String = "",
    val workStart: String = "",
    val workEnd: String = "",
    val visitYear: String = "",
    val visitMonth: String = "",
    val visitNumber: String = "",
    val startCount: String = "",
    val pitTime: String = "",
    val cabinTime: String = "",
    val machineRoomTime: String = "",
    val controllerTime: String = "",
    val phoneCheck: String = "NR",
    val phoneCheckReason: String = "",
    val phoneCheckNote: String = "",
    val observations: String = "",
    val signIncident: String = "0",
    val signer: String = "",
    val floor: String = "",
    val signerEmail: String = "",
    val checklistItems: List<MaintenanceChecklistItem> = emptyList(),
    val materials: List<MaintenanceMaterialLine> = emptyList(),
    val photos: List<MaintenancePhotoItem> = emptyList(),
    val reminders: List<MaintenanceReminderItem> = emptyList(),
    val hourlyPrice: Double = 0.0,
)

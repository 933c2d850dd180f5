/*
 * Holds every field of a maintenance report draft as one immutable value, with defaults, so a
 * no-argument instance is a ready starting draft; dates, times and durations stay as strings while
 * price and total are doubles.
 */
package com.solbevan.mobile.domain.model

/**
 * As a data class with only val fields, a single edit goes through copy(), and two drafts compare
 * equal only when all fields match, including the checklist, material, photo and reminder lists.
 */
data class MaintenanceDraftFields(
    val reportDate: String = "",
    val status: String = "E",
    val nonBillableType: String = "",
    val internalNumber: String = "",
    val codth: String = "0001",
    val finalization: Boolean = true,
    val apparatusStopped: Boolean = false,
    val vandalism: Boolean = false,
    val visibleOnWeb: Boolean = false,
    val reviewed: Boolean = false,
    val travelStart: String = "",
    val workStart: String = "",
    val workEnd: String = "",
    val workDuration: String = "",
    val travelDuration: String = "",
    val hourlyPrice: Double = 0.0,
    val totalAmount: Double = 0.0,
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
    val signIncident: String = "",
    val signer: String = "",
    val floor: String = "",
    val signerEmail: String = "",
    val checklistItems: List<MaintenanceChecklistItem> = emptyList(),
    val materials: List<MaintenanceMaterialLine> = emptyList(),
    val photos: List<MaintenancePhotoItem> = emptyList(),
    val reminders: List<MaintenanceReminderItem> = emptyList()
)

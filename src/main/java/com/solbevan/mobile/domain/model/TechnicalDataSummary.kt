/*
 * Holds a flat, read-only summary of one apparatus record: its identity, contract, zones, type,
 * emergency contacts, access details, observations and source-sync metadata. Nothing here parses
 * or checks the values.
 */
package com.solbevan.mobile.domain.model

/**
 * Every field has a default of an empty string or false, so a summary can be built with no
 * arguments or only partly filled. An empty string therefore also stands for a missing value. The
 * timestamp fields are plain strings.
 */
data class TechnicalDataSummary(
    val specId: String = "",
    val sourceApparatusId: String = "",
    val apparatusCode: String = "",
    val apparatusName: String = "",
    val apparatusType: String = "",
    val brand: String = "",
    val model: String = "",
    val clientCode: String = "",
    val contractCode: String = "",
    val contractNumber: String = "",
    val contractType: String = "",
    val delegationCode: String = "",
    val zoneCode: String = "",
    val zoneLabel: String = "",
    val maintenanceZoneCode: String = "",
    val maintenanceZoneLabel: String = "",
    val typeCode: String = "",
    val typeLabel: String = "",
    val typeLabelSource: String = "",
    val safetyTypeCode: String = "",
    val numRae: String = "",
    val statusLabel: String = "",
    val is24Hours: Boolean = false,
    val emergencyPhone: String = "",
    val emergencyPhoneShort: String = "",
    val securityCode: String = "",
    val accessLocation: String = "",
    val accessNotes: String = "",
    val pdaObservation: String = "",
    val technicianObservation: String = "",
    val sourceSystem: String = "",
    val sourceRecordKey: String = "",
    val sourceSyncedAt: String = "",
    val updatedAt: String = ""
)

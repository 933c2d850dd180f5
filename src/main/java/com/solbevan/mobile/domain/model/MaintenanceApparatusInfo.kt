/*
 * Descriptive data for one maintenance apparatus: address, contract, client, zone, type codes,
 * status and a 24-hour flag.
 */
package com.solbevan.mobile.domain.model

/**
 * Every field defaults to an empty string or false, so an unset value cannot be told apart from a
 * genuinely empty one.
 */
data class MaintenanceApparatusInfo(
    val code: String = "",
    val reference: String = "",
    val numRae: String = "",
    val address: String = "",
    val address2: String = "",
    val postalCode: String = "",
    val city: String = "",
    val contractType: String = "",
    val contractCode: String = "",
    val contractNumber: String = "",
    val clientCode: String = "",
    val zoneCode: String = "",
    val zoneName: String = "",
    val typeCode: String = "",
    val safetyTypeCode: String = "",
    val status: String = "",
    val is24Hours: Boolean = false
)

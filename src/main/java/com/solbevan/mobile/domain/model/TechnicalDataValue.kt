/*
 * Stores a value's text, observations, source system and update time, each defaulting to empty.
 */
package com.solbevan.mobile.domain.model

data class TechnicalDataValue(
    val text: String = "",
    val observations: String = "",
    val sourceSystem: String = "",
    val binsaRecordId: String = "",
    val updatedAt: String = ""
)

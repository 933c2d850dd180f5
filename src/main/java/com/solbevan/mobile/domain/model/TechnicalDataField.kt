/*
 * Holds one field's variable metadata (code, description, type, choices, maximum length) plus its
 * value text, observations and provenance; every property defaults to empty or zero.
 */
package com.solbevan.mobile.domain.model

data class TechnicalDataField(
    val name: String = "",
    val variableCode: String = "",
    val variableDescription: String = "",
    val valueText: String = "",
    val valueObservations: String = "",
    val variableType: String = "",
    val variableChoices: List<String> = emptyList(),
    val variableMaxLength: Int = 0,
    val valueSourceSystem: String = "",
    val valueBinsaRecordId: String = "",
    val valueUpdatedAt: String = "",
)

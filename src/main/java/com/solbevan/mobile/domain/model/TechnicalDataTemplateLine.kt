/*
 * Describes one template line, pairing a variable's definition (code, type, choices, maximum
 * length) with its current value fields; every field defaults to empty, or zero for the length.
 */
package com.solbevan.mobile.domain.model

data class TechnicalDataTemplateLine(
    val lineType: String = "",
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
    val valueUpdatedAt: String = ""
)

/*
 * Keeps an operator's id, code and name and derives a single label for display from whichever
 * parts are present.
 */
package com.solbevan.mobile.domain.model

data class TechnicianSafetyStudyOperator(
    val operatorId: Long = 0L,
    val operatorCode: String = "",
    val operatorName: String = ""
) {
    val displayName: String
        get() = when {
            // With both parts present the label joins them, e.g. code "A1" and name "Dupont" give
            // "A1 - Dupont".
            operatorCode.isNotBlank() && operatorName.isNotBlank() -> "$operatorCode - $operatorName"
            operatorName.isNotBlank() -> operatorName
            operatorCode.isNotBlank() -> operatorCode
            // The id is shown only when positive, so the 0L default falls through to "-".
            operatorId > 0L -> operatorId.toString()
            else -> "-"
        }
}

/*
 * Describes the operator a reminder is assigned to and builds one readable label from whichever
 * identifiers are set.
 */
package com.solbevan.mobile.domain.model

data class TechnicianReminderOperator(
    val operatorId: Long = 0,
    val operatorCode: String = "",
    val operatorName: String = ""
) {
    val displayName: String
        get()
            = when {
                operatorCode.isNotBlank() && operatorName.isNotBlank() ->
                        "$operatorCode - $operatorName"
                operatorName.isNotBlank() -> operatorName
                operatorCode.isNotBlank() -> operatorCode
                // The id is used only when both texts are blank; an id of zero or less then gives
                // "-".
                operatorId > 0L -> operatorId.toString()
                else -> "-"
            }
}

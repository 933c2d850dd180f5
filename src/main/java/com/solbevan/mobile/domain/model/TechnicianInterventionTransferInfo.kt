/*
 * Pairs a transfer status with its target operator and derives a French display label from them.
 */
package com.solbevan.mobile.domain.model

import java.util.Locale

data class TechnicianInterventionTransferInfo(
    val status: String = "",
    val targetOperator: TechnicianInterventionOperator = TechnicianInterventionOperator()
) {
    val displayLabel: String
        get() {
            // Trimming and lowercasing with Locale.ROOT lets " SYNCED" match "synced" the same way
            // on any device locale.
            val normalizedStatus = status.trim().lowercase(Locale.ROOT)
            return when {
                normalizedStatus == "synced" -> "Transfere vers ${targetOperator.displayName}"
                normalizedStatus == "failed" -> "Transfert echoue vers ${targetOperator.displayName}"
                // Other statuses give a "requested" label only if the operator has a non-blank
                // code or name, e.g. status "pending" with code "T1"; otherwise the label is
                // empty.
                targetOperator.code.isNotBlank() || targetOperator.name.isNotBlank() ->
                    "Transfert demande vers ${targetOperator.displayName}"

                else -> ""
            }
        }
}

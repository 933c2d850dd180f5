/*
 * Holds one intervention line's times, operator, resolution, notes and signer; each field defaults
 * to empty text or false.
 */
package com.solbevan.mobile.domain.model

data class TechnicianInterventionLine(
    val type: String = "",
    val startedAt: String = "",
    val finishedAt: String = "",
    val operatorCode: String = "",
    val operatorName: String = "",
    val resolution: String = "",
    val observations: String = "",
    val signerName: String = "",
    val finalized: Boolean = false
)

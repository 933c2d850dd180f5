/*
 * Pairs a transfer message with the intervention detail, which may be null.
 */
package com.solbevan.mobile.domain.model

data class TechnicianInterventionTransferResult(
    val message: String = "",
    val intervention: TechnicianInterventionDetail? = null
)

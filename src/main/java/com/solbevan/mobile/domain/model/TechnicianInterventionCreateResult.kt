/*
 * Reports a creation outcome: message, flag, sync details and optional intervention detail.
 */
package com.solbevan.mobile.domain.model

data class TechnicianInterventionCreateResult(
    val message: String = "",
    val created: Boolean = false,
    val syncedToBinsa: Boolean? = null,
    val binsaSyncStatus: String = "",
    val binsaSyncError: String = "",
    val intervention: TechnicianInterventionDetail? = null
)

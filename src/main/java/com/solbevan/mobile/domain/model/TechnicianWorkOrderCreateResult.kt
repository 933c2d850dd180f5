/*
 * Reports a message, whether creation happened, and the resulting work order, which may be null.
 */
package com.solbevan.mobile.domain.model

data class TechnicianWorkOrderCreateResult(
    val message: String = "",
    val created: Boolean = false,
    val workOrder: TechnicianWorkOrderDetail? = null,
)

/*
 * Carries whether a technician can be assigned, plus the default operator and the operators to
 * choose from.
 */
package com.solbevan.mobile.domain.model

data class TechnicianWorkOrderCreateOptions(
    val canAssignTechnician: Boolean = false,
    val defaultOperator: TechnicianWorkOrderOperator? = null,
    val operators: List<TechnicianWorkOrderOperator> = emptyList(),
)

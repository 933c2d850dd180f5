/*
 * Two tabs split pending interventions from their history.
 */
package com.solbevan.mobile.domain.model

enum class TechnicianInterventionTab {
    PENDING,
    HISTORY
}

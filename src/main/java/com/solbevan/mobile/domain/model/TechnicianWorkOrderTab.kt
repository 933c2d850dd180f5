/*
 * Names the two tabs that split a technician's work orders into pending and history.
 */
package com.solbevan.mobile.domain.model

enum class TechnicianWorkOrderTab {
    PENDING,
    HISTORY
}

/*
 * Three modes for isolated technician reports: main, installation search and detail.
 */
package com.solbevan.mobile.domain.model

enum class TechnicianIsolatedReportMode {
    MAIN,
    INSTALLATION_SEARCH,
    DETAIL
}

/*
 * Lists six report sections, INFO through REMINDERS; declaration order sets each constant's
 * ordinal.
 */
package com.solbevan.mobile.domain.model

enum class MaintenanceReportTab {
    INFO,
    REPORT,
    CHECKLIST,
    MATERIALS,
    PHOTOS,
    REMINDERS,
}

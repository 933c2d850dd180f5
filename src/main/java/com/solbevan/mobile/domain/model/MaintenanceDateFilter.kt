/*
 * Five fixed date-range choices, whose ordinal order follows declaration, starting with ALL.
 */
package com.solbevan.mobile.domain.model

enum class MaintenanceDateFilter {
    ALL,
    OVERDUE,
    THIS_MONTH,
    THIS_WEEK,
    NEXT_30,
}

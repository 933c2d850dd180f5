/*
 * Four calendar modes, each paired with a fixed lowercase string value.
 */
package com.solbevan.mobile.presentation.planning

enum class PlanningCalendarMode(val apiValue: String) {
    DAILY("daily"),
    WEEKLY("weekly"),
    MONTHLY("monthly"),
    ANNUAL("annual")
}

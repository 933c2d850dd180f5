/*
 * Three event categories used for filtering, each with a lowercase key.
 */
package com.solbevan.mobile.presentation.planning

enum class PlanningEventFilterType(val key: String) {
    INTERVENTION("intervention"),
    UNAVAILABILITY("unavailability"),
    ASSIGNMENT("assignment")
}

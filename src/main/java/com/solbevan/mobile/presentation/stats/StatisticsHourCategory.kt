/*
 * Each category pairs a string value with a flag that is true only for the three labor hour
 * categories, MAIN, PIQUET and NIGHT.
 */
package com.solbevan.mobile.presentation.stats

enum class StatisticsHourCategory(
    val apiValue: String,
    val isLaborCategory: Boolean
) {
    REPORTS("all", false),
    MAINTENANCES("maintenance", false),
    INTERVENTIONS("intervention", false),
    WORK_ORDERS("workOrder", false),
    ISOLATED_REPORTS("isolated", false),
    SAFETY_STUDIES("safetyStudy", false),
    MAIN("main", true),
    PIQUET("piquet", true),
    NIGHT("night", true)
}

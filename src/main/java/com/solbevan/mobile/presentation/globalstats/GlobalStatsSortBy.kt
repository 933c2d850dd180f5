/*
 * Keys that global stats can be sorted by, each with the French label shown to the user.
 */
package com.solbevan.mobile.presentation.globalstats

enum class GlobalStatsSortBy(val label: String) {
    PERIOD("Periode"),
    REPORTS("Rapports"),
    INTERVENTIONS("Interventions"),
    FAILURES("Pannes"),
    INSTALLATIONS("Installations"),
    LABOR_HOURS("MO totale")
}

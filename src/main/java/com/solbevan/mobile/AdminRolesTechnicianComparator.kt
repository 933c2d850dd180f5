/*
 * Sorts technician name strings by the value AdminRolesActivity.normalizeTechnicianName returns
 * for each, not by the raw strings.
 */
package com.solbevan.mobile

import kotlin.comparisons.compareValues

internal class AdminRolesTechnicianComparator(
    private val activity: AdminRolesActivity
) : Comparator<String> {
    override fun compare(left: String, right: String): Int {
        return compareValues(activity.normalizeTechnicianName(left), activity.normalizeTechnicianName(right))
    }
}

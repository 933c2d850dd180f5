/*
 * Compares strings by their lowercase forms, so "B" and "b" rank equal.
 */
package com.solbevan.mobile

class RefreshReportLocalFilterOptionsSortedBy2 : Comparator<String> {
    override fun compare(a: String, b: String): Int = compareValues(a.lowercase(), b.lowercase())
}

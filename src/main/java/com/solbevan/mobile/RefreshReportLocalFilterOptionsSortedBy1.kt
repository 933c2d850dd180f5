/*
 * Orders strings case-insensitively by comparing their lowercase forms, so "apple" sorts before
 * "Banana".
 */
package com.solbevan.mobile

class RefreshReportLocalFilterOptionsSortedBy : Comparator<String> {
    override fun compare(a: String, b: String): Int = compareValues(a.lowercase(), b.lowercase())
}

/*
 * Orders key-value lines alphabetically without regard to case by lowercasing both with
 * Locale.ROOT.
 */
package com.solbevan.mobile.data.remote

import java.util.Comparator
import java.util.Locale

import kotlin.comparisons.compareValues

internal class PrettyKeyValueLineComparator : Comparator<String> {
    override fun compare(left: String, right: String): Int {
        // For example, "Name=x" against "id=1" compares "name=x" with "id=1", so the "id" line
        // sorts first.
        return compareValues(left.lowercase(Locale.ROOT), right.lowercase(Locale.ROOT))
    }
}

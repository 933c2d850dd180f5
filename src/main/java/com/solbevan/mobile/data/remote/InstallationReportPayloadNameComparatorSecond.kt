/*
 * Compares strings without regard to case by lowercasing both with Locale.ROOT, so the order is
 * the same on every device locale.
 */
package com.solbevan.mobile.data.remote

import java.util.Comparator
import java.util.Locale

import kotlin.comparisons.compareValues

internal class InstallationReportPayloadNameComparatorSecond : Comparator<String> {
            override fun compare(a: String, b: String): Int {
                // For example, "Zeta" against "apple" compares "zeta" with "apple", which is
                // positive, so "apple" sorts first.
                return compareValues(a.lowercase(Locale.ROOT), b.lowercase(Locale.ROOT))
            }
        }

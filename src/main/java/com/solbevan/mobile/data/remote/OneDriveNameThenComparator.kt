/*
 * Adds a name tiebreaker to another comparator: the primary comparator decides first, and only
 * ties fall back to case-insensitive name order.
 */
package com.solbevan.mobile.data.remote

import com.solbevan.mobile.domain.model.OneDriveItem

import java.util.Comparator
import java.util.Locale

import kotlin.comparisons.compareValues

internal class OneDriveNameThenComparator(
    private val primaryComparator: Comparator<OneDriveItem>
) : Comparator<OneDriveItem> {
    override fun compare(a: OneDriveItem, b: OneDriveItem): Int {
        val base = primaryComparator.compare(a, b)
        // A non-zero result means the primary comparator already ordered the pair, for example a
        // folder against a file with OneDriveFolderFirstComparator.
        if (base != 0) {
            return base
        }
        // Lowercasing with Locale.ROOT makes "Docs" and "docs" compare equal.
        return compareValues(a.name.lowercase(Locale.ROOT), b.name.lowercase(Locale.ROOT))
    }
}

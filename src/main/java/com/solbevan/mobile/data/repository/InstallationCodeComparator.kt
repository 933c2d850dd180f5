/*
 * Compares installation list items by code lowercased with the root locale, so codes that differ
 * only in letter case compare as equal.
 */
package com.solbevan.mobile.data.repository

import com.solbevan.mobile.domain.model.InstallationListItem
import java.util.Comparator
import java.util.Locale

class InstallationCodeComparator : Comparator<InstallationListItem> {
    override fun compare(o1: InstallationListItem, o2: InstallationListItem): Int {
        return compareValues(
            o1.code.lowercase(Locale.ROOT),
            o2.code.lowercase(Locale.ROOT)
        )
    }
}

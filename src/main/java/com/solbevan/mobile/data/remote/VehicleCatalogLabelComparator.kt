/*
 * Orders vehicle catalog items by label without regard to case, uppercasing both with Locale.ROOT.
 */
package com.solbevan.mobile.data.remote

import com.solbevan.mobile.domain.model.VehicleCatalogItem

import java.util.Comparator
import java.util.Locale

import kotlin.comparisons.compareValues

internal class VehicleCatalogLabelComparator : Comparator<VehicleCatalogItem> {
    override fun compare(a: VehicleCatalogItem, b: VehicleCatalogItem): Int {
        // Uppercasing instead of lowercasing changes symbol placement: "A_" sorts after "AB",
        // since '_' is above 'B' but below 'b'.
        return compareValues(a.label.uppercase(Locale.ROOT), b.label.uppercase(Locale.ROOT))
    }
}

/*
 * Sorts vehicle requests in descending createdAt order, so the newest request appears first.
 */
package com.solbevan.mobile.data.remote

import com.solbevan.mobile.domain.model.VehicleRequestItem

import java.util.Comparator

import kotlin.comparisons.compareValues

internal class VehicleRequestCreatedAtDescendingFirst : Comparator<VehicleRequestItem> {
        override fun compare(a: VehicleRequestItem, b: VehicleRequestItem): Int {
            // Comparing b to a reverses the natural order, and if createdAt is null, those
            // requests sort after every dated request.
            return compareValues(b.createdAt, a.createdAt)
        }
    }

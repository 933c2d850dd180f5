/*
 * Orders vehicle request items newest first by createdAt, using compareValues with the arguments
 * reversed.
 */
package com.solbevan.mobile.data.repository

import com.solbevan.mobile.domain.model.VehicleRequestItem

private class LeaveRequestRepositoryMergeVehiclePendingComparator1 : Comparator<VehicleRequestItem> {
    override fun compare(o1: VehicleRequestItem, o2: VehicleRequestItem): Int {
        // With swapped arguments, an item created later compares lower and comes first; null
        // timestamps go last.
        return compareValues(o2.createdAt, o1.createdAt)
    }
}

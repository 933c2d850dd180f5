/*
 * Sorts vehicle request items in descending createdAt order, exactly as the other vehicle
 * comparator does.
 */
package com.solbevan.mobile.data.repository

import com.solbevan.mobile.domain.model.VehicleRequestItem

private class LeaveRequestRepositoryMergeVehiclePendingComparator2 : Comparator<VehicleRequestItem> {
    override fun compare(o1: VehicleRequestItem, o2: VehicleRequestItem): Int {
        // Reversed compareValues puts the newest item first and places any null createdAt at the
        // end.
        return compareValues(o2.createdAt, o1.createdAt)
    }
}

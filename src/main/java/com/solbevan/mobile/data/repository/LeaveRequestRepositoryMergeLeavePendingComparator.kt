/*
 * Orders leave request items newest first by comparing createdAt with the arguments swapped.
 */
package com.solbevan.mobile.data.repository

import com.solbevan.mobile.domain.model.LeaveRequestItem

private class LeaveRequestRepositoryMergeLeavePendingComparator : Comparator<LeaveRequestItem> {
    override fun compare(o1: LeaveRequestItem, o2: LeaveRequestItem): Int {
        // Swapping o1 and o2 reverses the order; compareValues ranks null lowest, so a null
        // createdAt sorts last.
        return compareValues(o2.createdAt, o1.createdAt)
    }
}

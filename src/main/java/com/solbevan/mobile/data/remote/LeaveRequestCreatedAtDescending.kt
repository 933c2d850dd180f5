/*
 * Orders leave requests newest first by comparing their createdAt values with the arguments
 * reversed.
 */
package com.solbevan.mobile.data.remote

import com.solbevan.mobile.domain.model.LeaveRequestItem

import java.util.Comparator

import kotlin.comparisons.compareValues

internal class LeaveRequestCreatedAtDescending : Comparator<LeaveRequestItem> {
        override fun compare(a: LeaveRequestItem, b: LeaveRequestItem): Int {
            // Swapping b and a turns ascending order into descending order, and if createdAt is
            // null, those requests sort last.
            return compareValues(b.createdAt, a.createdAt)
        }
    }

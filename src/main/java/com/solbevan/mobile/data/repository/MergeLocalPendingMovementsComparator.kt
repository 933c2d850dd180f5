/*
 * Sorts stock movements by createdAt in descending order.
 */
package com.solbevan.mobile.data.repository

import com.solbevan.mobile.domain.model.StockMovement

import kotlin.comparisons.compareValues

// Orders movements newest first.
class MergeLocalPendingMovementsComparator : Comparator<StockMovement> {

    /**
     * compareValues gets its arguments swapped, which reverses the natural order; equal timestamps
     * compare as 0.
     */
    override fun compare(first: StockMovement, second: StockMovement): Int = compareValues(second.createdAt, first.createdAt)

}

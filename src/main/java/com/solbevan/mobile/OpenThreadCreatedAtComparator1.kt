/*
 * Orders CommunicationMessage entries oldest first by createdAtTs; equal timestamps compare as 0,
 * so a stable sort keeps their order.
 */
package com.solbevan.mobile

import com.solbevan.mobile.domain.model.CommunicationMessage
import java.util.Comparator

class OpenThreadCreatedAtComparator1 : Comparator<Any?> {
    override fun compare(o1: Any?, o2: Any?): Int {
        val left = (o1 as CommunicationMessage).createdAtTs
        val right = (o2 as CommunicationMessage).createdAtTs
        return kotlin.comparisons.compareValues(left, right)
    }
}

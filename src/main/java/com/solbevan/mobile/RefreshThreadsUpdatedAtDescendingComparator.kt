/*
 * Orders CommunicationThread entries by updatedAtTs, newest first. For example, timestamps 5 and 9
 * give compareValues(9, 5) > 0, so 9 sorts before 5.
 */
package com.solbevan.mobile

import com.solbevan.mobile.domain.model.CommunicationThread
import java.util.Comparator

class RefreshThreadsUpdatedAtDescendingComparator : Comparator<Any?> {
    override fun compare(o1: Any?, o2: Any?): Int {
        val left = (o1 as CommunicationThread).updatedAtTs
        val right = (o2 as CommunicationThread).updatedAtTs
        // Newest first: arguments swapped
        return kotlin.comparisons.compareValues(right, left)
    }
}

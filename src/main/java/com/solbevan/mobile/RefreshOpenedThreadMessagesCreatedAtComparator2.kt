/*
 * Orders CommunicationMessage entries ascending by createdAtTs, oldest first; both arguments must
 * be CommunicationMessage or the cast throws.
 */
package com.solbevan.mobile

import com.solbevan.mobile.domain.model.CommunicationMessage
import java.util.Comparator

class RefreshOpenedThreadMessagesCreatedAtComparator2 : Comparator<Any?> {
    override fun compare(o1: Any?, o2: Any?): Int {
        val left = (o1 as CommunicationMessage).createdAtTs
        val right = (o2 as CommunicationMessage).createdAtTs
        return kotlin.comparisons.compareValues(left, right)
    }
}

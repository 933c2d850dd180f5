/*
 * Orders CommunicationMessage entries ascending by createdAtTs, so earlier messages come first;
 * the cast throws for any other type.
 */
package com.solbevan.mobile

import com.solbevan.mobile.domain.model.CommunicationMessage
import java.util.Comparator

class RefreshOpenedThreadMessagesCreatedAtComparator1 : Comparator<Any?> {
    override fun compare(o1: Any?, o2: Any?): Int {
        val left = (o1 as CommunicationMessage).createdAtTs
        val right = (o2 as CommunicationMessage).createdAtTs
        return kotlin.comparisons.compareValues(left, right)
    }
}

/*
 * Orders messages by creation timestamp, ascending, so a message created at 100 precedes one at
 * 200.
 */
package com.solbevan.mobile

import com.solbevan.mobile.domain.model.CommunicationMessage
import kotlin.comparisons.compareValues

class SendMessageSecondComparator : Comparator<CommunicationMessage> {
    override fun compare(o1: CommunicationMessage, o2: CommunicationMessage): Int =
        compareValues(o1.createdAtTs, o2.createdAtTs)
}

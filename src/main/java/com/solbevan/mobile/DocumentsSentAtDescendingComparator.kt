/*
 * Sorts documents newest first by their sent timestamp.
 */
package com.solbevan.mobile

import com.solbevan.mobile.domain.model.CommunicationDocument
import kotlin.comparisons.compareValues

class DocumentsSentAtDescendingComparator : Comparator<CommunicationDocument> {
    /**
     * The arguments are swapped, so a document sent at 200 sorts before one sent at 100.
     */
    override fun compare(o1: CommunicationDocument, o2: CommunicationDocument): Int =
        compareValues(o2.sentAtTs, o1.sentAtTs)
}

/*
 * Recipient and seen counts plus seen-by-any and seen-by-all flags, defaulting to zero and false.
 */
package com.solbevan.mobile.domain.model

data class CommunicationDelivery(
    val recipientCount: Int = 0,
    val seenCount: Int = 0,
    val isSeenByAny: Boolean = false,
    val isSeenByAll: Boolean = false,
)

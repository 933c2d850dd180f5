/*
 * Orders CommunicationThread entries by name without regard to case, by lowercasing both names
 * with the root locale before the string comparison.
 */
package com.solbevan.mobile

import com.solbevan.mobile.domain.model.CommunicationThread
import java.util.Comparator
import java.util.Locale

class ForwardMessagesThreadNameComparator : Comparator<Any?> {
    override fun compare(o1: Any?, o2: Any?): Int {
        val left = (o1 as CommunicationThread).name.lowercase(Locale.ROOT)
        val right = (o2 as CommunicationThread).name.lowercase(Locale.ROOT)
        return kotlin.comparisons.compareValues(left, right)
    }
}

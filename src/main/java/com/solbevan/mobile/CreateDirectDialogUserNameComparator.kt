/*
 * Orders CommunicationUser entries by full name without regard to case, by lowercasing both names
 * with the root locale so the order does not change with device language.
 */
package com.solbevan.mobile

import com.solbevan.mobile.domain.model.CommunicationUser
import java.util.Comparator
import java.util.Locale

class CreateDirectDialogUserNameComparator : Comparator<Any?> {
    override fun compare(o1: Any?, o2: Any?): Int {
        // Both arguments must be CommunicationUser, or the cast throws ClassCastException.
        val left = (o1 as CommunicationUser).fullName.lowercase(Locale.ROOT)
        val right = (o2 as CommunicationUser).fullName.lowercase(Locale.ROOT)
        return kotlin.comparisons.compareValues(left, right)
    }
}

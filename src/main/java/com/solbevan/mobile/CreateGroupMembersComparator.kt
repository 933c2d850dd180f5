/*
 * Sorts users alphabetically by full name, ignoring letter case.
 */
package com.solbevan.mobile

import com.solbevan.mobile.domain.model.CommunicationUser
import java.util.Locale
import kotlin.comparisons.compareValues

class CreateGroupMembersComparator : Comparator<CommunicationUser> {
    /**
     * Lowercasing with Locale.ROOT keeps the order the same on every device language.
     */
    override fun compare(o1: CommunicationUser, o2: CommunicationUser): Int =
        compareValues(o1.fullName.lowercase(Locale.ROOT), o2.fullName.lowercase(Locale.ROOT))
}

/*
 * Sorts admin role items by role name, ignoring case; Locale.ROOT keeps the order the same on
 * every device locale.
 */
package com.solbevan.mobile

import com.solbevan.mobile.domain.model.AdminRoleItem
import java.util.Locale

internal class AdminRolesRoleComparator : Comparator<AdminRoleItem> {
    override fun compare(left: AdminRoleItem, right: AdminRoleItem): Int {
        return compareValues(left.role.uppercase(Locale.ROOT), right.role.uppercase(Locale.ROOT))
    }
}

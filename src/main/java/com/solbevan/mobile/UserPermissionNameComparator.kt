/*
 * Sorts user permission items by full name, ignoring case, by lowercasing with the device's
 * default locale before comparing.
 */
package com.solbevan.mobile

import com.solbevan.mobile.domain.model.UserPermissionItem

internal class UserPermissionNameComparator : Comparator<UserPermissionItem> {
    override fun compare(left: UserPermissionItem, right: UserPermissionItem): Int {
        return compareValues(left.fullName.lowercase(), right.fullName.lowercase())
    }
}

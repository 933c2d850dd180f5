/*
 * Orders idea box items newest first, comparing createdAt with the arguments swapped.
 */
package com.solbevan.mobile.data.remote

import com.solbevan.mobile.domain.model.IdeaBoxIdeaItem

import java.util.Comparator

import kotlin.comparisons.compareValues

internal class IdeaBoxCreatedAtDescendingFirst : Comparator<IdeaBoxIdeaItem> {
    override fun compare(a: IdeaBoxIdeaItem, b: IdeaBoxIdeaItem): Int {
        // Swapping b and a reverses the natural order, and if createdAt is null, those items end
        // up last.
        return compareValues(b.createdAt, a.createdAt)
    }
}

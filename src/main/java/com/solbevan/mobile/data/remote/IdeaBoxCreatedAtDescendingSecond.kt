/*
 * Sorts idea box items by createdAt in descending order, so the most recent items come first.
 */
package com.solbevan.mobile.data.remote

import com.solbevan.mobile.domain.model.IdeaBoxIdeaItem

import java.util.Comparator

import kotlin.comparisons.compareValues

internal class IdeaBoxCreatedAtDescendingSecond : Comparator<IdeaBoxIdeaItem> {
        override fun compare(a: IdeaBoxIdeaItem, b: IdeaBoxIdeaItem): Int {
            // Passing b before a reverses the order, and compareValues handles a null createdAt by
            // sorting those items last.
            return compareValues(b.createdAt, a.createdAt)
        }
    }

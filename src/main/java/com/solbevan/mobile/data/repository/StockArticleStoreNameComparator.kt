/*
 * Orders article store shares by store name, ignoring case. Lowercasing with Locale.ROOT keeps the
 * order independent of the device locale.
 */
package com.solbevan.mobile.data.repository

import com.solbevan.mobile.domain.model.StockArticleStoreShare

import java.util.Locale

private class StockArticleStoreNameComparator : Comparator<StockArticleStoreShare> {
    override fun compare(
        left: StockArticleStoreShare,
        right: StockArticleStoreShare
    ): Int = compareValues(
        left.storeName.lowercase(Locale.ROOT),
        right.storeName.lowercase(Locale.ROOT)
    )
}

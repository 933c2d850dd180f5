/*
 * Lists the four keys by which stock items can be ordered.
 */
package com.solbevan.mobile.domain.model

enum class StockItemSortOption {
    ARTICLE_NUMBER,
    NAME,
    QUANTITY,
    STORE
}

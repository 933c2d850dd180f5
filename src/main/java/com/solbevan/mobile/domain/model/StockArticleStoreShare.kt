/*
 * Quantity of one article held at a single store, identified by both its id and its name.
 */
package com.solbevan.mobile.domain.model

data class StockArticleStoreShare(
    val storeId: String,
    val storeName: String,
    val quantity: Double
)

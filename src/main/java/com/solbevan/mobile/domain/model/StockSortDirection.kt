/*
 * Two values naming ascending or descending sort order.
 */
package com.solbevan.mobile.domain.model

enum class StockSortDirection { ASC, DESC }

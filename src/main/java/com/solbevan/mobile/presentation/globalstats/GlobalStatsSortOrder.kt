/*
 * Ascending and descending sort directions, each with a French display label.
 */
package com.solbevan.mobile.presentation.globalstats

enum class GlobalStatsSortOrder(val label: String) {
    ASC("Croissant"),
    DESC("Decroissant")
}

/*
 * Describes one page of a paged result: its position, its size, the row totals and the next and
 * previous flags. The defaults describe a first page with no rows.
 */
package com.solbevan.mobile.domain.model

data class PaginationInfo(
    val page: Int = 1,
    val pageSize: Int = 0,
    val totalPages: Int = 1,
    val totalRows: Int = 0,
    val offset: Int = 0,
    val hasNextPage: Boolean = false,
    val hasPreviousPage: Boolean = false,
) {
    companion object {
        /**
         * Wraps an unpaged result as a single page that holds every row. Negative counts are
         * clamped to zero, so singlePage(-3) gives pageSize 0 and totalRows 0.
         */
        fun singlePage(totalRows: Int) = PaginationInfo(
            page = 1,
            pageSize = totalRows.coerceAtLeast(0),
            totalPages = 1,
            totalRows = totalRows.coerceAtLeast(0),
            offset = 0,
            hasNextPage = false,
            hasPreviousPage = false,
        )
    }
}

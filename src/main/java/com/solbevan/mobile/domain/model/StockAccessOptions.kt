/*
 * Immutable set of four stock permission flags whose no-argument constructor grants none of them.
 */
package com.solbevan.mobile.domain.model

data class StockAccessOptions(
    val editArticles: Boolean = false,
    val createArticles: Boolean = false,
    val errors: Boolean = false,
    val downloadQr: Boolean = false
) {
    companion object {
        /**
         * Turns every flag on, while noAccess simply reuses the constructor defaults, so all flags
         * are false.
         */
        fun fullAccess() = StockAccessOptions(
            editArticles = true,
            createArticles = true,
            errors = true,
            downloadQr = true
        )

        fun noAccess() = StockAccessOptions()
    }
}

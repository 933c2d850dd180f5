/*
 * Maps the single kind, STOCK, to its server string and label.
 */
package com.solbevan.mobile.domain.model

enum class TechnicianIsolatedMaterialKind(
    val serverKind: String,
    val label: String
) {
    STOCK(serverKind = "article", label = "Article stock")
}

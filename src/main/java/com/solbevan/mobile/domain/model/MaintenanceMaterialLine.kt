/*
 * Material line with a default on every field: kind defaults to article and quantity to one.
 */
package com.solbevan.mobile.domain.model

data class MaintenanceMaterialLine(
    val id: String = "",
    val kind: String = "article",
    val type: String = "",
    val articleId: String = "",
    val label: String = "",
    val quantity: Double = 1.0,
    val note: String = ""
)

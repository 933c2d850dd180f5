/*
 * Lift status as text lines, alongside the raw JSON, which defaults to an empty object.
 */
package com.solbevan.mobile.domain.model

data class Sigma4LiftsLiftStatus(
    val lines: List<String> = emptyList(),
    val rawJson: String = "{}"
)

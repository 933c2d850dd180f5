/*
 * Holds lift summaries, lists of strings and a raw JSON text; everything defaults to empty, and
 * the JSON to "{}".
 */
package com.solbevan.mobile.domain.model

data class Sigma4LiftsOverview(
    val lifts: List<SigmaLiftSummary> = emptyList(),
    val services: List<String> = emptyList(),
    val messages: List<String> = emptyList(),
    val subscriptions: List<String> = emptyList(),
    val access: List<String> = emptyList(),
    val rawJson: String = "{}"
)

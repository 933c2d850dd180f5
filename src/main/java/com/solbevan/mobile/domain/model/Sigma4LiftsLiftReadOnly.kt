/*
 * Read-only lift details as text lists for status, services, messages, subscriptions and access,
 * plus the raw JSON.
 */
package com.solbevan.mobile.domain.model

data class Sigma4LiftsLiftReadOnly(
    val statusLines: List<String> = emptyList(),
    val services: List<String> = emptyList(),
    val messages: List<String> = emptyList(),
    val subscriptions: List<String> = emptyList(),
    val access: List<String> = emptyList(),
    val rawJson: String = "{}"
)

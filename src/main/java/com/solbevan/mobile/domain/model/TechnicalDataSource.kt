/*
 * Wraps the single flag liveBinsaAccess, which defaults to false.
 */
package com.solbevan.mobile.domain.model

data class TechnicalDataSource(
    val liveBinsaAccess: Boolean = false
)

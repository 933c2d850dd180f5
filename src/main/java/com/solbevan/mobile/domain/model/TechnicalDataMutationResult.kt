/*
 * Pairs a change's success flag with the resulting value and its sync outcome.
 */
package com.solbevan.mobile.domain.model

data class TechnicalDataMutationResult(
    val success: Boolean = false,
    val value: TechnicalDataValue = TechnicalDataValue(),
    val sync: TechnicalDataSyncResult = TechnicalDataSyncResult()
)

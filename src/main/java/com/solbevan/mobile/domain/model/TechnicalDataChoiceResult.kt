/*
 * Outcome of a choice operation: success and already-exists flags, the choice, choice list and
 * sync result.
 */
package com.solbevan.mobile.domain.model

data class TechnicalDataChoiceResult(
    val success: Boolean = false,
    val alreadyExists: Boolean = false,
    val choice: String = "",
    val choices: List<String> = emptyList(),
    val sync: TechnicalDataSyncResult = TechnicalDataSyncResult(),
)

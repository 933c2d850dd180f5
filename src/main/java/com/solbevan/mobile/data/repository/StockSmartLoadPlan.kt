/*
 * Pairs an optional cached stock snapshot and its age with a refresh decision and its reason.
 */
package com.solbevan.mobile.data.repository

import com.solbevan.mobile.domain.model.StockModuleSnapshot

data class StockSmartLoadPlan(
    val snapshot: StockModuleSnapshot?,
    val shouldRefresh: Boolean,
    val cacheAgeMs: Long?,
    val reason: String
)

/*
 * A snapshot of sync progress across modules; currentDetail defaults to empty.
 */
package com.solbevan.mobile.data.repository

data class AppSyncProgress(
    val totalModules: Int,
    val completedModules: Int,
    val currentModule: String,
    val inProgress: Boolean,
    val percent: Int,
    val currentDetail: String = ""
)

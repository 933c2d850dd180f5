/*
 * Passes each detail update from a sync task on two ways: first as an AppSyncProgress that the
 * repository builds and hands to onProgress, then as the raw detail and fraction to
 * reportProgress.
 */
package com.solbevan.mobile.data.repository

import kotlin.jvm.internal.Ref

internal class SyncDetailReporter(
    private val onProgress: (AppSyncProgress) -> Unit,
    private val repository: AppSyncRepository,
    private val totalModules: Int,
    private val completedModules: Ref.IntRef,
    private val task: AppSyncRepository.SyncTask,
    private val reportProgress: (String, Float) -> Unit
) : (String, Float) -> Unit {
    override fun invoke(detail: String, completedFraction: Float) {
        // completedModules.element is read fresh on each call, so later changes to the shared
        // counter show up here.
        onProgress(
            repository.createProgress(
                totalModules,
                completedModules.element,
                task.moduleName,
                true,
                completedFraction,
                detail
            )
        )
        reportProgress(detail, completedFraction)
    }
}

/*
 * Runs the block of one SyncTask and returns the Boolean the block yields. The block gets a
 * SyncDetailReporter built from this runner's fields plus the caller's reportProgress.
 */
package com.solbevan.mobile.data.repository

import kotlin.jvm.internal.Ref

private class SyncTaskRunner(
    private val task: AppSyncRepository.SyncTask,
    private val onProgress: (AppSyncProgress) -> Unit,
    private val repository: AppSyncRepository,
    private val totalModules: Int,
    private val completedModules: Ref.IntRef
) {
    suspend fun run(
        reportProgress: (String, Float) -> Unit
    ): Boolean {
        // Each run call builds a new reporter, but every reporter shares the same completedModules
        // counter object.
        return task.block(
            SyncDetailReporter(
                onProgress = onProgress,
                repository = repository,
                totalModules = totalModules,
                completedModules = completedModules,
                task = task,
                reportProgress = reportProgress
            )
        )
    }
}

/*
 * Runs one SyncWarmStep by calling its suspend block and returning the block's result.
 */
package com.solbevan.mobile.data.repository

private class WarmStepRunner(
    private val step: AppSyncRepository.SyncWarmStep
) {
    suspend fun run() = step.block()
}

/*
 * Carries one batch progress update: position, installation, running counts, message and optional
 * results.
 */
package com.solbevan.mobile.domain.model

/**
 * Both result fields default to null, so readers must handle events that carry neither.
 */
data class MaintenanceBatchProgressEvent(
    val type: String = "",
    val index: Int = 0,
    val totalRequested: Int = 0,
    val installationId: Long = 0L,
    val code: String = "",
    val name: String = "",
    val successCount: Int = 0,
    val failureCount: Int = 0,
    val message: String = "",
    val result: MaintenanceBatchResultEntry? = null,
    val finalResult: MaintenanceBatchSubmitResult? = null,
)

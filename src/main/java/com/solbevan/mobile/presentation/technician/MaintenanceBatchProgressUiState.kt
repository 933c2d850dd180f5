/*
 * View state for a maintenance batch run: status flags, counts, the current installation and
 * per-item results, with progress, counter and label values derived from those fields.
 */
package com.solbevan.mobile.presentation.technician

data class MaintenanceBatchProgressUiState(
    val visible: Boolean = false,
    val running: Boolean = false,
    val completed: Boolean = false,
    val fallbackMode: Boolean = false,
    val index: Int = 0,
    val totalRequested: Int = 0,
    val currentInstallationId: Long = 0L,
    val currentCode: String = "",
    val currentName: String = "",
    val successCount: Int = 0,
    val failureCount: Int = 0,
    val message: String = "",
    val errorMessage: String = "",
    val results: List<MaintenanceBatchProgressResultUi> = emptyList(),
) {
    /**
     * The index is clamped to 0..totalRequested, so index 7 of 5 gives 1.0, and a zero total gives
     * 0.
     */
    val progressFraction: Float
        get() = if (totalRequested <= 0) 0f else index.coerceIn(0, totalRequested).toFloat() / totalRequested.toFloat()

    val counterText: String
        get() = if (totalRequested <= 0) "-" else "${index.coerceIn(0, totalRequested)}/$totalRequested"

    /**
     * Joins the non-blank code and name with " - ", otherwise falls back to the id when positive,
     * else empty.
     */
    val currentInstallationLabel: String
        get() = listOf(currentCode, currentName)
            .filter { it.isNotBlank() }
            .joinToString(" - ")
            .ifBlank { if (currentInstallationId > 0L) "Installation $currentInstallationId" else "" }
}

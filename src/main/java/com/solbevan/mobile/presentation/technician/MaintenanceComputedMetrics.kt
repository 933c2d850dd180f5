/*
 * Holds work and travel durations in minutes plus a total amount, and exposes the durations as
 * zero-padded hour-minute labels.
 */
package com.solbevan.mobile.presentation.technician

import java.util.Locale

data class MaintenanceComputedMetrics(
    val workDurationMinutes: Int = 0,
    val travelDurationMinutes: Int = 0,
    val totalAmount: Double = 0.0,
) {
    val workDurationLabel: String get() = formatDuration(workDurationMinutes)
    val travelDurationLabel: String get() = formatDuration(travelDurationMinutes)

    companion object {
        // Negative minutes become zero, and 135 minutes formats as 02h15.
        private fun formatDuration(minutes: Int): String {
            val normalized = minutes.coerceAtLeast(0)
            return String.format(Locale.ROOT, "%02dh%02d", normalized / 60, normalized % 60)
        }
    }
}

/*
 * Defines three outcomes, Idle, Completed and ShouldRetry, for callers to branch on.
 */
package com.solbevan.mobile.data.repository

enum class ReplayOutcome {
    Idle,
    Completed,
    ShouldRetry
}

package com.solbevan.mobile.data.repository.offline

/**
 * The three possible results of replaying queued offline actions.
 */
enum class OfflineReplayOutcome {
    IDLE,
    COMPLETED,
    SHOULD_RETRY
}

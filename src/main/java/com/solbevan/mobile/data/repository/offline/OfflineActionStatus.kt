/*
 * States a queued offline action moves through, persisted by name.
 */
package com.solbevan.mobile.data.repository.offline

enum class OfflineActionStatus {
    PENDING,
    SYNCED,
    BUSINESS_ERROR
}

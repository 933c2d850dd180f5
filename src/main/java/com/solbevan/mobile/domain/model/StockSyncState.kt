/*
 * Six sync states; IDLE is the default that StockSyncStatus uses.
 */
package com.solbevan.mobile.domain.model

enum class StockSyncState {
    IDLE,
    SYNCING,
    UP_TO_DATE,
    OFFLINE_LOCAL,
    SERVER_ACCEPTED_BINSA_PENDING,
    ERROR
}

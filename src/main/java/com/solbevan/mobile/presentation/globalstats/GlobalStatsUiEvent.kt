/*
 * Events for the global stats screen; session expiry is the only one defined.
 */
package com.solbevan.mobile.presentation.globalstats

sealed class GlobalStatsUiEvent {
    data object SessionExpired : GlobalStatsUiEvent()
}

/*
 * Collects the view model's uiState flow and renders every value through
 * LeaveRequestsStateCollector.
 */
package com.solbevan.mobile

internal class LeaveRequestsStateObserver(
    private val activity: LeaveRequestsActivity
) {
    suspend fun observe() {
        activity.viewModel.uiState.collect(LeaveRequestsStateCollector(activity))
    }
}

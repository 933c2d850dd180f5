/*
 * Collects the view model's event flow and hands each event to LeaveRequestsEventCollector.
 */
package com.solbevan.mobile

internal class LeaveRequestsEventsObserver(
    private val activity: LeaveRequestsActivity
) {
    suspend fun observe() {
        activity.viewModel.events.collect(LeaveRequestsEventCollector(activity))
    }
}

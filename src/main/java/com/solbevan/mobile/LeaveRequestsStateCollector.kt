/*
 * Passes every UI state it receives straight to the activity's render method, with no filtering.
 */
package com.solbevan.mobile

import com.solbevan.mobile.presentation.leave.LeaveRequestsUiState
import kotlinx.coroutines.flow.FlowCollector

internal class LeaveRequestsStateCollector(
    private val activity: LeaveRequestsActivity
) : FlowCollector<LeaveRequestsUiState> {
    override suspend fun emit(value: LeaveRequestsUiState) {
        activity.render(value)
    }
}

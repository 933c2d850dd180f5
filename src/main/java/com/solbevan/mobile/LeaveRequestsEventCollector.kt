/*
 * Turns one-off leave-request events into toasts, leaving the screen, or a broadcast. Each event
 * type has its own branch in the when, and each branch acts on the activity passed in.
 */
package com.solbevan.mobile

import android.content.Intent
import android.widget.Toast
import com.solbevan.mobile.presentation.leave.LeaveRequestsUiEvent
import kotlinx.coroutines.flow.FlowCollector

internal class LeaveRequestsEventCollector(
    private val activity: LeaveRequestsActivity
) : FlowCollector<LeaveRequestsUiEvent> {
    override suspend fun emit(event: LeaveRequestsUiEvent) {
        when (event) {
            LeaveRequestsUiEvent.SessionExpired -> {
                Toast.makeText(
                    activity,
                    activity.getString(R.string.session_expired),
                    Toast.LENGTH_LONG,
                ).show()
                // The toast is shown first, then the activity's own login redirect runs.
                activity.redirectToLogin()
            }

            LeaveRequestsUiEvent.AccessDenied -> {
                Toast.makeText(
                    activity,
                    activity.getString(R.string.section_forbidden),
                    Toast.LENGTH_LONG,
                ).show()
                // Closes only this screen, with no redirect to login, unlike the expired-session
                // branch.
                activity.finish()
            }

            LeaveRequestsUiEvent.PlanningRefreshRequested -> {
                // Sends an intent that carries only this action string, with no extras or target
                // component.
                activity.sendBroadcast(Intent("com.solbevan.mobile.ACTION_PLANNING_REFRESH_REQUESTED"))
            }

            is LeaveRequestsUiEvent.FlashMessage -> activity.showFlash(event.message, event.type)
        }
    }
}

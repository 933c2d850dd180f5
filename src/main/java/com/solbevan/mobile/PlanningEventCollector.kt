/*
 * Turns one-off planning UI events into Android actions on the owning PlanningActivity: a toast, a
 * logout with a switch to the login screen, or an export download. It is passed to the events
 * flow's collect, so emit runs once for each event, in the collecting coroutine.
 */
package com.solbevan.mobile

import android.content.Intent
import android.widget.Toast
import com.solbevan.mobile.presentation.planning.PlanningUiEvent
import kotlinx.coroutines.flow.FlowCollector

class PlanningEventCollector(
    private val activity: PlanningActivity
) : FlowCollector<PlanningUiEvent> {
    override suspend fun emit(value: PlanningUiEvent) {
        when (value) {
            PlanningUiEvent.SessionExpired -> {
                Toast.makeText(activity, activity.getString(R.string.session_expired), Toast.LENGTH_LONG).show()
                // Logout runs before LoginActivity starts, and finish() closes this screen so it
                // is not left behind the login screen.
                activity.authRepository.logout()
                activity.startActivity(Intent(activity, LoginActivity::class.java))
                activity.finish()
            }

            is PlanningUiEvent.ToastMessage -> {
                Toast.makeText(activity, value.message, Toast.LENGTH_SHORT).show()
            }

            is PlanningUiEvent.OpenExportDownload -> {
                activity.downloadPlanningExport(value.url, value.fileName)
            }
        }
    }
}

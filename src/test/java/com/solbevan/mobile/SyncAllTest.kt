/*
 * Drives the home screen's sync-all button and checks the progress display, the single unique sync
 * work, the calls the backend recorded, and that planning and statistics still open once the
 * backend is stopped. A second test checks what the application sets up at start: a notification
 * channel and three named works waiting in the ENQUEUED state.
 */
package com.solbevan.mobile

import android.app.NotificationManager
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.work.WorkInfo
import com.solbevan.mobile.data.repository.AppSyncScheduler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

/** "Tout synchroniser" from the home screen, and what the application schedules at start. */
@RunWith(RobolectricTestRunner::class)
class SyncAllTest {
    /**
     * JUnit builds a new test class instance for each test, so each test gets its own rule and
     * backend, whose seed and served log it reads directly.
     */
    @get:Rule val rule = BackendRule()

    /**
     * Returns a TextView's text as a plain String for assertEquals or startsWith; it throws if the
     * id does not resolve to a TextView in this activity.
     */
    private fun android.app.Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun syncAllFromHomeThenTheModulesShowTheSyncedDataOffline() {
        val home = signIn("admin", "admin-pass")
        // The last-sync line starts hidden, so its appearance later marks the end of the run.
        assertFalse(home.findViewById<View>(R.id.homeSyncText).isShown)

        home.findViewById<View>(R.id.syncAllButton).performClick()
        // The work waits for the network; the home screen shows it under way meanwhile.
        waitUntil { home.findViewById<View>(R.id.syncAllProgressContainer).isShown }
        assertEquals("Préparation de la synchronisation…", home.text(R.id.syncAllProgressText))
        // The button stays disabled for as long as the work runs.
        assertFalse(home.findViewById<View>(R.id.syncAllButton).isEnabled)
        // Lets the waiting work run; the next wait gets a larger bound because the whole sync
        // happens inside it.
        networkBack()
        waitUntil(120_000) { home.findViewById<View>(R.id.homeSyncText).isShown }

        // Exactly one work exists under the unique name, and it succeeded.
        assertEquals(listOf(WorkInfo.State.SUCCEEDED), workStates(AppSyncScheduler.UNIQUE_WORK_NAME))
        assertFalse(home.findViewById<View>(R.id.syncAllProgressContainer).isShown)
        assertTrue(home.findViewById<View>(R.id.syncAllButton).isEnabled)
        assertTrue(home.text(R.id.homeSyncText).startsWith("Dernière synchronisation : "))
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Synchronisation terminée : "))
        // The device took the stand-in's sync slot and gave it back.
        val served = synchronized(rule.backend.served) { rule.backend.served.map { it.getString("action") to it.getInt("httpCode") } }
        // Action and HTTP code are compared as a pair, so a call served with any other code does
        // not count; the action doubles as the failure message.
        for (action in listOf("POST /api/app-sync/queue/acquire", "GET /api/app-sync/manifest", "POST /api/app-sync/queue/release")) {
            assertTrue(action, action to 200 in served)
        }

        // With the backend stopped, the next screens can only show what the sync stored.
        rule.backend.stop()
        home.findViewById<View>(R.id.openPlanningButton).performClick()
        launchNext(PlanningActivity::class.java)
        waitUntil { ShadowToast.showedToast("Mode hors reseau: affichage du planning depuis le cache local.") }

        // Statistics first shows a chooser dialog, and its first entry is picked.
        home.findViewById<View>(R.id.openStatisticsButton).performClick()
        (latestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        val statistics = launchNext(StatisticsActivity::class.java)
        // Three databases listed without a backend shows the synced data reached this screen.
        waitUntil { statistics.findViewById<RecyclerView>(R.id.databasesRecycler).adapter!!.itemCount == 3 }
        assertTrue(statistics.text(R.id.exportBinsaStatusText).startsWith("Mode hors reseau"))
    }

    @Test
    fun theAppStartPreparesTheChannelAndSchedulesTheReplaysAndTheInterventionCheck() {
        val app = RuntimeEnvironment.getApplication()
        // Robolectric creates the application before the test, so what it set up at start can be
        // checked without opening any screen.
        assertTrue(app is MaintenanceApp)
        assertTrue(app.getSystemService(NotificationManager::class.java).getNotificationChannel("technician_interventions") != null)
        for (name in listOf("stock_pending_actions_replay", "generic_offline_actions_replay", "technician_intervention_background_check")) {
            // Each name must hold exactly one work, in ENQUEUED, and the name serves as the
            // failure message.
            assertEquals(name, listOf(WorkInfo.State.ENQUEUED), workStates(name))
        }
    }
}

/*
 * Checks that work done while the backend is unreachable is queued on the device and sent later by
 * WorkManager replay jobs. whileBackendDown stops the backend, runs the repository calls under
 * runBlocking and restarts it on the same port; every call inside must report queuedLocally. After
 * networkBack, the tests wait for the named unique work to finish. They then check both the
 * backend, through the API services, and the local queues, OfflineActionStore and the stock DAO.
 * An action the backend refused stays in its queue marked BUSINESS_ERROR rather than pending.
 */
package com.solbevan.mobile

import android.Manifest
import android.app.NotificationManager
import androidx.work.WorkInfo
import com.solbevan.mobile.data.local.stock.StockDatabase
import com.solbevan.mobile.data.remote.RemoteApiService
import com.solbevan.mobile.data.remote.StockApiService
import com.solbevan.mobile.data.repository.InstallationRepository
import com.solbevan.mobile.data.repository.LeaveRequestRepository
import com.solbevan.mobile.data.repository.StockRepository
import com.solbevan.mobile.data.repository.TechnicianInterventionBackgroundScheduler
import com.solbevan.mobile.data.repository.TechnicianInterventionRepository
import com.solbevan.mobile.data.repository.offline.OfflineActionStatus
import com.solbevan.mobile.data.repository.offline.OfflineActionStore
import com.solbevan.mobile.domain.model.StockMovementDraft
import com.solbevan.mobile.domain.model.StockMovementType
import com.solbevan.mobile.domain.model.StockOverviewData
import com.solbevan.mobile.domain.model.TechnicianInterventionReportSubmitPayload
import com.solbevan.mobile.presentation.shared.SessionManager
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.URI

/** Work queued while the backend can't be reached, sent by the replay workers once it answers. */
@RunWith(RobolectricTestRunner::class)
class OfflineReplayTest {
    @get:Rule val rule = BackendRule()

    private val context get() = RuntimeEnvironment.getApplication()

    /** Stops the stand-in, runs [block], then brings it back on the same address. */
    private fun whileBackendDown(block: suspend () -> Unit) {
        // The port is read before the stop so the restart reuses the same address.
        val port = URI(rule.backend.url).port
        rule.backend.stop()
        runBlocking { block() }
        rule.backend.start(port)
    }

    /**
     * isFinished is true for SUCCEEDED, FAILED and CANCELLED, so this waits for completion, not
     * success. An empty list keeps waiting, since the work may not be enqueued yet.
     */
    private fun waitForWork(name: String) = waitUntil {
        workStates(name).let { states -> states.isNotEmpty() && states.all { it.isFinished } }
    }

    @Test
    fun queuedLeaveNoteAndReportAreSentWhenTheBackendAnswers() {
        signIn("tech", "tech-pass")
        val session = SessionManager(context)
        val api = RemoteApiService()
        whileBackendDown {
            val leave = LeaveRequestRepository(context, api, session)
            // Start and end are ISO-8601 strings in UTC.
            assertTrue(leave.submitRequest("2027-01-04T08:00:00Z", "2027-01-08T17:00:00Z").queuedLocally)
            // The backend refuses an end before the start once it sees it.
            assertTrue(leave.submitRequest("2027-02-10T08:00:00Z", "2027-02-09T17:00:00Z").queuedLocally)
            assertTrue(InstallationRepository(context, api, session).savePersonalNote(101, "Clé chez le gardien").queuedLocally)
            val report = TechnicianInterventionReportSubmitPayload(resolutionText = "Contacteur remplacé", signerName = "M. Leroy")
            assertTrue(TechnicianInterventionRepository(context, api, session).submitReport(801, report).queuedLocally)
        }
        val userId = session.getCurrentUser()!!.id
        // Four actions are queued under the current user's id: two leaves, one note and one
        // report.
        assertEquals(4, runBlocking { OfflineActionStore(context).getPending(userId) }.size)

        networkBack()
        waitForWork("generic_offline_actions_replay")

        // One SUCCEEDED state: the job ends well even though one of its actions was refused.
        assertEquals(listOf(WorkInfo.State.SUCCEEDED), workStates("generic_offline_actions_replay"))
        val token = session.getAuthToken()
        // The replayed leave is matched on the backend by its start in epoch milliseconds.
        assertTrue(api.getLeaveRequestModule(token).requests.any { it.startAt == 1799049600000L })
        assertEquals("Clé chez le gardien", api.getInstallationById(token = token, installationId = 101)!!.personalNote)
        // The submitted report puts intervention 801 in the history list.
        assertTrue(api.getTechnicianInterventions(token, status = "history", limit = 50).any { it.id == 801L })
        val actions = runBlocking { OfflineActionStore(context).getAll(userId) }
        // Nothing is left pending, and single below shows exactly one action is not SYNCED.
        assertTrue(runBlocking { OfflineActionStore(context).getPending(userId) }.isEmpty())
        // The refused request stays in the queue, marked with the backend's reason.
        val refused = actions.single { it.status != OfflineActionStatus.SYNCED.name }
        assertEquals(OfflineActionStatus.BUSINESS_ERROR.name, refused.status)
        // The message is also passed as the assertion's failure text, so a mismatch shows what
        // came back.
        assertTrue(refused.errorMessage, refused.errorMessage.startsWith("Erreur API (400)"))
    }

    @Test
    fun queuedStockMovementsAreReplayedAndARefusedOneStaysMarked() {
        signIn("admin", "admin-pass")
        whileBackendDown {
            val stock = StockRepository(context)
            val overview = StockOverviewData()
            // More than the 3 the store holds: the backend refuses it.
            val exit = StockMovementDraft(type = StockMovementType.EXIT, sourceStoreId = "MAG-LILLE", articleNumber = "ART-1002", quantity = "10")
            val entry = StockMovementDraft(type = StockMovementType.ENTRY, sourceStoreId = "MAG-LILLE", articleNumber = "ART-1001", quantity = "5")
            assertTrue(stock.submitMovement(exit, overview).queuedLocally)
            // Both movements are queued in order; the refused exit must not stop the entry behind
            // it.
            assertTrue(stock.submitMovement(entry, overview).queuedLocally)
        }

        networkBack()
        waitForWork("stock_pending_actions_replay")

        // Reads the store's items back from the backend.
        val items = JSONObject(StockApiService(SessionManager(context)).getStoreItems("MAG-LILLE", refresh = true)).toString()
        // Only the entry was applied: ART-1001 reads 29 after the +5, so it held 24 before. [^}]*
        // keeps the match inside one item's object.
        assertTrue(items, Regex("\"articleNumber\":\"ART-1001\"[^}]*\"quantity\":29").containsMatchIn(items))
        val dao = StockDatabase.getInstance(context).stockDao()
        // The stock queue is separate from OfflineActionStore and uses its own status strings; no
        // PENDING row remains.
        assertTrue(runBlocking { dao.getPendingActions("PENDING") }.isEmpty())
        // The one refused row is the exit, identified by the article in its stored JSON payload.
        assertEquals("ART-1002", JSONObject(runBlocking { dao.getPendingActions("BUSINESS_ERROR") }.single().payload).getString("articleNumber"))
    }

    @Test
    fun interventionCheckNotifiesNewPendingInterventionsOnce() {
        signIn("tech", "tech-pass")
        // POST_NOTIFICATIONS is granted so the check is allowed to post.
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))

        TechnicianInterventionBackgroundScheduler.schedule(context)
        networkBack()
        waitForWork("technician_intervention_immediate_check")
        // The two pending interventions give one notification, not one each.
        assertEquals(1, notifications.allNotifications.size)
        assertEquals("2 interventions en attente.", shadowOf(notifications.allNotifications.single()).contentText)

        // Clearing what was posted means any notification seen next comes from the second check.
        context.getSystemService(NotificationManager::class.java).cancelAll()
        // The next check finds the same two interventions still pending.
        TechnicianInterventionBackgroundScheduler.schedule(context)
        waitForWork("technician_intervention_immediate_check")
        // Interventions that were already notified are not notified again.
        assertTrue(notifications.allNotifications.isEmpty())
    }
}

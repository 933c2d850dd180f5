/*
 * Exercises the maintenance mailing screen through its UI for three roles and checks the runs it
 * records on the backend through RemoteApiService. openFromHome signs in, taps the home tile and
 * waits for contentContainer to become visible; the tests take that as the end of the first load.
 * admin gets the full override table, the configuration card and the sync button. chef gets a
 * narrower table of two technicians without those extras, and tech gets no tile at all.
 */
package com.solbevan.mobile

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solbevan.mobile.data.remote.RemoteApiService
import com.solbevan.mobile.presentation.shared.SessionManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The maintenance mailing admin module, from the home tile, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class MaintenanceMailingTest {
    @get:Rule val rule = BackendRule()

    private val api get() = RemoteApiService()
    private val token get() = SessionManager(RuntimeEnvironment.getApplication()).getAuthToken()

    private fun openFromHome(username: String): MaintenanceActivity {
        val home = signIn(username, "$username-pass")
        home.findViewById<View>(R.id.openMaintenanceButton).performClick()
        val screen = launchNext(MaintenanceActivity::class.java)
        waitUntil { screen.findViewById<View>(R.id.contentContainer).visibility == View.VISIBLE }
        return screen
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun aRunNowWithAnOverrideAndABinsaSyncAppearInTheRuns() {
        val screen = openFromHome("admin")
        assertEquals("Destinataires: planning@solbevan.example", screen.findViewById<View>(R.id.contentContainer).text(R.id.configEmailToText))
        val table = screen.findViewById<RecyclerView>(R.id.manualRecycler)
        // Three rows for admin against two for chef below: the table lists only the technicians
        // the user may override.
        waitUntil { table.adapter!!.itemCount == 3 }
        // Rows start inactive: the first technician (Bruno Petit) is switched on, with the PDF.
        table.itemAt(0).findViewById<View>(R.id.activeSwitch).performClick()
        // The PDF switch only matters once the row is active, hence the order of the two clicks.
        table.itemAt(0).findViewById<View>(R.id.pdfSwitch).performClick()
        screen.findViewById<View>(R.id.runNowButton).performClick()

        // The summary counts active rows against all rows, here one out of three.
        waitUntil { api.getMaintenanceRuns(token, 40).any { it.summary.startsWith("Envoi manuel : 1 technicien(s) actif(s) sur 3") } }
        // first is the newest run, the same order the runs list uses with the sync on top.
        val manual = api.getMaintenanceRuns(token, 40).first()
        // The log names the active technician, the file kind chosen and the sort used.
        assertEquals("Bruno Petit : PDF → pas de mail (tri : Localité)", manual.log)

        val sync = screen.findViewById<View>(R.id.syncBinsaButton)
        waitUntil { sync.isEnabled }
        sync.performClick()
        // The sync summary reports three technicians, the same count as the admin table.
        waitUntil { api.getMaintenanceRuns(token, 40).first().summary == "Synchronisation BINSA : 3 technicien(s)." }
        val runs = screen.findViewById<RecyclerView>(R.id.runsRecycler)
        // Three runs in the list: at least one earlier run plus the two just made, with the sync
        // newest.
        waitUntil { runs.adapter!!.itemCount == 3 && runs.itemAt(0).text(R.id.runSummaryText).startsWith("Synchronisation BINSA") }
        // The second row is the manual run; tapping it loads that run's log into the detail text.
        runs.itemAt(1).performClick()
        waitUntil { screen.findViewById<View>(R.id.contentContainer).text(R.id.selectedRunLogText) == manual.log }
    }

    @Test
    fun overridesAreLimitedToTheAllowedTechniciansAndColumns() {
        val screen = openFromHome("chef")
        val table = screen.findViewById<RecyclerView>(R.id.manualRecycler)
        waitUntil { table.adapter!!.itemCount == 2 }
        val content = screen.findViewById<View>(R.id.contentContainer)
        // The header lists only the columns chef may change, and each row hides its Excel switch
        // to match.
        assertEquals("Colonnes : Technicien | Actif | PDF", content.text(R.id.manualHeaderText))
        assertEquals(View.GONE, table.itemAt(0).findViewById<View>(R.id.rowExcel).visibility)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.configCard).visibility)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.syncBinsaButton).visibility)

        // Only the second row is switched on, so the run's log must begin with that technician's
        // name.
        table.itemAt(1).findViewById<View>(R.id.activeSwitch).performClick()
        screen.findViewById<View>(R.id.runNowButton).performClick()
        // The summary ends with the total of chef's two rows, not admin's three.
        waitUntil { api.getMaintenanceRuns(token, 40).any { it.summary.endsWith("actif(s) sur 2.") } }
        assertTrue(api.getMaintenanceRuns(token, 40).first().log.startsWith(table.itemAt(1).text(R.id.manualTechnicianName)))
    }

    @Test
    fun aUserWithoutTheRightHasNoTile() {
        val home = signIn("tech", "tech-pass")
        // tech lacks the right, so the tile is gone from home.
        assertEquals(View.GONE, home.findViewById<View>(R.id.openMaintenanceButton).visibility)
    }
}

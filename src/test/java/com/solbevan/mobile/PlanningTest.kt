/*
 * Drives the team planning screen through its UI and checks both what it draws and what the
 * backend allows. openPlanning taps the home tile and waits for the controls card. showWeekOf
 * confirms a date in the picker, then switches to weekly mode and idles the looper so the view
 * redraws. rows maps each resource label to its timeline's contentDescription, which names the
 * events drawn; counter builds the filter counter text of shown rows and events over total rows
 * and events. The tests cover week, day and year views, a swipe, saved filters, the offline cache,
 * admin exports and their download, a reload after a leave is filed, and refused access.
 */
package com.solbevan.mobile

import android.app.DatePickerDialog
import android.app.DownloadManager
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solbevan.mobile.data.repository.ApiHttpException
import com.solbevan.mobile.data.remote.RemoteApiService
import com.solbevan.mobile.presentation.shared.SessionManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** The team planning, from the home tile, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class PlanningTest {
    @get:Rule val rule = BackendRule()

    private val api get() = RemoteApiService()
    private val token get() = SessionManager(RuntimeEnvironment.getApplication()).getAuthToken()

    /** The seeded planning's busiest week: Monday 8 February 2027. */
    private val seededWeek = LocalDate.of(2027, 2, 10)

    private fun MainActivity.openPlanning(): PlanningActivity {
        findViewById<View>(R.id.openPlanningButton).performClick()
        val screen = launchNext(PlanningActivity::class.java)
        waitUntil { screen.findViewById<View>(R.id.controlsCard).isShown }
        return screen
    }

    /** Picks [date] in the date dialog, then the weekly mode. */
    private fun PlanningActivity.showWeekOf(date: LocalDate) {
        findViewById<View>(R.id.pickDateButton).performClick()
        val picker = latestDialog() as DatePickerDialog
        // DatePickerDialog months are zero-based, hence monthValue - 1.
        picker.updateDate(date.year, date.monthValue - 1, date.dayOfMonth)
        picker.onClick(picker, DialogInterface.BUTTON_POSITIVE)
        // Weekly mode is set after the date has been confirmed.
        findViewById<View>(R.id.modeWeeklyButton).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun PlanningActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Each shown resource row: its label and what its timeline draws. */
    private fun PlanningActivity.rows(): Map<String, String> {
        val list = findViewById<RecyclerView>(R.id.planningRowsRecycler)
        // associate keeps only the last row for a repeated label, so labels are expected to be
        // unique.
        return (0 until list.adapter!!.itemCount).associate { index ->
            val row = list.itemAt(index)
            row.findViewById<TextView>(R.id.resourceLabel).text.toString() to
                row.findViewById<View>(R.id.timelineView).contentDescription.toString()
        }
    }

    /**
     * counter(3, 4, 3, 4) reads "3 ressource(s), 4 événement(s) affichés sur 3 / 4", meaning
     * nothing is filtered out.
     */
    private fun counter(rows: Int, events: Int, totalRows: Int, totalEvents: Int) =
        "$rows ressource(s), $events événement(s) affichés sur $totalRows / $totalEvents"

    private fun PlanningActivity.uncheck(container: Int, label: String) {
        val boxes = findViewById<LinearLayout>(container)
        (0 until boxes.childCount).map { boxes.getChildAt(it) as CheckBox }.single { it.text == label }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun theWeeklyViewShowsTheSeededEventsAndMovesByWeek() {
        val screen = signIn("chef", "chef-pass").openPlanning()
        screen.showWeekOf(seededWeek)

        assertEquals("Sem 08/02-14/02", screen.text(R.id.resourceHeaderText))
        // All three resources and four events are shown, none filtered.
        waitUntil { screen.text(R.id.planningFilterCounterText) == counter(3, 4, 3, 4) }
        val week = screen.rows()
        // A row with two events lists them comma-separated in its description.
        assertEquals("Panne — Résidence Les Tilleuls, Contrôle — Tour Horizon", week["Bruno Petit"])
        assertEquals("Visites d'entretien secteur Nord", week["Chloé Durand"])
        assertEquals("Formation sécurité", week["Alain Martin"])

        // In weekly mode this button moves one week forward, as the header then shows.
        screen.findViewById<View>(R.id.nextMonthButton).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Sem 15/02-21/02", screen.text(R.id.resourceHeaderText))
        val next = screen.rows()
        // Bruno Petit's pending leave request is an unavailability of his row.
        assertEquals("Congé", next["Bruno Petit"])
        assertEquals("Dépannage — Tour Horizon", next["Chloé Durand"])
        assertEquals("Révision moteur", next["Alain Martin"])

        // A swipe to the right on the calendar goes back a week, once the week has loaded.
        waitUntil { screen.findViewById<View>(R.id.nextMonthButton).isEnabled }
        val card = screen.findViewById<View>(R.id.calendarCard)
        // The card is scrolled into view so the touch lands on it.
        screen.findViewById<ScrollView>(R.id.planningScrollView).scrollTo(0, card.top)
        // A frame lays the screen out where the finger lands.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(32))
        // Screen coordinates from getLocationOnScreen; the touch starts 10 px right and 20 px down
        // inside the card.
        val location = IntArray(2).also(card::getLocationOnScreen)
        val x = location[0] + 10f
        val y = location[1] + 20f
        val downAt = SystemClock.uptimeMillis()
        screen.dispatchTouchEvent(MotionEvent.obtain(downAt, downAt, MotionEvent.ACTION_DOWN, x, y, 0))
        // The finger moves 200 px right within 100 ms, a right swipe, which steps back one week.
        screen.dispatchTouchEvent(MotionEvent.obtain(downAt, downAt + 100, MotionEvent.ACTION_UP, x + 200f, y, 0))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Sem 08/02-14/02", screen.text(R.id.resourceHeaderText))

        // The day shows start times; the year spans the generated period.
        screen.findViewById<View>(R.id.modeDailyButton).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The day view prefixes each event with its start time.
        assertEquals("00:00 Visites d'entretien secteur Nord", screen.rows()["Chloé Durand"])
        assertEquals("13:00 Contrôle — Tour Horizon", screen.rows()["Bruno Petit"])
        screen.findViewById<View>(R.id.modeAnnualButton).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The year holds nine events in all, against four in the seeded week.
        assertEquals(counter(3, 9, 3, 9), screen.text(R.id.planningFilterCounterText))
        screen.findViewById<View>(R.id.todayButton).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Today is computed in the Europe/Zurich zone, so the screen's focus date must be in that
        // zone too.
        assertEquals(LocalDate.now(ZoneId.of("Europe/Zurich")).format(DateTimeFormatter.ofPattern("dd/MM/yyyy")), screen.text(R.id.focusDateValueText))
    }

    @Test
    fun theChosenFiltersComeBackOnTheNextOpen() {
        val home = signIn("chef", "chef-pass")
        val screen = home.openPlanning()
        screen.showWeekOf(seededWeek)
        screen.findViewById<View>(R.id.toggleFiltersButton).performClick()
        screen.uncheck(R.id.resourceFilterContainer, "Bruno Petit")
        screen.uncheck(R.id.eventTypeFilterContainer, "Affectations")
        // Unchecking one resource and the Affectations type leaves two of three rows and one of
        // four events.
        assertEquals(counter(2, 1, 3, 4), screen.text(R.id.planningFilterCounterText))
        // The screen is closed before reopening, so the filters must survive a new activity.
        screen.findViewById<View>(R.id.backButton).performClick()

        val again = home.openPlanning()
        again.showWeekOf(seededWeek)
        assertEquals(counter(2, 1, 3, 4), again.text(R.id.planningFilterCounterText))
        // Only the two resources left checked are shown.
        assertEquals(setOf("Chloé Durand", "Alain Martin"), again.rows().keys)
        assertEquals("Formation sécurité", again.rows()["Alain Martin"])
    }

    @Test
    fun theLastViewIsShownFromTheCacheWhenTheBackendIsOut() {
        val home = signIn("chef", "chef-pass")
        // The first open fills the cache; the screen is closed before the backend stops.
        home.openPlanning().findViewById<View>(R.id.backButton).performClick()
        rule.backend.stop()

        val screen = home.openPlanning()
        // The toast shows that the cached path was taken.
        waitUntil { ShadowToast.showedToast("Mode hors reseau: affichage du planning depuis le cache local.") }
        screen.showWeekOf(seededWeek)
        // The cached view holds the same counts as the online one for that week.
        assertEquals(counter(3, 4, 3, 4), screen.text(R.id.planningFilterCounterText))
        assertEquals("Formation sécurité", screen.rows()["Alain Martin"])
    }

    @Test
    fun anAdminTriggersAnExportAndDownloadsIt() {
        val screen = signIn("admin", "admin-pass").openPlanning()
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.adminPlanningCard).visibility)
        val exports = screen.findViewById<RecyclerView>(R.id.planningExportsRecycler)
        // One export already exists before the manual one.
        waitUntil { exports.adapter!!.itemCount == 1 }

        screen.findViewById<View>(R.id.manualExportButton).performClick()
        waitUntil { exports.adapter!!.itemCount == 2 }
        // first is the newest export, matching the top row of the list.
        val created = api.getPlanningExports(token, 100).first()
        assertTrue(created.fileName.startsWith("planning_export_"))
        val row = exports.itemAt(0)
        assertEquals(created.fileName, row.findViewById<TextView>(R.id.fileNameText).text.toString())
        row.findViewById<View>(R.id.downloadButton).performClick()

        val downloads = shadowOf(screen.getSystemService(DownloadManager::class.java))
        waitUntil { downloads.requestCount == 1 }
        // Request ids 0 and 1 are both tried, so the single queued request is found whichever id
        // it got.
        val request = shadowOf((0L..1L).firstNotNullOf { downloads.getRequest(it) })
        // The download goes straight to the backend's export path, with the bearer token attached.
        assertEquals("${rule.backend.url}/api/planning/exports/${created.fileName}", request.uri.toString())
        assertTrue(request.requestHeaders.any { it.first == "Authorization" && it.second == "Bearer $token" })
    }

    @Test
    fun aLeaveChangeMakesAnOpenPlanningReload() {
        val home = signIn("admin", "admin-pass")
        val planning = home.openPlanning()
        planning.showWeekOf(seededWeek)
        waitUntil { planning.text(R.id.planningFilterCounterText) == counter(3, 4, 3, 4) }

        // The leave screen opens beside the planning, which stays on screen.
        home.findViewById<View>(R.id.openLeaveRequestsButton).performClick()
        val leave = launchNext(LeaveRequestsActivity::class.java)
        waitUntil { leave.findViewById<View>(R.id.refreshButton).isEnabled }
        leave.pick(R.id.leaveStartInput, LocalDateTime.of(2027, 2, 9, 8, 0))
        leave.pick(R.id.leaveEndInput, LocalDateTime.of(2027, 2, 9, 17, 0))
        leave.findViewById<View>(R.id.submitLeaveRequestButton).performClick()

        // Filing the leave adds the admin's own row and its unavailability, so rows and events
        // both grow by one.
        waitUntil { planning.text(R.id.planningFilterCounterText) == counter(4, 5, 4, 5) }
        assertEquals("Congé", planning.rows()["Alice Martin"])
        // On the backend, the admin's row key is their username and the event is an
        // unavailability.
        assertTrue(api.getPlanningView(token, 5000).events.any { it.rowKey == "admin" && it.isUnavailability })
    }

    @Test
    fun withoutTheRightsThereIsNoTileAndNoExport() {
        val technician = signIn("tech", "tech-pass")
        assertEquals(View.GONE, technician.findViewById<View>(R.id.openPlanningButton).visibility)
        // The backend refuses tech's token with 403, besides the hidden tile.
        assertEquals(403, assertThrows(ApiHttpException::class.java) { api.getPlanningView(token, 10) }.statusCode)

        technician.findViewById<View>(R.id.logoutButton).performClick()
        launchNext(LoginActivity::class.java)
        val screen = signIn("chef", "chef-pass").openPlanning()
        assertEquals(View.GONE, screen.findViewById<View>(R.id.adminPlanningCard).visibility)
        // chef may open the planning but not trigger an export, which the backend refuses with
        // 403.
        val refused = assertThrows(ApiHttpException::class.java) { api.triggerPlanningExport(token) }
        assertEquals(403, refused.statusCode)
        // The export button is disabled for chef as well.
        assertFalse(screen.findViewById<View>(R.id.manualExportButton).isEnabled)
    }

    /** Picks [at] in the date then the time dialog that [field] opens. */
    private fun LeaveRequestsActivity.pick(field: Int, at: LocalDateTime) {
        findViewById<View>(field).performClick()
        val date = latestDialog() as DatePickerDialog
        // Months are zero-based here too, hence monthValue - 1.
        date.updateDate(at.year, at.monthValue - 1, at.dayOfMonth)
        date.onClick(date, DialogInterface.BUTTON_POSITIVE)
        // Confirming the date opens the time dialog, which is then the newest one.
        val time = latestDialog() as TimePickerDialog
        time.updateTime(at.hour, at.minute)
        time.onClick(time, DialogInterface.BUTTON_POSITIVE)
        // Idling runs the posted dialog callbacks so the field holds the pick before the submit.
        shadowOf(Looper.getMainLooper()).idle()
    }
}

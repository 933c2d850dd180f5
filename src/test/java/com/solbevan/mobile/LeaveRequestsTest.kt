/*
 * Drives the leave and vehicle request screen through its real UI under Robolectric, against the
 * backend that BackendRule serves. Each outcome is checked twice: on screen, and through direct
 * RemoteApiService calls made with the signed-in session's token. openFromHome signs in, taps the
 * home tile and waits for the refresh button to be enabled before any test touches the form. pick
 * and chooseVehicle fill fields through the real dialogs and dropdown, and idle the main looper so
 * their callbacks have run before the next step.
 */
package com.solbevan.mobile

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import com.solbevan.mobile.data.remote.RemoteApiService
import com.solbevan.mobile.presentation.shared.SessionManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.URI
import java.time.LocalDateTime
import java.time.ZoneId

/** Leave and vehicle requests, from the home tile, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class LeaveRequestsTest {
    /**
     * A JUnit rule, so each test gets its own backend. Tests that stop it read its port first so a
     * later start can reuse the same address.
     */
    @get:Rule val rule = BackendRule()

    /**
     * Getters, not stored values: the token only exists after signIn has stored a session, so both
     * are built again on each use.
     */
    private val api get() = RemoteApiService()
    private val token get() = SessionManager(RuntimeEnvironment.getApplication()).getAuthToken()

    private fun openFromHome(username: String): LeaveRequestsActivity {
        val home = signIn(username, "$username-pass")
        home.findViewById<View>(R.id.openLeaveRequestsButton).performClick()
        val screen = launchNext(LeaveRequestsActivity::class.java)
        // The enabled refresh button is the sign that the first load has finished; touching the
        // form earlier could race with that load.
        waitUntil { screen.findViewById<View>(R.id.refreshButton).isEnabled }
        return screen
    }

    /** Picks [at] in the date then the time dialog that [field] opens. */
    private fun LeaveRequestsActivity.pick(field: Int, at: LocalDateTime) {
        findViewById<View>(field).performClick()
        // The date dialog is fetched as the newest dialog, so the field click must have opened it.
        // DatePickerDialog months are zero-based, hence monthValue - 1: March, 3, becomes 2.
        val date = latestDialog() as DatePickerDialog
        date.updateDate(at.year, at.monthValue - 1, at.dayOfMonth)
        date.onClick(date, DialogInterface.BUTTON_POSITIVE)
        // Confirming the date opens the time dialog, which is then the newest one.
        val time = latestDialog() as TimePickerDialog
        time.updateTime(at.hour, at.minute)
        time.onClick(time, DialogInterface.BUTTON_POSITIVE)
        // Idling runs the callbacks the dialogs posted, so the field holds the pick before the
        // next step reads or submits it.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Switches to the vehicle tab first, since the vehicle input lives in that section.
     */
    private fun LeaveRequestsActivity.chooseVehicle(label: String) {
        findViewById<View>(R.id.vehicleTabButton).performClick()
        val input = findViewById<MaterialAutoCompleteTextView>(R.id.vehicleCodeInput)
        input.performClick()
        // The dropdown's row click, as the list hands it on.
        val position = (0 until input.adapter.count).first { input.adapter.getItem(it).toString().startsWith(label) }
        // Calls the listener directly with null views, since it is handed only a position and id;
        // the id passed is the position.
        input.onItemClickListener.onItemClick(null, null, position, position.toLong())
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Uses the device default zone, the same zone the pickers' local times are read in, so the
     * result can be compared with startAt values from the API.
     */
    private fun epochMs(at: LocalDateTime) = at.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

    @Test
    fun createAndCancelALeaveRequest() {
        val screen = openFromHome("tech")
        val start = LocalDateTime.of(2027, 3, 1, 8, 0)
        screen.pick(R.id.leaveStartInput, start)
        screen.pick(R.id.leaveEndInput, LocalDateTime.of(2027, 3, 5, 17, 0))
        screen.findViewById<View>(R.id.submitLeaveRequestButton).performClick()

        val list = screen.findViewById<RecyclerView>(R.id.requestsRecycler)
        // The server is checked first, then the list: the request must exist on the backend before
        // the screen is expected to show it.
        waitUntil { api.getLeaveRequestModule(token).requests.any { it.startAt == epochMs(start) } }
        // The new request must sit at the top with a pending status, and the list must hold three
        // rows, so two other requests of this user show beside it.
        waitUntil { list.itemAt(0).text(R.id.statusText) == "Statut : En attente" && list.adapter!!.itemCount == 3 }
        list.itemAt(0).findViewById<View>(R.id.cancelButton).performClick()

        waitUntil { list.itemAt(0).text(R.id.statusText) == "Statut : Annulee" }
        // single also proves that the cancel changed the one request and did not add another with
        // the same start.
        assertEquals("CANCELLED", api.getLeaveRequestModule(token).requests.single { it.startAt == epochMs(start) }.status)
    }

    @Test
    fun submitAVehicleRequestAfterItsAvailabilityIsChecked() {
        val screen = openFromHome("tech")
        screen.chooseVehicle("Peugeot Partner")
        screen.pick(R.id.vehicleStartInput, LocalDateTime.of(2027, 3, 2, 8, 0))
        screen.pick(R.id.vehicleEndInput, LocalDateTime.of(2027, 3, 2, 18, 0))

        val submit = screen.findViewById<View>(R.id.submitVehicleRequestButton)
        // Submit stays disabled until the availability check for the chosen vehicle and period has
        // answered; green text marks a free slot.
        waitUntil { submit.isEnabled }
        val availability = screen.findViewById<TextView>(R.id.vehicleAvailabilityText)
        assertEquals(screen.getColor(android.R.color.holo_green_dark), availability.currentTextColor)
        submit.performClick()

        // The backend stores the vehicle under its code, not under the label shown in the
        // dropdown.
        waitUntil { api.getVehicleRequestModule(token).myRequests.any { it.vehicleCode == "PEUGEOT_PARTNER" } }
        val list = screen.findViewById<RecyclerView>(R.id.vehicleRequestsRecycler)
        // The new row is not assumed to be first, so every row is scanned for the vehicle label.
        waitUntil { (0 until list.adapter!!.itemCount).any { list.itemAt(it).text(R.id.vehicleText).contains("Peugeot Partner") } }
    }

    @Test
    fun anAlreadyBookedVehicleCantBeSubmitted() {
        val screen = openFromHome("tech")
        // Renault Kangoo is booked on 12 January 2027 from 07:00 to 16:00 UTC.
        screen.chooseVehicle("Renault Kangoo")
        screen.pick(R.id.vehicleStartInput, LocalDateTime.of(2027, 1, 12, 10, 0))
        screen.pick(R.id.vehicleEndInput, LocalDateTime.of(2027, 1, 12, 12, 0))

        val availability = screen.findViewById<TextView>(R.id.vehicleAvailabilityText)
        // Red text marks a clash. The disabled button and the empty server list together show that
        // nothing was sent.
        waitUntil { availability.currentTextColor == screen.getColor(android.R.color.holo_red_dark) }
        assertFalse(screen.findViewById<View>(R.id.submitVehicleRequestButton).isEnabled)
        assertTrue(api.getVehicleRequestModule(token).myRequests.none { it.vehicleCode == "RENAULT_KANGOO" })
    }

    @Test
    fun aReviewerApprovesAVehicleRequest() {
        // chef reviews requests, so the review list shows on the vehicle tab once it has loaded.
        val screen = openFromHome("chef")
        screen.findViewById<View>(R.id.vehicleTabButton).performClick()
        val review = screen.findViewById<RecyclerView>(R.id.vehicleReviewRecycler)
        waitUntil { review.isShown && review.adapter!!.itemCount > 0 }
        val row = (0 until review.adapter!!.itemCount).map { review.itemAt(it) }.first { it.text(R.id.vehicleText).contains("Remorque") }
        row.findViewById<View>(R.id.approveButton).performClick()

        // The row labelled Remorque must be the request with id 902; single fails if that id is
        // missing or repeated.
        waitUntil { api.getVehicleRequestModule(token).reviewRequests.single { it.requestId == 902L }.status == "APPROVED" }
    }

    @Test
    fun aManagerEditsTheLeaveMailConfiguration() {
        val screen = openFromHome("chef")
        // The configuration card is visible for chef, so its inputs can be edited.
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.configCard).visibility)
        screen.findViewById<TextView>(R.id.leaveConfigToInput).text = "conges@entreprise.example"
        screen.findViewById<View>(R.id.saveLeaveConfigButton).performClick()

        // The saved address is read back from the server, not from the screen.
        waitUntil { api.getLeaveRequestModule(token).config.emailTo == "conges@entreprise.example" }
    }

    @Test
    fun anOfflineSubmitIsQueuedShownAndSentWhenTheBackendAnswers() {
        val screen = openFromHome("tech")
        // The port is read before the stop so the backend can come back on the same address
        // afterwards.
        val port = URI(rule.backend.url).port
        rule.backend.stop()
        val start = LocalDateTime.of(2027, 4, 6, 8, 0)
        screen.pick(R.id.leaveStartInput, start)
        screen.pick(R.id.leaveEndInput, LocalDateTime.of(2027, 4, 6, 12, 0))
        screen.findViewById<View>(R.id.submitLeaveRequestButton).performClick()

        val list = screen.findViewById<RecyclerView>(R.id.requestsRecycler)
        // With the backend down, the submit is kept on the device and shown at the top of the list
        // with a local label in place of a request number.
        waitUntil { list.adapter!!.itemCount == 3 && list.itemAt(0).text(R.id.requestIdText) == "Demande locale (en attente d'envoi)" }

        rule.backend.start(port)
        // networkBack comes after the restart, so the queued request reaches a backend that
        // answers.
        networkBack()
        waitUntil { api.getLeaveRequestModule(token).requests.any { it.startAt == epochMs(start) } }
        // The refresh reloads the list, and its top row should then carry the server's request
        // number.
        screen.findViewById<View>(R.id.refreshButton).performClick()
        waitUntil { list.itemAt(0).text(R.id.requestIdText).startsWith("Demande n°") }
    }

    @Test
    fun usersWithoutTheRightsSeeNoTileAndNoReview() {
        val technician = openFromHome("tech")
        technician.findViewById<View>(R.id.vehicleTabButton).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // A technician sees the vehicle section but not the review title.
        assertEquals(View.VISIBLE, technician.findViewById<View>(R.id.vehicleSectionContainer).visibility)
        assertEquals(View.GONE, technician.findViewById<View>(R.id.vehicleReviewTitleText).visibility)
        technician.finish()

        // A fresh MainActivity supplies the logout button, since the leave screen has just been
        // finished.
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        home.findViewById<View>(R.id.logoutButton).performClick()
        launchNext(LoginActivity::class.java)
        val other = signIn("atelier", "atelier-pass")
        // atelier has no leave tile.
        assertEquals(View.GONE, other.findViewById<View>(R.id.openLeaveRequestsButton).visibility)
    }

    @Test
    fun anExpiredSessionSendsTheUserToLogin() {
        val home = signIn("tech", "tech-pass")
        // The backend no longer knows the session, and nothing is cached yet.
        rule.backend.sessions.clear()
        home.findViewById<View>(R.id.openLeaveRequestsButton).performClick()
        val screen = launchNext(LeaveRequestsActivity::class.java)
        // With the session unknown, the screen finishes itself, and login is the next activity
        // started.
        waitUntil { screen.isFinishing }
        launchNext(LoginActivity::class.java)
    }
}

/*
 * Drives the technician reminders screen against the backend that BackendRule starts, going
 * through the real sign-in, the home tile and the section dialog. Each test then checks two
 * things: the texts the Compose screen shows, and the backend's seed data, which the backend
 * updates as requests arrive. The user each test signs in as decides what the technician menu
 * offers. openReminders must run after signIn, because it clicks the tile on the MainActivity that
 * signIn returns.
 */
package com.solbevan.mobile

import android.view.View
import androidx.appcompat.app.AlertDialog
import com.solbevan.stub.objects
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TechnicianRemindersTest {
    @get:Rule
    val backendRule = BackendRule()

    /**
     * Reads a reminder straight from the backend's seed JSON; first throws if no reminder has that
     * id.
     */
    private fun reminder(id: Long) =
        backendRule.backend.seed.getJSONArray("reminders").objects().first { it.getLong("id") == id }

    private fun openReminders(home: MainActivity): TechnicianReminderActivity {
        home.findViewById<View>(R.id.openTechnicianButton).performClick()
        (latestDialog() as AlertDialog).listView.performItemClick(null, dialogItems().indexOf("Rappels"), 0)
        return launchNext(TechnicianReminderActivity::class.java)
    }

    @Test
    fun markingAReminderDoneMovesItToHistory() {
        val screen = openReminders(signIn("tech", "tech-pass"))
        waitUntil { "Contrôle câbles" in screen.composeTexts() }
        assertFalse("Audit sécurité" in screen.composeTexts())

        // Index 0 clicks the first validate button on screen, and the following checks expect that
        // one to belong to reminder 701, the cable check.
        screen.clickComposeText("Valider", 0)

        waitUntil { "Contrôle câbles" !in screen.composeTexts() }
        // The status is read from the seed, so this proves the backend received the change and did
        // not just see the row leave the screen.
        assertEquals("DONE", reminder(701).getString("status"))


        // The done reminder must reappear under the history tab, so it was moved there and not
        // dropped.
        screen.clickComposeText("Historique")
        waitUntil { "Contrôle câbles" in screen.composeTexts() }
    }

    @Test
    fun unreachableBackendShowsTheCachedList() {
        val home = signIn("tech", "tech-pass")
        val first = openReminders(home)
        waitUntil { "Contrôle câbles" in first.composeTexts() }
        // The list has loaded once before the backend stops, so the second screen can only show it
        // from what the app kept locally.
        backendRule.backend.stop()

        val second = openReminders(home)

        // Allows 30 seconds instead of the default 20, since the failing request must give up
        // before the kept list is shown.
        waitUntil(30_000) { "Contrôle câbles" in second.composeTexts() }
    }

    @Test
    fun menuOffersOnlyTheSectionsTheUserMayOpen() {
        val home = signIn("chef", "chef-pass")
        assertTrue(home.findViewById<View>(R.id.openTechnicianButton).isShown)

        home.findViewById<View>(R.id.openTechnicianButton).performClick()

        assertFalse("Rappels" in dialogItems())
    }

    @Test
    fun userWithoutTechnicianMenuSeesNoTile() {
        val home = signIn("admin", "admin-pass")

        assertFalse(home.findViewById<View>(R.id.openTechnicianButton).isShown)
    }

    @Test
    fun rejectedSessionSendsRemindersBackToLogin() {
        val home = signIn("tech", "tech-pass")
        // Emptying the session map makes the backend reject the token the app received at sign-in.
        backendRule.backend.sessions.clear()

        val screen = openReminders(home)

        waitUntil { screen.isFinishing }
        // launchNext fails unless the login screen is the next activity started.
        launchNext(LoginActivity::class.java)
    }
}

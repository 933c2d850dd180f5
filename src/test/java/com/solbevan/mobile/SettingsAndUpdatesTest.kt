/*
 * Drives the settings screen, the update check and the upcoming-updates sheet through the real
 * activities, against the backend that BackendRule provides and seeds for each test. Most tests
 * sign in with a seeded account, reach a screen through a home button and then poll the views with
 * waitUntil, since loading runs asynchronously. Some tests change backendRule.backend.seed before
 * a screen loads, or read it afterwards to see what the app wrote. Version comparison and the
 * once-only notification are also exercised directly on AppUpdateService and
 * UpdateAvailabilityNotifier, with no screen involved.
 */
package com.solbevan.mobile

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.solbevan.mobile.data.remote.AppUpdateService
import com.solbevan.mobile.presentation.shared.AppSettingsManager
import com.solbevan.mobile.presentation.shared.UpdateAvailabilityNotifier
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

@RunWith(RobolectricTestRunner::class)
class SettingsAndUpdatesTest {
    @get:Rule
    val backendRule = BackendRule()

    /**
     * A getter, so each use reads the Robolectric application of the test that is running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    private fun openSettings(username: String, password: String): SettingsActivity {
        val home = signIn(username, password)
        home.findViewById<View>(R.id.openSettingsButton).performClick()
        val settings = launchNext(SettingsActivity::class.java)
        // The account id is filled only once the account has loaded, so an empty value means the
        // screen is not yet ready to be read.
        waitUntil { settings.findViewById<TextView>(R.id.accountIdValue).text.isNotEmpty() }
        return settings
    }

    @Test
    fun settingsShowsAccountUrlAndVersion() {
        val settings = openSettings("admin", "admin-pass")

        assertEquals("Alice Martin", settings.findViewById<TextView>(R.id.accountNameValue).text.toString())
        assertEquals("1", settings.findViewById<TextView>(R.id.accountIdValue).text.toString())
        assertEquals("https://app-server.example/api", settings.findViewById<TextView>(R.id.apiBaseUrlValue).text.toString())
        assertTrue(settings.findViewById<TextView>(R.id.appVersionValue).text.contains("13/05/2026/1"))
        assertTrue(settings.findViewById<View>(R.id.managePendingRequestsButton).isShown)
    }

    @Test
    fun autoRefreshChoiceIsKept() {
        val settings = openSettings("tech", "tech-pass")
        assertEquals(settings.getString(R.string.role_technician), settings.findViewById<TextView>(R.id.accountRoleValue).text.toString())
        val switch = settings.findViewById<CompoundButton>(R.id.autoRefreshSwitch)
        // The switch starts checked for this account, so a single click turns auto refresh off.
        assertTrue(switch.isChecked)

        switch.performClick()

        // The choice is read back through a fresh AppSettingsManager and then from a newly built
        // SettingsActivity, which shows that it outlives the screen that made it.
        assertFalse(AppSettingsManager(app).isAutoRefreshEnabled)
        val reopened = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        assertFalse(reopened.findViewById<CompoundButton>(R.id.autoRefreshSwitch).isChecked)
    }

    @Test
    fun newerServerVersionShowsBannerAndOffersTheApk() {
        val home = signIn("tech", "tech-pass")
        // The banner appears only after the home screen has compared its own version with the
        // server manifest, which this test expects to be newer.
        waitUntil { home.findViewById<View>(R.id.updateBannerCard).isShown }
        assertTrue(home.findViewById<TextView>(R.id.updateBannerText).text.contains("20/06/2026/1"))

        home.findViewById<View>(R.id.openUpdateSettingsButton).performClick()
        val settings = launchNext(SettingsActivity::class.java)
        settings.findViewById<View>(R.id.checkUpdateButton).performClick()
        // The update offer comes as an AlertDialog, and confirming it must start a view intent on
        // the APK path under the same backend URL.
        waitUntil { org.robolectric.shadows.ShadowDialog.getLatestDialog() is AlertDialog }
        val dialog = latestDialog() as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { shadowOf(app).peekNextStartedActivity() != null }

        val download = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, download.action)
        assertEquals("${backendRule.backend.url}/updates/apk/App_latest.apk", download.dataString)
    }

    @Test
    fun sameServerVersionSaysUpToDate() {
        // The manifest is set to the app's own version before sign-in, so the check finds nothing
        // newer.
        backendRule.backend.seed.getJSONObject("updateManifest").put("version", "13/05/2026/1")
        val settings = openSettings("tech", "tech-pass")

        settings.findViewById<View>(R.id.checkUpdateButton).performClick()

        val expected = settings.getString(R.string.settings_update_up_to_date, "13/05/2026/1")
        waitUntil { settings.findViewById<TextView>(R.id.updateStatusText).text.toString() == expected }
    }

    @Test
    fun newVersionIsNotifiedOnce() {
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        val manager = app.getSystemService(android.app.NotificationManager::class.java)
        val notifier = UpdateAvailabilityNotifier(app)

        // runBlocking waits for the suspend check to finish, so the count is read after any
        // notification has been posted.
        kotlinx.coroutines.runBlocking { notifier.checkAndNotifyIfNeeded() }
        assertEquals(1, shadowOf(manager).allNotifications.size)

        // cancelAll clears what is shown, so a second notification would be counted on the next
        // check; none must come, because the notifier is expected to remember the version it
        // already announced.
        manager.cancelAll()
        kotlinx.coroutines.runBlocking { notifier.checkAndNotifyIfNeeded() }
        assertEquals(0, shadowOf(manager).allNotifications.size)
    }

    @Test
    fun versionsCompareByDateThenBuild() {
        val service = AppUpdateService()
        // Versions are expected to compare as day, month, year and build. A later day wins, a
        // higher build on the same day wins, and a later year wins even against a higher build, as
        // the third case shows.
        assertTrue(service.isServerVersionNewer("14/05/2026/1", "13/05/2026/1"))
        assertTrue(service.isServerVersionNewer("13/05/2026/2", "13/05/2026/1"))
        assertTrue(service.isServerVersionNewer("01/01/2027/1", "31/12/2026/9"))
        // An equal version, an older year and a value that is not in that format must all count as
        // not newer.
        assertFalse(service.isServerVersionNewer("13/05/2026/1", "13/05/2026/1"))
        assertFalse(service.isServerVersionNewer("12/06/2025/5", "13/05/2026/1"))
        assertFalse(service.isServerVersionNewer("latest", "13/05/2026/1"))
    }

    @Test
    fun managerEditsUpcomingUpdates() {
        val home = signIn("admin", "admin-pass")
        home.findViewById<View>(R.id.upcomingUpdatesButton).performClick()
        val sheet = latestDialog()
        val editor = sheet.findViewById<EditText>(R.id.upcomingEditInput)
        // The admin gets an editable field prefilled with the seeded content. Waiting for that
        // content makes sure the edit replaces loaded text and not an empty field.
        waitUntil { editor.isShown && editor.text.contains("Export PDF") }

        editor.setText("- Signature des rapports")
        sheet.findViewById<View>(R.id.upcomingSaveButton).performClick()

        // Success is checked on the backend seed, which shows that the save reached the server.
        waitUntil { backendRule.backend.seed.getJSONObject("upcomingUpdates").getString("content") == "- Signature des rapports" }
    }

    @Test
    fun otherUsersReadUpcomingUpdatesOnly() {
        val home = signIn("tech", "tech-pass")
        home.findViewById<View>(R.id.upcomingUpdatesButton).performClick()
        val sheet = latestDialog()
        val content = sheet.findViewById<TextView>(R.id.upcomingContentText)

        // The test waits for the loaded content first, so the editor and the save button are
        // checked as hidden only after loading has ended.
        waitUntil { content.isShown && content.text.contains("Export PDF") }
        assertFalse(sheet.findViewById<View>(R.id.upcomingEditorLayout).isShown)
        assertFalse(sheet.findViewById<View>(R.id.upcomingSaveButton).isShown)
    }
}

/*
 * Runs the installations screen under Robolectric. openFromHome signs in, answers the optional tab
 * dialog and waits for the list, and openSheet loads one installation's sheet. The tests then
 * cover search and filters, the sheet's tabs, and saves that are either applied or sent as change
 * requests depending on rights. They also cover behaviour with the backend stopped and restarted,
 * the maintenance profile and visit dates, report paging, and navigation intents. Results are read
 * from views, toasts, started intents, the seed JSON that the backend edits in place, or
 * RemoteApiService called with the current session token.
 */
package com.solbevan.mobile

import android.content.Intent
import android.content.pm.PackageInfo
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.solbevan.mobile.data.remote.RemoteApiService
import com.solbevan.mobile.presentation.shared.SessionManager
import com.solbevan.stub.objects
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.URI
import java.util.Calendar

/** The installations screen from the home tile, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class InstallationsTest {
    @get:Rule val rule = BackendRule()

    private val api get() = RemoteApiService()
    private val token get() = SessionManager(RuntimeEnvironment.getApplication()).getAuthToken()

    /**
     * Reads the installation straight from the seed, where applied changes end up. Throws when the
     * id is absent.
     */
    private fun installation(id: Long) =
        rule.backend.seed.getJSONArray("installations").objects().first { it.getLong("id") == id }

    /**
     * Set by openFromHome and kept so that a test can go back to the home tiles after working on a
     * sheet. Reading it before any openFromHome call throws.
     */
    private lateinit var home: MainActivity

    /** Signs in and opens the tile; a user who may view reports picks the [tab]th entry (the sheet by default). */
    private fun openFromHome(username: String, tab: Int? = null): InstallationsActivity {
        home = signIn(username, "$username-pass")
        home.findViewById<View>(R.id.openInstallationsButton).performClick()
        (org.robolectric.shadows.ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }?.listView
            ?.performItemClick(null, tab ?: 0, (tab ?: 0).toLong())
        val screen = launchNext(InstallationsActivity::class.java)
        waitUntil { screen.findViewById<RecyclerView>(R.id.installationRecycler).adapter!!.itemCount > 0 }
        return screen
    }

    /** Opens the sheet of the [position]th installation and waits for its full record. */
    private fun InstallationsActivity.openSheet(position: Int, title: String) {
        findViewById<RecyclerView>(R.id.installationRecycler).itemAt(position).performClick()
        // Both checks are needed. The title shows that the chosen row was opened, and the hidden
        // indicator shows that its full record has loaded.
        waitUntil { text(R.id.sheetTitleText) == title && findViewById<View>(R.id.loadingIndicator).visibility != View.VISIBLE }
    }

    private fun InstallationsActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun InstallationsActivity.type(id: Int, value: String) = findViewById<EditText>(id).setText(value)

    /**
     * Collects every EditText under this view, depth first and in child order. A view that is
     * neither an EditText nor a group yields an empty list.
     */
    private fun View.editTexts(): List<EditText> =
        if (this is EditText) listOf(this) else (this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).editTexts() } }.orEmpty()

    @Test
    fun searchFilterAndOpenASheet() {
        val screen = openFromHome("admin", tab = 0)
        val list = screen.findViewById<RecyclerView>(R.id.installationRecycler)
        // Three seeded installations.
        assertEquals(3, list.adapter!!.itemCount)

        screen.type(R.id.searchInput, "horizon")
        // The search is triggered by the IME search action after the text is set.
        screen.findViewById<EditText>(R.id.searchInput).onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        waitUntil { list.adapter!!.itemCount == 1 }
        screen.type(R.id.searchInput, "")
        // After the text is cleared, refresh reloads the unfiltered list.
        screen.findViewById<View>(R.id.refreshListButton).performClick()
        waitUntil { list.adapter!!.itemCount == 3 }
        // Filter by sector: the value spinner offers the sectors of the list, the first one chosen.
        screen.findViewById<Spinner>(R.id.filterModeSpinner).setSelection(2)
        // The counter reads matching out of total: one installation in the first sector, out of
        // three.
        waitUntil { screen.text(R.id.filterCounterText) == "1 sur 3" }

        screen.findViewById<Spinner>(R.id.filterModeSpinner).setSelection(0)
        // Mode 0 drops the filter, and the counter switches to the total form.
        waitUntil { screen.text(R.id.filterCounterText) == "3 au total" }
        screen.openSheet(0, "ASC-0101 - Résidence Les Tilleuls")
        assertEquals("Gardien au rez-de-chaussée", screen.text(R.id.accessInfoInput))
        screen.findViewById<View>(R.id.sheetTabLocalizationButton).performClick()
        assertTrue(screen.findViewById<View>(R.id.sheetLocalizationPanel).isShown)
        assertEquals("50.629200, 3.057300", screen.text(R.id.localizationCoordinatesText))
        screen.findViewById<View>(R.id.sheetTabInterventionButton).performClick()
        assertTrue(screen.text(R.id.clientValueText).contains("Syndic Tilleuls"))
        screen.findViewById<View>(R.id.sheetTabTechnicalButton).performClick()
        screen.findViewById<View>(R.id.technicalDataButton).performClick()
        // The technical data button starts TechnicalDataActivity. The intent is read from the
        // application's queue of started activities instead of being launched.
        assertEquals(TechnicalDataActivity::class.java.name, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.component!!.className)
    }

    @Test
    fun theWholeListStaysAvailableOfflineAfterASearch() {
        val screen = openFromHome("admin", tab = 0)
        val list = screen.findViewById<RecyclerView>(R.id.installationRecycler)
        screen.type(R.id.searchInput, "horizon")
        screen.findViewById<EditText>(R.id.searchInput).onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        waitUntil { list.adapter!!.itemCount == 1 }

        // With the backend stopped, the three rows can only come from what the earlier unfiltered
        // load kept on the device.
        rule.backend.stop()
        screen.type(R.id.searchInput, "")
        screen.findViewById<View>(R.id.refreshListButton).performClick()
        waitUntil { list.adapter!!.itemCount == 3 }
    }

    @Test
    fun aProposedChangeShowsInMyRequests() {
        val screen = openFromHome("tech")
        screen.openSheet(1, "ASC-0102 - Tour Horizon")
        screen.type(R.id.accessInfoInput, "Clé chez le concierge")
        screen.findViewById<View>(R.id.sheetSaveButton).performClick()
        // This user cannot edit directly, so the save becomes a change request whose number comes
        // from the backend.
        waitUntil { ShadowToast.getTextOfLatestToast() == "Demande de modification n° 503 envoyée." }
        // Reviewed later: the installation itself is unchanged.
        assertEquals("", installation(102).getString("accessInfo"))

        // home is the activity kept by openFromHome. Its tile opens this user's requests.
        home.findViewById<View>(R.id.openInstallationChangesButton).performClick()
        val requests = launchNext(MyRequestsActivity::class.java).findViewById<RecyclerView>(R.id.requestsRecycler)
        val row = requests.itemAt(0)
        assertEquals("Installation : ASC-0102", row.findViewById<TextView>(R.id.targetText).text.toString())
        // The summary names the changed field by its API key.
        assertTrue(row.findViewById<TextView>(R.id.summaryText).text.contains("accessInfo"))
    }

    @Test
    fun aChangeIsAppliedAtOnceForAUserSoAllowed() {
        val screen = openFromHome("admin", tab = 0)
        screen.openSheet(1, "ASC-0102 - Tour Horizon")
        screen.type(R.id.nameInput, "Tour Horizon B")
        screen.findViewById<View>(R.id.sheetSaveButton).performClick()
        // This user's save is applied directly, so the seed changes and the sheet title follows
        // the new name.
        waitUntil { ShadowToast.getTextOfLatestToast() == "Modification appliquée." }
        assertEquals("Tour Horizon B", installation(102).getString("name"))
        waitUntil { screen.text(R.id.sheetTitleText) == "ASC-0102 - Tour Horizon B" }
    }

    @Test
    fun aPersonalNoteSavedOfflineIsSentWhenTheBackendAnswers() {
        val screen = openFromHome("tech")
        screen.openSheet(0, "ASC-0101 - Résidence Les Tilleuls")
        // The port is kept so that the backend can restart on the same address the app already
        // uses.
        val port = URI(rule.backend.url).port
        rule.backend.stop()
        screen.type(R.id.personalNoteInput, "Sonner deux fois")
        screen.findViewById<View>(R.id.sheetSaveButton).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "Note enregistrée localement, envoi dès le retour du réseau." }

        rule.backend.start(port)
        // The note reaches the backend only after the restart and this call. The read through
        // getInstallationById confirms it arrived.
        networkBack()
        waitUntil { api.getInstallationById(token, 101)!!.personalNote == "Sonner deux fois" }
    }

    @Test
    fun maintenanceProfileAndFixedVisitDatesAreSaved() {
        val screen = openFromHome("admin", tab = 0)
        screen.openSheet(0, "ASC-0101 - Résidence Les Tilleuls")
        screen.findViewById<View>(R.id.sheetTabMaintenanceButton).performClick()
        screen.type(R.id.maintenanceContractTypeInput, "Partiel")
        // A day February lacks is refused, and nothing is saved.
        screen.type(R.id.maintenanceContractStartDateInput, "31.02.2024")
        screen.findViewById<View>(R.id.maintenanceProfileSaveButton).performClick()
        // The date is refused before any request, so the seed keeps its original start date.
        assertEquals("Début du contrat: date invalide.", ShadowToast.getTextOfLatestToast())
        assertEquals("2020-01-01", installation(101).getString("maintenanceContractStartDate"))
        // 2024 is a leap year, so 29 February is accepted and stored in ISO form as 2024-02-29.
        screen.type(R.id.maintenanceContractStartDateInput, "29.02.2024")
        // Position 1 of the start mode spinner is stored as takeover.
        screen.findViewById<Spinner>(R.id.maintenanceStartModeSpinner).setSelection(1)
        screen.findViewById<View>(R.id.maintenanceProfileSaveButton).performClick()
        waitUntil { installation(101).getString("maintenanceContractType") == "Partiel" }
        assertEquals("2024-02-29", installation(101).getString("maintenanceContractStartDate"))
        assertEquals("takeover", installation(101).getString("maintenanceStartMode"))
        waitUntil { ShadowToast.getTextOfLatestToast() == "Profil de maintenance enregistré." }

        // Four visits a year (the seeded maintenance visits): a day and a month for each.
        val container = screen.findViewById<ViewGroup>(R.id.theoreticalFixedDatesContainer)
        // Eight fields, a day and a month for each of four visits. The save button is only enabled
        // once they are loaded.
        waitUntil { container.editTexts().size == 8 && screen.findViewById<View>(R.id.theoreticalFixedDatesSaveButton).isEnabled }
        // Fields 0 and 1 are the first visit's day and month, here day 20 of month 5.
        container.editTexts()[0].setText("20")
        container.editTexts()[1].setText("5")
        screen.findViewById<View>(R.id.theoreticalFixedDatesSaveButton).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "Dates de visite enregistrées." }
        // The plan is read for the current year. Visit 1 now has the typed day, and its date is
        // marked as manual.
        val plan = api.getInstallationMaintenanceTheoreticalPlan(token, 101, Calendar.getInstance().get(Calendar.YEAR))
        assertEquals(20, plan.dates.first { it.visitIndex == 1 }.manualDay)
        assertEquals("manual", plan.dates.first { it.visitIndex == 1 }.source)
    }

    @Test
    fun aReportTabPagesAndOpensAReportSheet() {
        val year = Calendar.getInstance().get(Calendar.YEAR)
        val reports = rule.backend.seed.getJSONArray("installationReports")
        // 120 interventions on installation 101 this year, on days 1 to 28 of March.
        repeat(120) { n ->
            reports.put(
                JSONObject().put("folder", "Bruno Petit").put("reportId", "I-$n").put("reportNumero", "IN-$n")
                    .put("reportDate", "%d-03-%02d".format(year, n % 28 + 1)).put("reportCategory", "intervention")
                    .put("reportType", "Dépannage").put("totalHours", 1.0).put("technicien", "Bruno Petit").put("installationId", 101)
            )
        }
        // The expected total counts every intervention dated this year after the additions, seeded
        // ones included.
        val total = reports.objects().count { it.getString("reportDate").startsWith("$year") && it.getString("reportCategory") == "intervention" }

        val screen = openFromHome("admin", tab = 1)
        val list = screen.findViewById<RecyclerView>(R.id.reportRecycler)
        // The first page holds 100 rows, fewer than the total.
        waitUntil { list.adapter!!.itemCount == 100 }
        assertEquals("Interventions", screen.text(R.id.reportTitleText))
        list.itemAt(0)
        // One large scroll reaches the end of the first page and loads the rest.
        list.scrollBy(0, 100_000)
        waitUntil { list.adapter!!.itemCount == total }

        list.scrollToPosition(0)
        // Back at the top, clicking a row starts the report sheet activity.
        list.itemAt(0).performClick()
        assertEquals(
            InstallationReportSheetDetailActivity::class.java.name,
            shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.component!!.className
        )
    }

    @Test
    fun navigationOpensGoogleMapsOnTheSiteCoordinates() {
        val screen = openFromHome("tech")
        // The Maps package is registered with the package manager before the click. The intent
        // below is expected to name it.
        shadowOf(screen.packageManager).installPackage(PackageInfo().apply { packageName = "com.google.android.apps.maps" })
        screen.openSheet(0, "ASC-0101 - Résidence Les Tilleuls")
        screen.findViewById<View>(R.id.sheetTabLocalizationButton).performClick()
        screen.findViewById<View>(R.id.localizationButton).performClick()

        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The sheet shows 50.629200, but the intent carries 50.6292: the trailing zeros are
        // dropped.
        assertEquals("google.navigation:q=50.6292,3.0573", intent.dataString)
        assertEquals("com.google.android.apps.maps", intent.`package`)
    }

    @Test
    fun withNeitherCoordinatesNorAddressNavigationIsUnavailable() {
        val screen = openFromHome("tech")
        screen.openSheet(2, "ASC-0190 - Chantier sans adresse")
        val button = screen.findViewById<TextView>(R.id.localizationButton)
        // Without coordinates or an address, the button shows this label and is disabled.
        assertEquals("Localisation indisponible", button.text.toString())
        assertFalse(button.isEnabled)
    }

    @Test
    fun fieldsWithoutTheRightCannotBeEdited() {
        val technician = openFromHome("tech")
        technician.openSheet(1, "ASC-0102 - Tour Horizon")
        // Code and name need a right this technician lacks. Access info stays editable, which the
        // change-request test relies on.
        assertFalse(technician.findViewById<View>(R.id.codeInput).isEnabled)
        assertFalse(technician.findViewById<View>(R.id.nameInput).isEnabled)
        assertTrue(technician.findViewById<View>(R.id.accessInfoInput).isEnabled)
        // No maintenance right: no profile editor, and the backend refuses the save.
        assertEquals(View.GONE, technician.findViewById<View>(R.id.maintenanceProfileEditorContainer).visibility)
        // Called directly on the API, so the refusal is checked at the backend and not only in the
        // hidden editor. The error message carries the HTTP 403 status.
        val refused = runCatching { api.saveInstallationMaintenanceProfile(token, 102, "Complet", "Actif", null, null, true) }
        assertTrue(refused.exceptionOrNull()!!.message!!.contains("403"))

    }
}

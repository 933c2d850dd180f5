/*
 * Tests the reports module and the technical data screen. The tests reach the installations list
 * or the all-reports list through the maintenance summary dialog on the home screen, then follow
 * rows into report lists, report sheets and technical data. Before each test, reportsOfThisYear
 * rewrites the seed's report dates in place so that year filters keep matching whatever the
 * current year is. Several tests add to or remove from that same seed array before acting.
 * Assertions read the views, the Compose semantics nodes (including those of a dialog's own
 * window), and the seed JSON that the app's saves are written back into.
 */
package com.solbevan.mobile

import android.os.Looper
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.recyclerview.widget.RecyclerView
import com.solbevan.stub.objects
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration
import java.util.Calendar

// A tall screen, so the lazy lists compose every row of the seeded data.
@Config(qualifiers = "w411dp-h2400dp")
@RunWith(RobolectricTestRunner::class)
class InstallationReportsTest {
    @get:Rule
    val backendRule = BackendRule()

    /**
     * Read once per test instance, so every seeded and added date is set relative to the year the
     * test runs in.
     */
    private val year = Calendar.getInstance().get(Calendar.YEAR)
    /**
     * A getter over the live seed array, so reports added or removed through it are what the
     * backend serves from then on.
     */
    private val reports get() = backendRule.backend.seed.getJSONArray("installationReports")

    /** The seeded reports are of 2026 and 2025: they become this year's and last year's. */
    @Before
    fun reportsOfThisYear() {
        reports.objects().forEach { report ->
            val date = report.getString("reportDate")
            // Keeps month and day and moves the year by one fixed offset. With the current year
            // 2027, 2025-09-14 becomes 2026-09-14, and a 2026 date becomes a 2027 date.
            report.put("reportDate", "${date.take(4).toInt() - 2026 + year}${date.drop(4)}")
        }
    }

    /**
     * The summary button opens a list dialog. The entry is clicked at the index of its label, so
     * the test does not depend on the order of the entries.
     */
    private fun openCategory(home: MainActivity, label: String) {
        home.findViewById<View>(R.id.openMaintenanceSummaryButton).performClick()
        (latestDialog() as AlertDialog).listView.performItemClick(null, dialogItems().indexOf(label), 0)
    }

    /**
     * Waits for the first bind, then returns the first row whose text view matches exactly. It
     * throws NoSuchElementException when no row matches.
     */
    private fun RecyclerView.rowWith(textId: Int, text: String): View {
        waitUntil { adapter!!.itemCount > 0 }
        return (0 until adapter!!.itemCount).map { itemAt(it) }.first { it.findViewById<TextView>(textId).text == text }
    }

    /**
     * Searches the lines of every template in the installation's technical data for the given
     * variable code. After a save, this shows what the backend stored. It throws when the code is
     * absent.
     */
    private fun technicalVariable(installationId: Long, code: String): JSONObject =
        backendRule.backend.seed.getJSONObject("technicalData").getJSONObject(installationId.toString())
            .getJSONArray("templates").objects().flatMap { it.getJSONArray("lines").objects() }
            .first { it.optString("variableCode") == code }

    /**
     * Goes through the installation list's technical data button, then waits for a known label, so
     * the Compose content exists before the caller reads it.
     */
    private fun openTechnicalData(username: String, password: String): TechnicalDataActivity {
        openCategory(signIn(username, password), "Maintenances")
        val installations = launchNext(InstallationReportInstallationsActivity::class.java)
        installations.findViewById<RecyclerView>(R.id.installationRecycler).rowWith(R.id.codeText, "ASC-0101")
            .findViewById<View>(R.id.technicalDataButton).performClick()
        val screen = launchNext(TechnicalDataActivity::class.java)
        waitUntil { "Charge nominale (kg)" in screen.composeTexts() }
        return screen
    }

    @Test
    fun categoryInstallationReportsAndSheet() {
        openCategory(signIn("admin", "admin-pass"), "Maintenances")
        val installations = launchNext(InstallationReportInstallationsActivity::class.java)
        installations.findViewById<RecyclerView>(R.id.installationRecycler).rowWith(R.id.codeText, "ASC-0101")
            .findViewById<View>(R.id.editButton).performClick()

        val reportsScreen = launchNext(InstallationReportActivitiesActivity::class.java)
        val list = reportsScreen.findViewById<RecyclerView>(R.id.reportRecycler)
        // The assertions fix the order of the two seeded reports: the one with id MT-14 comes
        // first, and the other technician's comes second.
        waitUntil { list.adapter!!.itemCount == 2 }
        assertEquals("MT-14", list.itemAt(0).findViewById<TextView>(R.id.reportIdText).text)
        assertEquals("Chloé Durand", list.itemAt(1).findViewById<TextView>(R.id.technicianText).text)
        list.itemAt(0).findViewById<View>(R.id.detailButton).performClick()

        val sheet = launchNext(InstallationReportSheetDetailActivity::class.java)
        val content = sheet.findViewById<android.widget.LinearLayout>(R.id.contentContainer)
        fun texts() = (0 until content.childCount).map { (content.getChildAt(it) as TextView).text.toString() }
        waitUntil { "Câbles et freins contrôlés, rien à signaler." in texts() }
        // Index 3 selects the fourth tab. After that, the container holds only that tab's single
        // line: article code, label and quantity.
        sheet.findViewById<com.google.android.material.tabs.TabLayout>(R.id.tabLayout).getTabAt(3)!!.select()
        assertEquals(listOf("ART-1001 · Graisse câble · x 1"), texts())
    }

    @Test
    fun installationReportsKeepTheTechnicianChosenBefore() {
        // An extra report on installation 101 by a third technician, dated this year so that it
        // falls inside the default year.
        reports.put(JSONObject().put("folder", "Emma Leroy").put("reportId", "M-E1").put("reportNumero", "ME-1")
            .put("reportDate", "$year-06-02").put("reportCategory", "maintenance").put("technicien", "Emma Leroy").put("installationId", 101))
        openCategory(signIn("admin", "admin-pass"), "Maintenances")
        val installations = launchNext(InstallationReportInstallationsActivity::class.java)
        // Position 1 of the mode spinner switches filtering to technicians and fills the value
        // spinner. The check waits until the spinner lists four entries, the added technician
        // among them.
        installations.findViewById<Spinner>(R.id.filterModeSpinner).setSelection(1)
        val technicians = installations.findViewById<Spinner>(R.id.filterValueSpinner)
        waitUntil { technicians.count == 4 }
        // Neither is the first technician of the installation's reports, Bruno Petit.
        for (name in listOf("Chloé Durand", "Emma Leroy")) {
            // Each name is picked by its label, since the test does not fix the spinner's order.
            technicians.setSelection((0 until technicians.count).first { technicians.getItemAtPosition(it) == name })
            // Spinners report a selection on layout, some frames on.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            installations.findViewById<RecyclerView>(R.id.installationRecycler).rowWith(R.id.codeText, "ASC-0101")
                .findViewById<View>(R.id.editButton).performClick()
            val list = launchNext(InstallationReportActivitiesActivity::class.java).findViewById<RecyclerView>(R.id.reportRecycler)
            // Each chosen technician has a single report on this installation. So exactly one row
            // with that name shows the choice carried over into the next screen.
            waitUntil { list.adapter!!.itemCount == 1 }
            // Idled again so the new screen's own selection settles before the row is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            assertEquals(name, list.itemAt(0).findViewById<TextView>(R.id.technicianText).text)
        }
    }

    @Test
    fun aTechnicianSeesOnlyHisOwnReports() {
        // This entry opens the list of all reports instead of a category.
        openCategory(signIn("tech", "tech-pass"), "Tous les rapports")
        val list = launchNext(InstallationAllReportsActivity::class.java).findViewById<RecyclerView>(R.id.reportRecycler)
        waitUntil { list.adapter!!.itemCount > 0 }
        // His two reports of this year; Chloé Durand's are left out.
        assertEquals(
            listOf("Câbles et freins contrôlés, rien à signaler.", "Porte palière réglée."),
            (0 until list.adapter!!.itemCount).map { list.itemAt(it).findViewById<TextView>(R.id.previewText).text.toString() }.sorted()
        )
    }

    @Test
    fun allReportsFilteredByTechnicianComeInPages() {
        // 130 extra reports on installation 102, all by one technician. n % 28 + 1 keeps the day
        // between 1 and 28, so for n = 29 the date is 03-02, and every date exists in March.
        repeat(130) { n ->
            reports.put(JSONObject().put("folder", "Bruno Petit").put("reportId", "G-$n").put("reportNumero", "G-$n")
                .put("reportDate", "$year-03-%02d".format(n % 28 + 1)).put("reportCategory", "maintenance")
                .put("totalHours", 1.0).put("technicien", "Bruno Petit").put("installationId", 102))
        }
        openCategory(signIn("admin", "admin-pass"), "Tous les rapports")
        val screen = launchNext(InstallationAllReportsActivity::class.java)
        val list = screen.findViewById<RecyclerView>(R.id.reportRecycler)
        // The first page stops at 100 rows even though more reports match.
        waitUntil { list.adapter!!.itemCount == 100 }

        val technicians = screen.findViewById<Spinner>(R.id.technicianSpinner)
        val position = (0 until technicians.count).first { technicians.getItemAtPosition(it) == "Bruno Petit" }
        technicians.setSelection(position)
        // Spinners report a selection only on a later layout, so the listener is called directly
        // with the same position to apply the filter now.
        technicians.onItemSelectedListener!!.onItemSelected(technicians, null, position, 0)
        // Still 100 rows, because the filtered first page is full as well.
        waitUntil { technicians.selectedItem == "Bruno Petit" && list.adapter!!.itemCount == 100 }
        // Scrolling down to the end of the first page loads the second one.
        // 130 added and 2 seeded reports of his this year; 3 more of others are left out.
        waitUntil {
            // The scroll is inside the condition, so it is repeated each time the condition is
            // checked and keeps reaching the end as the second page is appended.
            list.scrollBy(0, 5_000)
            list.adapter!!.itemCount == 132
        }
    }

    @Test
    fun aTechnicianMissingFromTheYearChosenIsNoLongerFilteredOn() {
        openCategory(signIn("admin", "admin-pass"), "Tous les rapports")
        val screen = launchNext(InstallationAllReportsActivity::class.java)
        val list = screen.findViewById<RecyclerView>(R.id.reportRecycler)
        val technicians = screen.findViewById<Spinner>(R.id.technicianSpinner)
        // Four reports this year with no filter, two of them by the chosen technician.
        waitUntil { list.adapter!!.itemCount == 4 }
        val position = (0 until technicians.count).first { technicians.getItemAtPosition(it) == "Bruno Petit" }
        technicians.setSelection(position)
        technicians.onItemSelectedListener!!.onItemSelected(technicians, null, position, 0)
        waitUntil { list.adapter!!.itemCount == 2 }

        // Last year he has no report, so the filter falls back to all: Chloé Durand's one report.
        screen.findViewById<View>(R.id.prevYearButton).performClick()
        // The no-filter entry at position 0 is where the spinner lands once the name is gone from
        // the new year's list.
        waitUntil { technicians.selectedItemPosition == 0 && list.adapter!!.itemCount == 1 }
    }

    @Test
    fun sheetThatCannotBeLoadedShowsTheErrorAndRetryLoadsIt() {
        openCategory(signIn("admin", "admin-pass"), "Tous les rapports")
        val list = launchNext(InstallationAllReportsActivity::class.java).findViewById<RecyclerView>(R.id.reportRecycler)
        val row = list.rowWith(R.id.previewText, "Porte palière réglée.")
        // The report is removed from the seed after its row is bound but before the click. The
        // list still offers it, while the sheet's request finds nothing.
        val index = reports.objects().indexOfFirst { it.getString("reportId") == "I-2026-031" }
        val report = reports.remove(index) as JSONObject
        row.performClick()

        val sheet = launchNext(InstallationReportSheetDetailActivity::class.java)
        waitUntil { sheet.findViewById<View>(R.id.errorCard).isShown }
        assertEquals("Fiche rapport introuvable.", sheet.findViewById<TextView>(R.id.errorText).text)

        // Putting the report back appends it at the end of the array. Only its presence matters
        // for the retry.
        reports.put(report)
        sheet.findViewById<View>(R.id.retryButton).performClick()
        waitUntil { !sheet.findViewById<View>(R.id.errorCard).isShown && sheet.findViewById<android.widget.LinearLayout>(R.id.contentContainer).childCount > 0 }
    }

    @Test
    fun technicalDataIsEditedAndGetsANewChoice() {
        val screen = openTechnicalData("admin", "admin-pass")

        // The editable node currently showing 630 is the field being edited. SetText replaces its
        // text the way typing would.
        val field = screen.composeNodes().first { it.config.getOrNull(SemanticsProperties.EditableText)?.text == "630" }
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("800"))
        // The 1 chooses among the several nodes labelled Enregistrer.
        screen.clickComposeText("Enregistrer", 1)
        waitUntil { "Donnée technique synchronisée." in screen.composeTexts() }
        // Variable 0010 of installation 101 now holds the new value in the backend's data.
        assertEquals("800", technicalVariable(101, "0010").getString("valueText"))

        screen.clickComposeText("Otis")
        waitUntil { "+ Ajouter un choix" in screen.composeTexts() }
        screen.clickComposeText("+ Ajouter un choix")
        // Adding a choice opens a dialog of another kind than the AlertDialog opened earlier. The
        // test waits for the latest dialog to be of that other kind before reading its window.
        waitUntil { latestDialog() !is AlertDialog }
        val dialog = latestDialog()
        val dialogNodes = { dialog.window!!.decorView.composeNodes() }
        waitUntil { dialogNodes().any { it.config.contains(SemanticsActions.SetText) } }
        // The value is typed with surrounding spaces. The assertions below expect it stored and
        // shown without them.
        dialogNodes().first { it.config.contains(SemanticsActions.SetText) }.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(" Thyssen "))
        dialogNodes().first { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == "Ajouter" } }
            .config[SemanticsActions.OnClick].action!!.invoke()

        waitUntil { "Choix technique synchronisé." in screen.composeTexts() }
        assertTrue("Thyssen" in screen.composeTexts())
        val choices = technicalVariable(101, "0042").getJSONArray("variableChoices")
        // The new choice is appended after the three existing ones, whose order is kept.
        assertEquals(listOf("Otis", "Schindler", "Kone", "Thyssen"), (0 until choices.length()).map { choices.getString(it) })
    }

    @Test
    fun technicalDataIsReadOnlyWithoutTheRight() {
        // The right is cleared on the seeded user before signing in, so the session starts without
        // it.
        backendRule.backend.users.getValue("admin").getJSONObject("permissions").getJSONObject("installationSheetTabs").put("editTechnical", false)

        val screen = openTechnicalData("admin", "admin-pass")

        assertTrue("630" in screen.composeTexts())
        // Without the right, the value is still shown, but no save label appears.
        assertFalse("Enregistrer" in screen.composeTexts())
    }

    @Test
    fun userWithoutReportAccessSeesNoReportsTile() {
        assertFalse(signIn("atelier", "atelier-pass").findViewById<View>(R.id.openMaintenanceSummaryButton).isShown)
    }

    /** The Compose nodes a dialog's window shows, as composeNodes() gives an activity's. */
    @OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
    private fun View.composeNodes(): List<androidx.compose.ui.semantics.SemanticsNode> {
        // Depth-first search that returns the first view acting as a Compose test root, or null
        // when the tree has none.
        fun find(view: View): androidx.compose.ui.platform.ViewRootForTest? =
            view as? androidx.compose.ui.platform.ViewRootForTest
                ?: (view as? android.view.ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        val root = find(this) ?: return emptyList()
        // Runs any pending measure and layout, so the semantics match the latest state.
        root.measureAndLayoutForTest()
        // Merged nodes, so a clickable element and its label text appear as one node.
        return root.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true)
    }
}

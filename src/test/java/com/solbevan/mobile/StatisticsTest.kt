/*
 * Exercises the labour statistics and global statistics screens and compares what they show with
 * what RemoteApiService returns for the same token. Helpers sign in, open a screen, step it to a
 * year, and read rows from its RecyclerView or texts from its Compose semantics tree. Each read
 * follows a waitUntil, because loading is asynchronous. The offline tests first load a screen
 * online, then stop the backend and build a new activity, which must show the figures from a local
 * cache.
 */
package com.solbevan.mobile

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.recyclerview.widget.RecyclerView
import com.solbevan.mobile.data.remote.RemoteApiService
import com.solbevan.mobile.data.repository.ApiHttpException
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
import org.robolectric.annotation.Config

/** Labour statistics and global statistics, from the home tiles, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class StatisticsTest {
    @get:Rule val rule = BackendRule()

    /**
     * A fresh RemoteApiService for each use, paired with the token of the session the test signed
     * into, so the expected figures come straight from the server.
     */
    private val api get() = RemoteApiService()
    private val token get() = SessionManager(RuntimeEnvironment.getApplication()).getAuthToken()

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun android.app.Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** The statistics screen from the home tile, shown on [year] (the seed covers 2025 and 2026). */
    private fun openStatistics(username: String, year: Int = 2026): StatisticsActivity {
        // Passwords follow the seeded pattern of the username plus a suffix, so only seeded
        // usernames work here.
        val home = signIn(username, "$username-pass")
        // The global statistics button must show for the admin and for no other user.
        assertEquals(username == "admin", home.findViewById<View>(R.id.openGlobalStatisticsButton).isShown)
        home.findViewById<View>(R.id.openStatisticsButton).performClick()
        if (username == "admin") {
            // The admin also sees the global statistics, so the tile asks which ones.
            assertEquals(listOf("Mes statistiques", "Statistiques globales"), dialogItems())
            (latestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        }
        val screen = launchNext(StatisticsActivity::class.java)
        screen.showYear(year)
        return screen
    }

    private fun StatisticsActivity.showYear(year: Int) {
        // The loop only steps backward, one year per click, so the year asked for must not be
        // later than the one first shown. Each step waits for loading to end before the year text
        // is read again.
        waitUntil { !findViewById<View>(R.id.loadingProgress).isShown }
        while (text(R.id.yearText) != "$year") {
            findViewById<View>(R.id.prevYearButton).performClick()
            waitUntil { !findViewById<View>(R.id.loadingProgress).isShown }
        }
    }

    private fun StatisticsActivity.rows() = findViewById<RecyclerView>(R.id.databasesRecycler)!!

    private fun StatisticsActivity.technicians(): List<String> =
        (0 until rows().adapter!!.itemCount).map { rows().itemAt(it).text(R.id.technicianText) }

    @Test
    fun labourPerTechnicianForTwoYears() {
        val screen = openStatistics("admin")
        // Hours are formatted with two decimals and the comma of the French locale, matching how
        // the rows print them.
        val hours = java.text.DecimalFormat("0.00", java.text.DecimalFormatSymbols(java.util.Locale.FRANCE))
        for (year in listOf(2026, 2025)) {
            screen.showYear(year)
            val expected = api.getStatisticsDatabases(token, year)
            // The test waits for three rows and for the first row's main hours to match the API.
            // This ensures the data for the year just shown has replaced the previous year's.
            waitUntil {
                screen.rows().adapter!!.itemCount == 3 &&
                    screen.rows().itemAt(0).text(R.id.mainHoursValueText) == "${hours.format(expected[0].mainHours)} h"
            }
            assertEquals(listOf("Bruno Petit", "Chloé Durand", "Marc Favre"), screen.technicians())
            assertEquals("${expected[2].nightHours.let(hours::format)} h", screen.rows().itemAt(2).text(R.id.nightHoursValueText))
            // The overview total must equal the sum of the report counts that the API returns
            // across all technicians.
            assertTrue(screen.text(R.id.overviewReportsText).startsWith("Rapports : ${expected.sumOf { it.reports }} ("))
        }
        // The two years must differ; otherwise the loop could pass while showing the same data
        // twice.
        assertTrue(api.getStatisticsDatabases(token, 2025) != api.getStatisticsDatabases(token, 2026))
    }

    @Test
    fun aSelfUserSeesOnlyHimselfAndCantExport() {
        val screen = openStatistics("tech")
        waitUntil { screen.rows().adapter!!.itemCount > 0 }
        assertEquals(listOf("Bruno Petit"), screen.technicians())
        assertFalse(screen.findViewById<View>(R.id.exportBinsaButton).isShown)
        // The server itself refuses the export with HTTP status 403, so the export is blocked on
        // the server as well as hidden on screen.
        val refused = runCatching { api.triggerAdminStatsExportBinsa(token, 2026) }.exceptionOrNull() as ApiHttpException
        assertEquals(403, refused.statusCode)
    }

    @Test
    fun labourDetailsSortedByHoursThenAReportSheet() {
        val screen = openStatistics("tech")
        screen.rows().itemAt(0).findViewById<View>(R.id.mainDetailsButton).performClick()
        // The details fragment's tag is built from the technician code and the kind of hours.
        waitUntil { screen.supportFragmentManager.findFragmentByTag("stats_labor_details_PETIT_main") != null }
        val details = screen.supportFragmentManager.findFragmentByTag("stats_labor_details_PETIT_main")!!.requireView()
        val reports = details.findViewById<RecyclerView>(R.id.reportsRecycler)!!
        waitUntil { reports.isShown }
        // Date, newest first, then oldest first, then hours, most first.
        repeat(2) { details.findViewById<View>(R.id.sortButton).performClick() }
        assertEquals("Tri : heures ↓", details.text(R.id.sortButton))
        val expected = api.getStatisticsLaborDetails(token, "PETIT", 2026, "main")
        val hours = (0 until reports.adapter!!.itemCount).map { reports.itemAt(it).text(R.id.hoursText).removeSuffix(" h").replace(',', '.').toDouble() }
        assertEquals(expected.reports.map { it.totalHours }.sortedDescending(), hours)

        reports.itemAt(0).performClick()
        // Under that sort, the first row is the report with the most hours, with ties broken by
        // reportDate descending. The sheet's tag joins the technician code, report id, number and
        // date.
        val first = expected.reports.sortedWith(compareByDescending<com.solbevan.mobile.domain.model.StatisticsLaborReportItem> { it.totalHours }.thenByDescending { it.reportDate }).first()
        val sheetTag = "stats_report_sheet_PETIT_${first.reportId}_${first.reportNumero}_${first.reportDate}"
        waitUntil { screen.supportFragmentManager.findFragmentByTag(sheetTag)?.view?.findViewById<View>(R.id.resolutionScroll)?.isShown == true }
        val resolution = api.getStatisticsReportSheet(token, "PETIT", 2026, first.reportId, null, null).resolution
        assertEquals(resolution, screen.supportFragmentManager.findFragmentByTag(sheetTag)!!.requireView().text(R.id.resolutionText))
    }

    @Test
    fun anAdminExportsTheYearToBinsa() {
        val screen = openStatistics("admin")
        val button = screen.findViewById<View>(R.id.exportBinsaButton)
        // The button can show before its state has loaded, so the test also waits until it is
        // enabled.
        waitUntil { button.isShown && button.isEnabled }
        button.performClick()
        waitUntil { screen.text(R.id.exportBinsaStatusText).contains("Dernier export 2026") }
        assertTrue(api.getAdminStatsExportBinsaStatus(token).message.startsWith("Dernier export 2026 : 24 rapports"))
    }

    @Test
    fun theCachedFiguresShowOffline() {
        val online = openStatistics("tech")
        waitUntil { online.rows().adapter!!.itemCount == 1 }
        val reports = online.rows().itemAt(0).text(R.id.reportsText)
        // The report count shown online is kept and the backend is stopped. A new activity must
        // then show the same count together with the offline notice.
        rule.backend.stop()

        val offline = Robolectric.buildActivity(StatisticsActivity::class.java).setup().get()
        offline.showYear(2026)
        waitUntil { offline.rows().adapter!!.itemCount == 1 }
        assertEquals(reports, offline.rows().itemAt(0).text(R.id.reportsText))
        assertEquals("Mode hors reseau: statistiques chargees depuis le cache local.", offline.text(R.id.exportBinsaStatusText))
    }

    private fun openGlobalStatistics(): GlobalStatsActivity {
        val home = signIn("admin", "admin-pass")
        home.findViewById<View>(R.id.openGlobalStatisticsButton).performClick()
        val screen = launchNext(GlobalStatsActivity::class.java)
        waitUntil { "Secteurs" in screen.composeTexts() }
        return screen
    }

    /** Whether the [index]th chip named [label] is selected. */
    private fun GlobalStatsActivity.selected(label: String, index: Int = 0) = composeNodes().filter { node ->
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label } && node.config.contains(SemanticsActions.OnClick)
    }[index].config.getOrNull(SemanticsProperties.Selected)

    /** The table's rows, cell texts after its header, six per period. */
    private fun GlobalStatsActivity.tableRows(): List<List<String>> {
        // The cells lie after the "MO (h)" header cell and before the sectors heading. chunked(6)
        // cuts them into rows of six.
        val texts = composeTexts()
        val start = texts.indexOf("MO (h)") + 1
        return texts.subList(start, texts.indexOf("Secteurs")).chunked(6)
    }

    @Test
    @Config(qualifiers = "w900dp-h8000dp")
    fun globalEvolutionOverARangeByMonthWithASeriesHiddenAndSorted() {
        val screen = openGlobalStatistics()
        // Clicking the start year widens the range to two years, and choosing months gives twelve
        // rows per year, 24 in all.
        screen.clickComposeText("2025")
        waitUntil { "2025 – 2026 · Année" in screen.composeTexts() }
        screen.clickComposeText("Mois")
        waitUntil { "2025 – 2026 · Mois" in screen.composeTexts() }
        assertEquals(24, screen.tableRows().size)

        // Clicking a selected series hides it, so its chip reads unselected while the reports chip
        // stays selected.
        screen.clickComposeText("Interventions")
        waitUntil { screen.selected("Interventions") == false }
        assertEquals(true, screen.selected("Rapports"))

        // Every month has two reports in the seed: the table is sorted by labour hours, ascending.
        screen.clickComposeText("MO totale")
        screen.clickComposeText("Croissant")
        // The sixth cell of each row holds the labour hours. Requiring the first value to be below
        // the last keeps a table of equal values from passing as sorted.
        waitUntil { screen.tableRows().map { it[5].replace(',', '.').toDouble() }.let { it == it.sorted() && it.first() < it.last() } }

        val texts = screen.composeTexts()
        // Sector lines read "Rapports N · Interventions …", and the count is the text after that
        // prefix up to the first space. Three sectors in descending order must total 48, which is
        // two reports for each of the 24 months.
        val sectorCounts = texts.filter { it.startsWith("Rapports ") && it.contains(" · Interventions ") }
            .map { it.removePrefix("Rapports ").substringBefore(" ").toInt() }
        assertEquals(3, sectorCounts.size)
        assertEquals(sectorCounts.sortedDescending(), sectorCounts)
        assertEquals(48, sectorCounts.sum())
    }

    @Test
    @Config(qualifiers = "w900dp-h8000dp")
    fun theCachedGlobalFiguresShowOffline() {
        val online = openGlobalStatistics()
        // The report total is the "Rapports" label plus the text after it. The offline activity
        // must show the same pair once the offline cache notice appears.
        val totals = online.composeTexts().dropWhile { it != "Rapports" }.take(2)
        rule.backend.stop()

        val offline = Robolectric.buildActivity(GlobalStatsActivity::class.java).setup().get()
        waitUntil { "Cache local hors ligne" in offline.composeTexts() }
        assertEquals(totals, offline.composeTexts().dropWhile { it != "Rapports" }.take(2))
    }
}

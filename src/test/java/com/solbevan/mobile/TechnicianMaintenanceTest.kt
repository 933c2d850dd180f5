/*
 * Drives the technician maintenance list and report screens: month and overdue filters, a report
 * with checklist, material and photo, reading a past report, a batch of two installations, opening
 * alerts and a report sent while the backend was down. The helpers open the list from the
 * technician menu, find Compose nodes by test tag, and type or click through semantics actions,
 * waiting for each change to show. Sent reports are read back from the backend's maintenance
 * report store. The list learns of a sent report only when the report activity's result intent is
 * passed back to it.
 */
package com.solbevan.mobile

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.solbevan.stub.maintenanceReportStore
import com.solbevan.stub.objects
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.net.URI
import java.time.LocalDate

/** Maintenance visits and their report, from the technician menu, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class TechnicianMaintenanceTest {
    /**
     * A new test class instance per test gives each test its own rule, backend and report store.
     */
    @get:Rule val rule = BackendRule()

    /**
     * A getter, so each read goes back to the store and sees the reports sent since.
     */
    private val reports get() = rule.backend.maintenanceReportStore()

    /**
     * The password follows the username-pass pattern, and the wait for ASC-0101 means every test
     * starts from a loaded list that includes it.
     */
    private fun openMaintenance(username: String): TechnicianMaintenanceActivity {
        val home = signIn(username, "$username-pass")
        home.findViewById<View>(R.id.openTechnicianButton).performClick()
        (latestDialog() as AlertDialog).listView.performItemClick(null, dialogItems().indexOf("Maintenances"), 0)
        val screen = launchNext(TechnicianMaintenanceActivity::class.java)
        waitUntil { screen.composeTexts().any { it.startsWith("ASC-0101") } }
        return screen
    }

    /**
     * first throws NoSuchElementException when no node has the tag.
     */
    private fun Activity.node(tag: String): SemanticsNode =
        composeNodes().first { it.config.getOrNull(SemanticsProperties.TestTag) == tag }

    private fun Activity.type(tag: String, text: String) {
        node(tag).config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        // Waits until the field with this tag shows exactly the typed text, so the next action
        // sees the new value.
        waitUntil { composeNodes().any { it.config.getOrNull(SemanticsProperties.TestTag) == tag && it.config.getOrNull(SemanticsProperties.EditableText)?.text == text } }
    }

    private fun Activity.click(tag: String) {
        // Invokes the click action directly; action!! throws if the tagged node has an OnClick
        // with no lambda.
        node(tag).config[SemanticsActions.OnClick].action!!.invoke()
    }

    /** Opens the report of the installation whose card starts with [code], from the to-do list. */
    private fun TechnicianMaintenanceActivity.openReport(code: String): TechnicianMaintenanceReportActivity {
        // The index counts only texts starting with ASC-, and clickComposeText takes the n-th
        // Ouvrir rapport; with ASC-0101 then ASC-0102 listed, ASC-0102 gives 1, and a missing code
        // gives -1.
        val index = composeTexts().filter { it.startsWith("ASC-") }.indexOfFirst { it.startsWith(code) }
        clickComposeText("Ouvrir rapport", index)
        val report = launchNext(TechnicianMaintenanceReportActivity::class.java)
        waitUntil { report.composeTexts().any { it.startsWith(code) } }
        // Switching to Checklist and waiting for one of its items makes sure the report has loaded
        // before the test goes on.
        report.clickComposeText("Checklist")
        waitUntil { report.composeTexts().any { it.contains("Graissage des guides") } }
        return report
    }

    /** Fills what a report needs to be sent: the end of work and the start count. */
    private fun TechnicianMaintenanceReportActivity.fillRequired(end: String = "23:59", count: String = "1234") {
        clickComposeText("Rapport")
        waitUntil { composeTexts().contains("Fin travail") }
        // Field tags are maintenance_field_ followed by the field's label.
        type("maintenance_field_Fin travail", end)
        type("maintenance_field_Compteur depart", count)
    }

    /** Hands back the result of the activity this screen started last, as the system would. */
    private fun Activity.answer(data: Intent) {
        val started = shadowOf(this).nextStartedActivityForResult
        shadowOf(this).receiveResult(started.intent, Activity.RESULT_OK, data)
    }

    /**
     * Writes a small JPEG to the cache; the name visit.jpg is what the report later shows for the
     * photo.
     */
    private fun imageUri(): Uri {
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "visit.jpg")
        val bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return Uri.fromFile(file)
    }

    @Test
    fun thisMonthKeepsOnlyTheVisitsDueThisMonth() {
        val screen = openMaintenance("tech")
        // ASC-0102 is listed before any filter.
        assertTrue(screen.composeTexts().any { it.startsWith("ASC-0102") })

        screen.clickComposeText("Filtres")
        waitUntil { "Mois" in screen.composeTexts() }
        // Mois keeps only visits due this month, so ASC-0102 leaves the list and ASC-0101 stays.
        screen.clickComposeText("Mois")

        waitUntil { screen.composeTexts().none { it.startsWith("ASC-0102") } }
        assertTrue(screen.composeTexts().any { it.startsWith("ASC-0101") })
    }

    @Test
    fun withoutATheoreticalDateTheNextVisitIsTheOneDue() {
        // ASC-0102 has no theoretical date; its last visit is two months past and its next one today.
        val today = LocalDate.now()
        // The seed is edited before the list opens, so it loads these dates; with theoreticalDate
        // removed, the next date is the one due.
        rule.backend.seed.getJSONArray("installations").objects().first { it.getLong("id") == 102L }
            .put("lastMaintenanceDate", today.minusMonths(2).toString())
            .put("nextMaintenanceDate", today.toString())
            .remove("theoreticalDate")
        val screen = openMaintenance("tech")
        assertTrue(screen.composeTexts().any { it.startsWith("ASC-0102") })

        screen.clickComposeText("Filtres")
        waitUntil { "Retard" in screen.composeTexts() }
        screen.clickComposeText("Retard")

        // ASC-0101 is due today too: nothing is overdue.
        waitUntil { screen.composeTexts().none { it.startsWith("ASC-") } }
    }

    @Test
    fun aReportWithChecklistMaterialAndPhotoIsSentAndShownInTheHistory() {
        val screen = openMaintenance("tech")
        val report = screen.openReport("ASC-0101")
        // Ticks every checklist item at once; all three are later sent checked.
        report.click("maintenance_checklist_all")
        report.clickComposeText("Materiel")
        waitUntil { report.composeTexts().contains("Ajouter materiel") }
        report.type("maintenance_field_Article", "ART-100")
        report.type("maintenance_field_Libelle", "Contacteur")
        report.clickComposeText("Ajouter materiel")
        waitUntil { report.composeTexts().any { it.startsWith("ART-100 Contacteur") } }
        report.clickComposeText("Photos")
        waitUntil { report.composeTexts().contains("Galerie") }
        report.clickComposeText("Galerie")
        report.answer(Intent().setData(imageUri()))
        waitUntil { report.composeTexts().contains("visit.jpg") }
        report.fillRequired()

        report.click("maintenance_report_submit")

        waitUntil { report.isFinishing }
        // single fails unless exactly one report reached the store.
        val sent = reports.single()
        assertEquals(101L, sent.getLong("installationId"))
        assertEquals("23:59", sent.getString("workEnd"))
        assertEquals(3, sent.getJSONArray("checklistItems").length())
        assertTrue((0 until 3).all { sent.getJSONArray("checklistItems").getJSONObject(it).getBoolean("checked") })
        assertEquals("ART-100", sent.getJSONArray("materials").getJSONObject(0).getString("articleId"))
        assertEquals(1, sent.getJSONArray("photos").length())
        // The message comes back to the list, whose history then holds the report.
        screen.answer(shadowOf(report).resultIntent)
        // Faites shows the done visits, where the sent report's number must appear.
        screen.clickComposeText("Faites")
        waitUntil { screen.composeTexts().any { it.contains(sent.getString("reportNumber")) } }
    }

    @Test
    fun aPastReportOpensReadOnly() {
        val screen = openMaintenance("tech")
        val report = screen.openReport("ASC-0101")
        // Only the required fields are filled.
        report.fillRequired()
        report.click("maintenance_report_submit")
        waitUntil { report.isFinishing }
        val number = reports.single().getString("reportNumber")

        screen.clickComposeText("Faites")
        waitUntil { screen.composeTexts().any { it.contains(number) } }
        screen.clickComposeText("Ouvrir")
        val past = launchNext(TechnicianMaintenanceReportActivity::class.java)

        waitUntil { "Lecture seule" in past.composeTexts() }
        // The submit node is absent altogether, not just disabled.
        assertTrue(past.composeNodes().none { it.config.getOrNull(SemanticsProperties.TestTag) == "maintenance_report_submit" })
    }

    @Test
    fun aBatchOfTwoSendsAndReportsEachInstallation() {
        val screen = openMaintenance("tech")
        screen.clickComposeText("Filtres")
        waitUntil { "Multi" in screen.composeTexts() }
        // Switches on multi-selection, which adds one toggleable node per listed installation.
        screen.click("maintenance_multi_toggle")
        // Waits for exactly two toggleable nodes, then clicks each one to select both
        // installations.
        waitUntil { screen.composeNodes().count { it.config.contains(SemanticsProperties.ToggleableState) } == 2 }
        screen.composeNodes().filter { it.config.contains(SemanticsProperties.ToggleableState) }
            .forEach { it.config[SemanticsActions.OnClick].action!!.invoke() }
        waitUntil { "2 selection(s)" in screen.composeTexts() }
        screen.click("maintenance_batch_open")
        val report = launchNext(TechnicianMaintenanceReportActivity::class.java)
        // Checklist 0/3 means a checklist of three items with none ticked yet.
        waitUntil { report.composeTexts().any { it.startsWith("Checklist 0/3") } }
        // Each installation of the batch gets its own draft.
        listOf("ASC-0101", "ASC-0102").forEachIndexed { index, code ->
            report.clickComposeText(report.composeTexts().first { it.startsWith(code) })
            // Clicking the installation's label switches drafts; index 0 fills 23:50 and 1230,
            // index 1 fills 23:51 and 1231, so the two drafts differ.
            report.fillRequired(end = "23:5$index", count = "123$index")
        }

        report.click("maintenance_report_submit")

        waitUntil { report.isFinishing }
        // One report per installation, compared as a set so the order of sending does not matter.
        assertEquals(setOf(101L, 102L), reports.map { it.getLong("installationId") }.toSet())
        // The outcome of each installation comes back to the list.
        val message = shadowOf(report).resultIntent.getStringExtra(TechnicianMaintenanceReportActivity.EXTRA_RESULT_MESSAGE)!!
        // The !! throws if the result intent lacks the message extra.
        assertTrue(message, message.contains("ASC-0101") && message.contains("ASC-0102"))
    }

    @Test
    fun openingAlertsAreShownUntilAcknowledged() {
        val screen = openMaintenance("tech")
        val report = screen.openReport("ASC-0101")
        waitUntil { "J'ai pris connaissance" in report.composeTexts() }
        // The alert lists an open intervention title from the seed.
        assertTrue("- Ascenseur bloqué au 3e étage" in report.composeTexts())

        report.clickComposeText("J'ai pris connaissance")

        // Acknowledging hides the whole alert block.
        waitUntil { "Alertes a l'ouverture" !in report.composeTexts() }
    }

    @Test
    fun aReportSentOfflineIsQueuedAndReplayed() {
        val screen = openMaintenance("tech")
        val report = screen.openReport("ASC-0101")
        report.fillRequired()
        // The port is kept so the backend restarts where the app expects it.
        val port = URI(rule.backend.url).port
        rule.backend.stop()

        report.click("maintenance_report_submit")

        // The report screen closes even though the send could not reach the backend.
        waitUntil { report.isFinishing }
        // Nothing reached the store while the backend was stopped.
        assertTrue(reports.isEmpty())
        rule.backend.start(port)
        networkBack()
        // Waits until at least one replay work exists and every one has finished, whether it
        // succeeded, failed or was cancelled; the store check below tells these apart.
        waitUntil { workStates("generic_offline_actions_replay").let { it.isNotEmpty() && it.all { state -> state.isFinished } } }
        assertEquals(101L, reports.single().getLong("installationId"))
    }

    @Test
    fun anotherSectorsInstallationsAreNotListed() {
        // chef's list contains ASC-0101, since openMaintenance waits for it, but must not contain
        // ASC-0102.
        val screen = openMaintenance("chef")

        assertFalse(screen.composeTexts().any { it.startsWith("ASC-0102") })
    }
}

/*
 * Tests the technician work order screens and the isolated report screen against the backend that
 * BackendRule starts, signing in through the real login and technician menu. Tests fill Compose
 * fields by their labels, press buttons by their texts and then read the backend's seed JSON. The
 * backend changes that seed as requests arrive, so it shows what was saved. Rights are checked by
 * signing in as "chef", whose menu and screen lack creation and isolated reports. One test calls
 * the remote parser directly on a JSON string.
 */
package com.solbevan.mobile

import android.app.Activity
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.solbevan.mobile.data.remote.TechnicianWorkOrderRemoteParser
import com.solbevan.stub.objects
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.net.URI

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class TechnicianWorkOrdersTest {
    @get:Rule
    val rule = BackendRule()

    /**
     * Reads the seed on every call, so each check sees the backend's latest writes.
     */
    private fun workOrders() = rule.backend.seed.getJSONArray("workOrders").objects()

    private fun workOrder(id: Long) = workOrders().first { it.getLong("id") == id }

    private fun openWorkOrders(username: String): TechnicianWorkOrderActivity {
        // Every test user's password is the username followed by "-pass".
        val home = signIn(username, "$username-pass")
        home.findViewById<View>(R.id.openTechnicianButton).performClick()
        (latestDialog() as AlertDialog).listView.performItemClick(null, dialogItems().indexOf("Ordres de travail"), 0)
        return launchNext(TechnicianWorkOrderActivity::class.java)
    }

    /** Types [value] into the text field labelled [label]. */
    private fun Activity.type(label: String, value: String) {
        // Only a node that has the label text and accepts text input counts, so static labels with
        // the same words are skipped; first throws if none is found.
        val field = composeNodes().first { node ->
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label } &&
                node.config.contains(SemanticsActions.SetText)
        }
        // SetText replaces the field's content with the value; it does not append.
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
    }

    /**
     * Opens a pending order by its title. It then waits for the submit button, so the report form
     * is ready before anything is typed.
     */
    private fun TechnicianWorkOrderActivity.openPending(title: String) {
        waitUntil { title in composeTexts() }
        clickComposeText(title)
        waitUntil { "Valider et finaliser" in composeTexts() }
    }

    @Test
    fun aSubmittedReportMovesTheWorkOrderToHistory() {
        val screen = openWorkOrders("tech")
        screen.openPending("Remplacement du bouton palier RDC")

        screen.type("Travail effectue", "Bouton remplacé")
        screen.clickComposeText("Valider et finaliser")

        // The status is polled in the seed because the report reaches the backend asynchronously.
        waitUntil { workOrder(901).getString("status") == "DONE" }
        assertEquals("Bouton remplacé", workOrder(901).getJSONObject("report").getString("workDone"))
        // Waits for the empty-list message before switching tabs, so the submitted order has left
        // the to-do list.
        waitUntil { "Aucun ordre de travail." in screen.composeTexts() }
        screen.clickComposeText("Historique")
        waitUntil { "Remplacement du bouton palier RDC" in screen.composeTexts() }
    }

    @Test
    fun aReportWithoutWorkDoneIsRefused() {
        val screen = openWorkOrders("tech")
        screen.openPending("Remplacement du bouton palier RDC")

        screen.clickComposeText("Valider et finaliser")

        waitUntil { "Le rapport de travail est obligatoire." in screen.composeTexts() }
        // A refused report leaves order 901 pending on the backend.
        assertEquals("PENDING", workOrder(901).getString("status"))
    }

    @Test
    fun aCreatedWorkOrderAppearsInToDo() {
        val screen = openWorkOrders("tech")
        waitUntil { "Nouvel OT" in screen.composeTexts() }
        screen.clickComposeText("Nouvel OT")
        waitUntil { "Creer OT" in screen.composeTexts() }

        // A reason and a contact name are the only fields filled in; any other fields keep their
        // defaults.
        screen.type("Motif de l'ordre de travail", "Porte palière bruyante")
        screen.type("Nom du contact", "Mme Roux")
        screen.clickComposeText("Creer OT")

        waitUntil { workOrders().any { it.getString("title") == "Porte palière bruyante" } }
        val created = workOrders().first { it.getString("title") == "Porte palière bruyante" }
        // A created order is assigned to the signed-in technician.
        assertEquals("tech", created.getString("assignee"))
        assertEquals("Mme Roux", created.getString("contactName"))
        // After creation the new order's report form opens; closing it returns to the list, where
        // the new order must show.
        waitUntil { "Valider et finaliser" in screen.composeTexts() }
        screen.clickComposeText("Fermer")
        waitUntil { "Porte palière bruyante" in screen.composeTexts() }
    }

    @Test
    fun withoutTheRightsNoCreationAndNoIsolatedReports() {
        val chef = openWorkOrders("chef")
        // The technician menu dialog is still the latest dialog, so its entries can be checked
        // after the screen has opened.
        assertFalse("Rapports isoles" in dialogItems())
        // Waits until the list has loaded so that the missing "Nouvel OT" button is not just
        // content that has not appeared yet.
        waitUntil { "Actualiser" in chef.composeTexts() }
        assertFalse("Nouvel OT" in chef.composeTexts())
    }

    @Test
    fun aWorkOrderWithoutReasonIsNotCreated() {
        val screen = openWorkOrders("tech")
        waitUntil { "Nouvel OT" in screen.composeTexts() }
        screen.clickComposeText("Nouvel OT")
        waitUntil { "Creer OT" in screen.composeTexts() }

        screen.clickComposeText("Creer OT")

        waitUntil { "Motif ordre de travail obligatoire." in screen.composeTexts() }
        // The seed still holds 3 work orders, so no request created one.
        assertEquals(3, workOrders().size)
    }

    @Test
    fun anOfflineReportIsQueuedAndSentWhenTheBackendAnswers() {
        val screen = openWorkOrders("tech")
        screen.openPending("Remplacement du bouton palier RDC")
        // The port is kept so the backend restarts at the URL the app already uses.
        val port = URI(rule.backend.url).port
        rule.backend.stop()

        screen.type("Travail effectue", "Bouton remplacé hors ligne")
        screen.clickComposeText("Valider et finaliser")
        // Only the start of the message is compared, since the confirmation continues past it.
        waitUntil(30_000) { screen.composeTexts().any { it.startsWith("Rapport ordre de travail enregistre hors ligne") } }
        assertEquals("PENDING", workOrder(901).getString("status"))

        rule.backend.start(port)
        // Robolectric sends no network events, so this is what lets the queued report be sent.
        networkBack()
        waitUntil(30_000) { workOrder(901).getString("status") == "DONE" }
        assertEquals("Bouton remplacé hors ligne", workOrder(901).getJSONObject("report").getString("workDone"))
    }

    /**
     * Walks from the technician menu to the isolated reports screen, starts a new report, opens
     * the drafting form and waits until it can be sent.
     */
    private fun openIsolatedReport(): TechnicianIsolatedReportActivity {
        val home = signIn("tech", "tech-pass")
        home.findViewById<View>(R.id.openTechnicianButton).performClick()
        (latestDialog() as AlertDialog).listView.performItemClick(null, dialogItems().indexOf("Rapports isoles"), 0)
        val screen = launchNext(TechnicianIsolatedReportActivity::class.java)
        waitUntil { "Nouveau rapport" in screen.composeTexts() }
        screen.clickComposeText("Nouveau rapport")
        waitUntil { "Rediger" in screen.composeTexts() }
        screen.clickComposeText("Rediger")
        waitUntil { "Envoyer le rapport" in screen.composeTexts() }
        return screen
    }

    /**
     * The seed may have no isolatedReports array until a report is stored; in that case this
     * returns an empty list.
     */
    private fun isolatedReports() = rule.backend.seed.optJSONArray("isolatedReports")?.objects().orEmpty()

    @Test
    fun anIsolatedReportSubmittedAppearsInTheHistory() {
        val screen = openIsolatedReport()

        screen.type("Resume / resolution", "Porte recalée")
        screen.type("Nom du signataire", "M. Leroy")
        screen.clickComposeText("Envoyer le rapport")

        waitUntil { isolatedReports().size == 1 }
        val sent = isolatedReports().single()
        assertEquals("Porte recalée", sent.getString("summaryText"))
        assertEquals("M. Leroy", sent.getString("signerName"))
        // The report number comes from the backend's stored report, so the history must show what
        // the backend saved.
        waitUntil { "Porte recalée" in screen.composeTexts() && sent.getString("reportNumber") in screen.composeTexts() }
    }

    @Test
    fun anIsolatedReportWithoutSummaryIsRefused() {
        val screen = openIsolatedReport()

        screen.clickComposeText("Envoyer le rapport")

        waitUntil { "Le resume / resolution est obligatoire." in screen.composeTexts() }
        // A refused report sends nothing, so the array stays missing or empty.
        assertTrue(isolatedReports().isEmpty())
    }

    @Test
    fun aFlatRowKeepsItsInstallationId() {
        // Parses a row whose installation id and code sit at the top level. The parser still
        // builds a nested installation object for the row, and the check reads its id of 101.
        val row = TechnicianWorkOrderRemoteParser.parseList("""{"rows":[{"id":7,"title":"Porte bloquée","installationId":101,"code":"ASC-0101"}]}""").single()
        assertEquals(7L, row.id)
        assertEquals(101L, row.installation.id)
    }
}

/*
 * Exercises the technician interventions screen end to end: reporting with a scanned article, a
 * gallery photo and a resolution, refusing an empty report, creating, transferring, and sending a
 * report while the backend is down. Assertions read both the Compose texts on screen and the
 * backend's seed JSON, which the app's requests change in place. The private helpers act for the
 * user: type calls the SetText action, answer returns an activity result, and scan runs the real
 * scanner activity and passes its result back. Rights are checked by editing a user's permissions
 * before sign-in, and the last test calls the remote parser alone.
 */
package com.solbevan.mobile

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.solbevan.mobile.data.remote.RemoteApiService
import com.solbevan.mobile.data.remote.TechnicianInterventionRemoteParser
import com.solbevan.stub.ScannerStandIn
import com.solbevan.stub.objects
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
import org.robolectric.annotation.Config
import java.io.File
import java.net.URI

/**
 * Every test runs under Robolectric on a screen 2000dp high, set through the Config qualifier.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class TechnicianInterventionsTest {
    @get:Rule
    val rule = BackendRule()

    /**
     * Rereads the seed on each call, so assertions see whatever the app's requests have changed
     * since.
     */
    private fun interventions() = rule.backend.seed.getJSONArray("interventions").objects()

    /**
     * Throws NoSuchElementException when no intervention has this id.
     */
    private fun intervention(id: Long) = interventions().first { it.getLong("id") == id }

    /**
     * Goes from home to the technician menu and picks the dialog entry labelled Interventions,
     * looked up by its label rather than a fixed position.
     */
    private fun MainActivity.openInterventions(): TechnicianInterventionActivity {
        findViewById<View>(R.id.openTechnicianButton).performClick()
        (latestDialog() as AlertDialog).listView.performItemClick(null, dialogItems().indexOf("Interventions"), 0)
        return launchNext(TechnicianInterventionActivity::class.java)
    }

    /** Types [value] into the text field labelled [label]. */
    private fun Activity.type(label: String, value: String) {
        // Takes the first node that both lists the label among its texts and accepts SetText, so a
        // plain text with the same label is skipped; first throws if none matches.
        val field = composeNodes().first { node ->
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label } &&
                node.config.contains(SemanticsActions.SetText)
        }
        // Sets the value through the semantics action, with no key events; action!! throws if the
        // action carries no lambda.
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
    }

    /** Hands back the result of the activity this screen started last, as the system would. */
    private fun Activity.answer(data: Intent) {
        // Takes the last request started for a result off Robolectric's queue, so each call uses
        // one request.
        val started = shadowOf(this).nextStartedActivityForResult
        // The result is matched to the request by its intent, so the screen's own result handling
        // runs with RESULT_OK and the given data.
        shadowOf(this).receiveResult(started.intent, Activity.RESULT_OK, data)
    }

    /** The stock scanner this screen opened reads [code] and hands it back. */
    private fun Activity.scan(code: String) {
        val request = shadowOf(this).nextStartedActivityForResult
        // The permission is granted before the scanner is built, so it is already held when the
        // scanner starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        // The scanner is built from the very intent the screen sent, so any extras it carries
        // reach it.
        val scanner = Robolectric.buildActivity(StockBarcodeScannerActivity::class.java, request.intent).setup().get()
        ScannerStandIn.scan(scanner, code)
        // Waiting for the scanner to finish ensures that the result read next is the one it set.
        waitUntil { scanner.isFinishing }
        // The scanner's own result code is passed back rather than a forced RESULT_OK.
        shadowOf(this).receiveResult(request.intent, shadowOf(scanner).resultCode, shadowOf(scanner).resultIntent)
    }

    /**
     * Writes a 40×30 JPEG to the app cache and returns its file Uri; the name intervention.jpg is
     * what the screen later shows for the photo.
     */
    private fun imageUri(): Uri {
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "intervention.jpg")
        val bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return Uri.fromFile(file)
    }

    /**
     * Waits for the title, opens it, then waits for a text that only the opened view shows, so the
     * next step acts on the detail and not on the list.
     */
    private fun Activity.open(title: String, shows: String) {
        waitUntil { title in composeTexts() }
        clickComposeText(title)
        waitUntil { shows in composeTexts() }
    }

    @Test
    fun aSubmittedReportMovesTheInterventionToHistory() {
        val home = signIn("tech", "tech-pass")
        val screen = home.openInterventions()
        // Valider le rapport appearing means the report form of intervention 801 is open.
        screen.open("Ascenseur bloqué au 3e étage", "Valider le rapport")

        screen.clickComposeText("Scanner")
        // The scanned code fills the article, and Ajouter materiel adds it with quantity 1.0, as
        // the next wait shows.
        screen.scan("ART-1002")
        screen.clickComposeText("Ajouter materiel")
        waitUntil { "ART-1002 Contacteur de porte cabine x 1.0" in screen.composeTexts() }
        screen.clickComposeText("Galerie")
        // The gallery pick is answered with the JPEG written above.
        screen.answer(Intent().setData(imageUri()))
        waitUntil { "intervention.jpg" in screen.composeTexts() }
        screen.type("Resolution", "Porte palière recalée")
        screen.clickComposeText("Valider le rapport")

        // The backend moves 801 to DONE and stores the sent report on it.
        waitUntil { intervention(801).getString("status") == "DONE" }
        val report = intervention(801).getJSONObject("report")
        assertEquals("Porte palière recalée", report.getString("resolutionText"))
        assertEquals("ART-1002", report.getJSONArray("materials").getJSONObject(0).getString("articleId"))
        assertEquals(1, report.getJSONArray("photos").length())
        // The screen closes after a successful send, so the list is reopened from home.
        waitUntil { screen.isFinishing }
        val again = home.openInterventions()
        waitUntil { "Porte palière bruyante" in again.composeTexts() }
        // 801 has left the pending list while Porte palière bruyante, intervention 802, stays.
        assertFalse("Ascenseur bloqué au 3e étage" in again.composeTexts())
        again.clickComposeText("Historique")
        // History now holds 801 with the resolution just sent.
        again.open("Ascenseur bloqué au 3e étage", "Resolution: Porte palière recalée")
    }

    @Test
    fun aDoneInterventionShowsItsReportAndOffersNoForm() {
        val screen = signIn("tech", "tech-pass").openInterventions()
        waitUntil { "Historique" in screen.composeTexts() }
        screen.clickComposeText("Historique")
        // The equipment line shows that the detail of the done intervention has loaded.
        screen.open("Cabine arrêtée entre deux étages", "Equipement: Électrique")

        val texts = screen.composeTexts()
        assertTrue("Cloture: Remise en service définitive" in texts)
        // A stored quantity shows here as 1, not as the 1.0 seen while a report is being edited.
        assertTrue("ART-1002 Contacteur de porte cabine x 1" in texts)
        // A done intervention offers neither a report form nor a transfer.
        assertFalse("Valider le rapport" in texts)
        assertFalse("Transferer" in texts)
    }

    @Test
    fun aReportWithoutResolutionIsRefused() {
        val screen = signIn("tech", "tech-pass").openInterventions()
        screen.open("Ascenseur bloqué au 3e étage", "Valider le rapport")

        // Submitted with the resolution left empty.
        screen.clickComposeText("Valider le rapport")

        waitUntil { "La resolution est obligatoire." in screen.composeTexts() }
        // The refusal leaves 801 PENDING in the seed.
        assertEquals("PENDING", intervention(801).getString("status"))
    }

    @Test
    fun aCreatedInterventionAppearsInMyList() {
        val screen = signIn("tech", "tech-pass").openInterventions()
        waitUntil { "Creer" in screen.composeTexts() }
        screen.clickComposeText("Creer")
        waitUntil { "Creer l'intervention" in screen.composeTexts() }

        screen.type("Motif de l'intervention", "Porte bloquée ouverte")
        screen.type("Nom du contact", "Mme Roux")
        screen.clickComposeText("Creer l'intervention")

        // The new intervention is found by its title in the seed.
        waitUntil { interventions().any { it.optString("title") == "Porte bloquée ouverte" } }
        val created = interventions().first { it.optString("title") == "Porte bloquée ouverte" }
        // It is assigned to the signed-in technician, and the contact name is stored under
        // sourcePayload.
        assertEquals("tech", created.getString("assignee"))
        assertEquals("Mme Roux", created.getJSONObject("sourcePayload").getString("contactName"))
        waitUntil { "Valider le rapport" in screen.composeTexts() }
        // After creation the screen shows the new intervention's report form and a message with
        // the number the backend gave it.
        assertTrue("Intervention ${created.getString("number")} créée." in screen.composeTexts())
        screen.clickComposeText("Fermer")
        // Closing returns to the list, which now includes the new intervention.
        waitUntil { "Porte bloquée ouverte" in screen.composeTexts() }
    }

    @Test
    fun aTransferredInterventionLeavesMyListAndReachesTheOtherTechnician() {
        val screen = signIn("tech", "tech-pass").openInterventions()
        screen.open("Porte palière bruyante", "Transferer")

        // The target technician is chosen by display name; the assertion below shows chef is the
        // username behind it.
        screen.clickComposeText("Chloé Durand (chef)")
        screen.clickComposeText("Transferer")

        waitUntil { intervention(802).getString("assignee") == "chef" }
        waitUntil { "Intervention INT-802 transférée à Chloé Durand." in screen.composeTexts() }
        // The detail reloads after the transfer, read-only now; closing it shows the list.
        waitUntil { screen.composeTexts().none { it == "Chargement de l'intervention..." || it == "Transferer a un autre technicien" } }
        screen.clickComposeText("Fermer")
        // The list reloads after the transfer.
        waitUntil { "Ascenseur bloqué au 3e étage" in screen.composeTexts() && "Porte palière bruyante" !in screen.composeTexts() }
        // A session for chef is opened directly on the backend and its pending list fetched
        // through RemoteApiService, with no UI for that user.
        val chefToken = rule.backend.openSession(rule.backend.users.getValue("chef"))
        val chefList = RemoteApiService().getTechnicianInterventions(chefToken, "pending", 200)
        assertTrue(chefList.any { it.id == 802L })
    }

    @Test
    fun anOfflineReportIsQueuedAndSentWhenTheBackendAnswers() {
        val screen = signIn("tech", "tech-pass").openInterventions()
        screen.open("Ascenseur bloqué au 3e étage", "Valider le rapport")
        // The port is kept so the backend restarts at the same address the app already uses.
        val port = URI(rule.backend.url).port
        rule.backend.stop()

        screen.type("Resolution", "Recalage hors ligne")
        screen.clickComposeText("Valider le rapport")
        // The message prefix shows the report was stored for later sending.
        waitUntil(30_000) { screen.composeTexts().any { it.startsWith("Rapport intervention enregistre hors ligne") } }
        // While the backend is down nothing reaches the seed, so 801 stays PENDING.
        assertEquals("PENDING", intervention(801).getString("status"))

        rule.backend.start(port)
        // With the backend back on the same port and the network restored, the queued report can
        // be replayed.
        networkBack()
        waitUntil(30_000) { intervention(801).getString("status") == "DONE" }
        // The replayed report carries the text typed while offline.
        assertEquals("Recalage hors ligne", intervention(801).getJSONObject("report").getString("resolutionText"))
    }

    @Test
    fun withoutInterventionAccessTheMenuHasNoEntry() {
        // chef has no Interventions entry in the technician menu.
        signIn("chef", "chef-pass").findViewById<View>(R.id.openTechnicianButton).performClick()
        assertFalse("Interventions" in dialogItems())
    }

    @Test
    fun withoutThePendingOrCreateRightThereIsNoCreation() {
        // The pending right of tech's intervention options is switched off before sign-in, so the
        // session starts with it off.
        rule.backend.users.getValue("tech").getJSONObject("permissions").getJSONObject("adminAccess")
            .getJSONObject("technicianMenuOptions").getJSONObject("intervention").put("pending", false)
        val screen = signIn("tech", "tech-pass").openInterventions()
        // Waiting for an intervention title makes sure the list has loaded before the assertions
        // check what is missing.
        waitUntil { "Cabine arrêtée entre deux étages" in screen.composeTexts() }
        assertFalse("Creer" in screen.composeTexts())
        // No text starting with En attente is shown either.
        assertFalse(screen.composeTexts().any { it.startsWith("En attente") })
    }

    @Test
    fun aFlatRowKeepsItsInstallationId() {
        // A flat row with installationId at the top level still yields an installation carrying
        // that id; single fails unless exactly one row is parsed.
        val row = TechnicianInterventionRemoteParser.parseList("""{"rows":[{"id":7,"title":"Porte bloquée","installationId":101,"code":"ASC-0101"}]}""").single()
        assertEquals(7L, row.id)
        assertEquals(101L, row.installation.id)
    }
}

/*
 * Exercises the technician safety study screen and the push messaging service against the backend
 * that BackendRule starts. The study tests sign in as the technician, open the first planned study
 * and drive the Compose form by its visible texts. They check the result on screen and also by
 * fetching study 3001 over HTTP with the technician's session token. The push tests build the
 * messaging service directly and call its callbacks, then inspect the backend's seed data, the
 * posted notification or the home badge. The offline test stops the backend, restarts it on the
 * same port and reports the network as back, so that queued work can run.
 */
package com.solbevan.mobile

import android.Manifest
import android.app.NotificationManager
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.google.firebase.messaging.RemoteMessage
import com.solbevan.mobile.data.repository.SolbevanFirebaseMessagingService
import com.solbevan.stub.objects
import org.json.JSONObject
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
import java.net.HttpURLConnection
import java.net.URL

// A tall screen, so the whole study form is laid out at once.
@Config(qualifiers = "w411dp-h2400dp")
@RunWith(RobolectricTestRunner::class)
class TechnicianSafetyStudiesTest {
    @get:Rule
    val backendRule = BackendRule()

    /**
     * Rows of planned and completed studies show this text, so the tests use it to wait for a list
     * to load and to see whether a study has left the list.
     */
    private val installation = "ASC-0101 - Résidence Les Tilleuls"

    private fun openStudies(home: MainActivity): TechnicianSafetyStudyActivity {
        home.findViewById<View>(R.id.openTechnicianButton).performClick()
        (latestDialog() as AlertDialog).listView.performItemClick(null, dialogItems().indexOf("Etudes de securite"), 0)
        return launchNext(TechnicianSafetyStudyActivity::class.java)
    }

    /** Signs in as the technician and opens the first planned study. */
    private fun openFirstStudy(): TechnicianSafetyStudyActivity {
        val screen = openStudies(signIn("tech", "tech-pass"))
        waitUntil { installation in screen.composeTexts() }
        // Clicks the first "Ouvrir" button, so the tests that follow act on study 3001.
        screen.clickComposeText("Ouvrir")
        return screen
    }

    /** Types [text] into the Compose text field labelled [label]. */
    private fun TechnicianSafetyStudyActivity.type(label: String, text: String) {
        // Picks the first node that both carries the label text and accepts text input. This skips
        // plain labels with the same words. first throws if no such field is on screen.
        composeNodes().first { node ->
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label } &&
                node.config.contains(SemanticsActions.SetText)
        }.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
    }

    /** The study as the stand-in holds it, asked as the technician. */
    private fun study(id: Long): JSONObject {
        // The token is found by looking up the session map entry whose user is "tech", so a
        // technician session must already exist.
        val token = backendRule.backend.sessions.entries.first { it.value == "tech" }.key
        val connection = URL("${backendRule.backend.url}/api/technician/safety-studies/$id").openConnection() as HttpURLConnection
        connection.setRequestProperty("Authorization", "Bearer $token")
        // Reads the whole response body as UTF-8 and keeps only its "study" object.
        return JSONObject(connection.inputStream.readBytes().toString(Charsets.UTF_8)).getJSONObject("study")
    }

    @Test
    fun studyStartedEditedSavedAndCompletedReachesHistory() {
        val screen = openFirstStudy()
        waitUntil { "Observations" in screen.composeTexts() }
        screen.type("Observations", "Portes palières conformes")
        // Two controls added before the save and a third after it, each its own card.
        screen.clickComposeText("Ajouter un controle")
        waitUntil { "Controle effectue" in screen.composeTexts() }
        screen.clickComposeText("Ajouter un controle")
        // Counting the cards makes sure the second click added a separate card instead of only
        // showing the first one again.
        waitUntil { screen.composeTexts().count { it == "Controle effectue" } == 2 }
        screen.clickComposeText("Sauvegarder")
        waitUntil { "Brouillon de l'étude enregistré." in screen.composeTexts() }
        assertEquals("Portes palières conformes", study(3001).getString("observations"))
        // The saved study holds 4 checklist items, a count that includes the two controls added
        // just before the save.
        assertEquals(4, study(3001).getJSONArray("checklistItems").length())
        screen.clickComposeText("Ajouter un controle")
        waitUntil { screen.composeTexts().count { it == "Controle effectue" } == 3 }

        screen.clickComposeText("Finaliser")
        waitUntil { "Étude de sécurité finalisée." in screen.composeTexts() }
        assertEquals("COMPLETED", study(3001).getString("status"))
        // After a third control and finalisation the study holds 5 items with 5 distinct ids, so
        // the control added after the save got an id of its own.
        assertEquals(5, study(3001).getJSONArray("checklistItems").objects().map { it.getLong("id") }.toSet().size)
        // A finalised study no longer shows in the planned list; it must then turn up under
        // history.
        assertFalse(installation in screen.composeTexts())

        screen.clickComposeText("Historique")
        waitUntil { installation in screen.composeTexts() }
    }

    @Test
    fun controlsAddedToAStudyFromHistoryShowAgainWhenReopened() {
        val screen = openFirstStudy()
        waitUntil { "Finaliser" in screen.composeTexts() }
        screen.clickComposeText("Finaliser")
        waitUntil { "Étude de sécurité finalisée." in screen.composeTexts() }
        screen.clickComposeText("Historique")
        waitUntil { "Consulter" in screen.composeTexts() }

        screen.clickComposeText("Consulter")
        waitUntil { "Ajouter un controle" in screen.composeTexts() }
        // Adds two controls to a study that is already completed, opened from history.
        repeat(2) { screen.clickComposeText("Ajouter un controle") }
        waitUntil { screen.composeTexts().count { it == "Controle effectue" } == 2 }
        // Finds the back button by its content description, since it has no text to click by.
        screen.composeNodes().first { it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().contains("Retour") }
            .config[SemanticsActions.OnClick].action!!.invoke()
        waitUntil { "Consulter" in screen.composeTexts() }
        screen.clickComposeText("Consulter")

        // Reopening the same study must show the two added controls again, so they were kept when
        // leaving the screen.
        waitUntil { screen.composeTexts().count { it == "Controle effectue" } == 2 }
    }

    @Test
    fun aControlAddedAfterARemovalIsSavedAsItsOwnItem() {
        val screen = openFirstStudy()
        waitUntil { "Ajouter un controle" in screen.composeTexts() }
        repeat(2) { screen.clickComposeText("Ajouter un controle") }
        waitUntil { screen.composeTexts().count { it == "Controle effectue" } == 2 }
        // Removes the first control card, leaving one card before the next add.
        screen.clickComposeText("Retirer")
        screen.clickComposeText("Ajouter un controle")

        screen.clickComposeText("Sauvegarder")
        waitUntil { "Brouillon de l'étude enregistré." in screen.composeTexts() }
        // 2 added − 1 removed + 1 added gives 3 cards on screen after the save.
        assertEquals(3, screen.composeTexts().count { it == "Controle effectue" })
        val items = study(3001).getJSONArray("checklistItems").objects()
        // The saved items have 4 distinct definition codes and 4 distinct ids, so the control
        // added after the removal did not reuse the removed item's code or id.
        assertEquals(4, items.map { it.getString("definitionCode") }.toSet().size)
        assertEquals(4, items.map { it.getLong("id") }.toSet().size)
        screen.clickComposeText("Finaliser")
        waitUntil { "Étude de sécurité finalisée." in screen.composeTexts() }
    }

    @Test
    fun newPushTokenReachesTheBackend() {
        signIn("tech", "tech-pass")
        // Builds and creates the messaging service directly, as the system would when a push
        // arrives.
        val service = Robolectric.buildService(SolbevanFirebaseMessagingService::class.java).create().get()

        service.onNewToken("jeton-fcm-1")

        val tokens = backendRule.backend.seed.getJSONArray("pushTokens")
        // The backend appends tokens to the seed's pushTokens array, so the test waits for exactly
        // one entry.
        waitUntil { tokens.length() == 1 }
        assertEquals("tech", tokens.getJSONObject(0).getString("username"))
        assertEquals("jeton-fcm-1", tokens.getJSONObject(0).getString("token"))
    }

    @Test
    fun interventionPushPostsTheNotification() {
        signIn("tech", "tech-pass")
        val app = RuntimeEnvironment.getApplication()
        // Robolectric denies the notification permission unless it is granted, and without it
        // nothing would be posted.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val service = Robolectric.buildService(SolbevanFirebaseMessagingService::class.java).create().get()

        service.onMessageReceived(
            RemoteMessage.Builder("solbevan@fcm.googleapis.com")
                .addData("type", "technician_intervention")
                .addData("pendingCount", "2")
                .build()
        )

        // single fails unless exactly one notification was posted.
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("2 interventions en attente.", shadowOf(posted).contentText)
    }

    @Test
    fun homeBadgeCountsThePendingInterventionsAPushReported() {
        val home = signIn("tech", "tech-pass")
        val service = Robolectric.buildService(SolbevanFirebaseMessagingService::class.java).create().get()
        service.onMessageReceived(
            RemoteMessage.Builder("solbevan@fcm.googleapis.com")
                .addData("type", "technician_intervention")
                .addData("pendingCount", "3")
                .build()
        )

        // A MainActivity created after the push shows the count of 3 on its badge.
        Robolectric.buildActivity(MainActivity::class.java).setup()
            .get().findViewById<android.widget.TextView>(R.id.technicianInterventionBadge).let { badge ->
                assertTrue(badge.isShown)
                assertEquals("3", badge.text.toString())
            }
        // The home screen opened before the push does not show the badge, so the count is applied
        // when an activity is set up, not sent to one that is already open.
        assertFalse(home.findViewById<View>(R.id.technicianInterventionBadge).isShown)
    }

    @Test
    fun completionWithoutBackendIsQueuedAndReplayed() {
        val screen = openFirstStudy()
        waitUntil { "Finaliser" in screen.composeTexts() }
        // The port is kept so the backend can restart at the same URL the app was pointed to.
        val port = URL(backendRule.backend.url).port
        backendRule.backend.stop()

        screen.clickComposeText("Finaliser")

        // Allows 30 seconds for the failed request to give up and the offline message to appear.
        waitUntil(30_000) { "Etude enregistree hors ligne. Synchronisation automatique a la reconnexion." in screen.composeTexts() }
        backendRule.backend.start(port)
        // Robolectric sends no network events on its own, so the queued completion would not run
        // without this.
        networkBack()
        // runCatching counts any failed request as "not completed yet", so the wait keeps polling.
        waitUntil { runCatching { study(3001).getString("status") }.getOrNull() == "COMPLETED" }
    }
}

/*
 * Runs the idea box screen end to end under Robolectric. Each test signs in as a seeded user and
 * opens the screen from the home tile through openFromHome. It then acts on views and checks both
 * the UI and what the backend holds, read back through RemoteApiService with the session's token.
 * BackendRule provides that backend and its seed for each test, so every test starts from the same
 * ideas, reviewers and mail templates. The tests cover a submission, review actions, saving
 * templates, a refused submission, and which parts are hidden without rights.
 */
package com.solbevan.mobile

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solbevan.mobile.data.remote.RemoteApiService
import com.solbevan.mobile.presentation.shared.SessionManager
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The idea box, from the home tile, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class IdeaBoxTest {
    @get:Rule val rule = BackendRule()

    /**
     * Both are getters, so each use builds a new service and reads the token stored by the latest
     * sign-in, not one captured when the test object was built.
     */
    private val api get() = RemoteApiService()
    private val token get() = SessionManager(RuntimeEnvironment.getApplication()).getAuthToken()

    /**
     * Passwords follow the seeded pattern name-pass, so only a username is passed. The returned
     * screen is ready for assertions only after the check below holds, that is, once either list
     * rows or the empty text are shown.
     */
    private fun openFromHome(username: String): IdeaBoxActivity {
        val home = signIn(username, "$username-pass")
        home.findViewById<View>(R.id.openIdeaBoxButton).performClick()
        val screen = launchNext(IdeaBoxActivity::class.java)
        // My ideas are listed, or their empty text shown, once the module has loaded.
        waitUntil {
            screen.findViewById<RecyclerView>(R.id.myIdeasRecycler).adapter!!.itemCount > 0 ||
                screen.findViewById<View>(R.id.myIdeasEmptyText).visibility == View.VISIBLE
        }
        return screen
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun submitAnIdeaAndListMine() {
        val screen = openFromHome("tech")
        screen.findViewById<TextView>(R.id.ideaTitleInput).text = "Gants isolants"
        screen.findViewById<TextView>(R.id.ideaMessageInput).text = "Une paire par véhicule."
        screen.findViewById<View>(R.id.submitIdeaButton).performClick()

        // The backend must hold the new idea as PENDING before the list is looked at.
        waitUntil { api.getIdeaBoxModule(token).myIdeas.any { it.title == "Gants isolants" && it.status == "PENDING" } }
        val list = screen.findViewById<RecyclerView>(R.id.myIdeasRecycler)
        // Two rows are expected: the one seeded idea of this user, which the refused-submission
        // test counts, and the new one, which is listed first.
        waitUntil { list.adapter!!.itemCount == 2 && list.itemAt(0).text(R.id.titleText) == "Titre : Gants isolants" }
        assertEquals("Idée envoyée.", screen.findViewById<TextView>(R.id.flashMessageText).text.toString())
        // The submitter's own row keeps its actions row hidden.
        assertEquals(View.GONE, list.itemAt(0).findViewById<View>(R.id.actionsRow).visibility)
    }

    @Test
    fun aReviewerAcceptsOneIdeaAndMarksAnotherImplemented() {
        val screen = openFromHome("chef")
        val review = screen.findViewById<RecyclerView>(R.id.reviewIdeasRecycler)
        waitUntil { review.adapter!!.itemCount == 2 }
        // Rows are found by their title text, not by position, and row is called again inside each
        // check, so the lookups never depend on row order.
        fun row(title: String) = (0 until review.adapter!!.itemCount).map { review.itemAt(it) }.first { it.text(R.id.titleText) == "Titre : $title" }

        row("Badge d'accès unique").findViewById<View>(R.id.acceptButton).performClick()
        waitUntil { row("Badge d'accès unique").text(R.id.statusText) == "Statut : Acceptee" }
        row("Check-list photo").findViewById<View>(R.id.implementButton).performClick()
        waitUntil { row("Check-list photo").text(R.id.statusText) == "Statut : Implementee" }

        val held = api.getIdeaBoxModule(token).reviewIdeas.associate { it.ideaId to it.status }
        // Stored statuses are upper-case codes while the rows show French labels. Ids 1 and 2 are
        // the two seeded ideas awaiting review.
        assertEquals(mapOf(1L to "ACCEPTED", 2L to "IMPLEMENTED"), held)
    }

    @Test
    fun aManagerSavesTheMailTemplates() {
        val screen = openFromHome("admin")
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.configCard).visibility)
        val subject = screen.findViewById<TextView>(R.id.acceptedSubjectTemplateInput)
        // The subject field is filled from the backend's config after the screen opens, so the
        // seeded template must appear before it is overwritten. The {user_full_name} placeholder
        // is kept in the new text.
        waitUntil { subject.text.toString() == "Idee acceptee - {user_full_name}" }
        subject.text = "Bravo {user_full_name} !"
        screen.findViewById<View>(R.id.saveIdeaConfigButton).performClick()

        waitUntil { api.getIdeaBoxModule(token).config.acceptedSubjectTemplate == "Bravo {user_full_name} !" }
        waitUntil { screen.findViewById<TextView>(R.id.flashMessageText).text.toString() == "Modèles enregistrés." }
    }

    @Test
    fun anIdeaWithoutMessageIsRefused() {
        val screen = openFromHome("tech")
        screen.findViewById<TextView>(R.id.ideaTitleInput).text = "Sans message"
        screen.findViewById<View>(R.id.submitIdeaButton).performClick()

        // No wait here, because the refusal is shown before any request. The backend still holds
        // only the single seeded idea of this user.
        assertEquals("Le titre et le message sont obligatoires.", screen.findViewById<TextView>(R.id.flashMessageText).text.toString())
        assertEquals(1, api.getIdeaBoxModule(token).myIdeas.size)
    }

    @Test
    fun withoutTheRightsThereIsNoReviewNoTemplatesAndNoTile() {
        val screen = openFromHome("tech")
        assertEquals(View.GONE, screen.findViewById<View>(R.id.reviewSection).visibility)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.configCard).visibility)
        screen.finish()

        // A new home activity is built only so that logout can be clicked. launchNext then takes
        // the login screen that logout starts, before the other user signs in.
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        home.findViewById<View>(R.id.logoutButton).performClick()
        launchNext(LoginActivity::class.java)
        val other = signIn("atelier", "atelier-pass")
        // This user lacks the idea box right, so the home tile itself is gone.
        assertEquals(View.GONE, other.findViewById<View>(R.id.openIdeaBoxButton).visibility)
    }
}

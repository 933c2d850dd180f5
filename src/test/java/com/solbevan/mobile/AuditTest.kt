/*
 * Exercises the admin audit screen under Robolectric, with BackendRule supplying the backend. It
 * checks three paths: an admin opens the screen from the home tile and changes its filters, a
 * non-admin is refused, and a cleared session closes the screen. Each test signs in first and then
 * works through the views. It waits on view state before asserting, because the dashboard fills in
 * after loading, and it reads results as row titles from the dashboard containers.
 */
package com.solbevan.mobile

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The admin audit dashboard, from the home tile, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class AuditTest {
    /**
     * The expired-session test reads this rule's backend to clear its sessions after the app has
     * signed in.
     */
    @get:Rule val rule = BackendRule()

    /** The titles of the rows a dashboard list shows. */
    private fun AuditActivity.rowTitles(container: Int): List<String> {
        // Assumes every child row of the container has a rowTitleText view; a row without one
        // makes findViewById return null and the text read fails.
        val group = findViewById<ViewGroup>(container)
        return (0 until group.childCount).map { group.getChildAt(it).findViewById<TextView>(R.id.rowTitleText).text.toString() }
    }

    @Test
    fun theDashboardFollowsTheDaysFilter() {
        val home = signIn("admin", "admin-pass")
        home.findViewById<View>(R.id.openAuditButton).performClick()
        val screen = launchNext(AuditActivity::class.java)
        val content = screen.findViewById<View>(R.id.contentContainer)
        // Rows are read only after contentContainer turns visible, because the lists are empty
        // until loading ends.
        waitUntil { content.visibility == View.VISIBLE }

        // The last 30 days: the requests just served and the seeded events of 3 and 12 days ago.
        val recent = screen.rowTitles(R.id.recentEventsContainer)
        // This login row comes from the sign-in made at the start of this test, so it always falls
        // inside the default window.
        assertTrue(recent.contains("POST /api/auth/login · anonyme"))
        assertTrue(recent.contains("POST /api/vehicle-requests/3/review · chef"))
        // The idea-box config event must be absent from the default range, which shows the window
        // is applied.
        assertFalse(recent.contains("PUT /api/idea-box/config · admin"))
        assertEquals(4, screen.findViewById<ViewGroup>(R.id.kpiContainer).childCount)

        // The new days and limit take effect only when the filters are applied.
        screen.findViewById<TextView>(R.id.daysInputEditText).text = "60"
        screen.findViewById<TextView>(R.id.limitInputEditText).text = "3"
        screen.findViewById<View>(R.id.applyFiltersButton).performClick()

        // With limit 3, the recent list is cut to exactly three rows even though the 60-day window
        // holds more events.
        waitUntil { screen.rowTitles(R.id.recentEventsContainer).size == 3 }
        assertTrue(screen.rowTitles(R.id.topUsersContainer).contains("admin"))
        // Refresh must keep the typed values: the daily list still shows at least five days, and
        // the days field still reads 60.
        screen.findViewById<View>(R.id.refreshButton).performClick()
        waitUntil { screen.rowTitles(R.id.dailyContainer).size >= 5 }
        assertEquals("60", screen.findViewById<TextView>(R.id.daysInputEditText).text.toString())
    }

    @Test
    fun aNonAdminHasNoTileAndIsDenied() {
        val home = signIn("tech", "tech-pass")
        assertEquals(View.GONE, home.findViewById<View>(R.id.openAuditButton).visibility)

        // Builds the screen directly, without the hidden tile, to check that the screen itself
        // refuses a non-admin.
        val screen = Robolectric.buildActivity(AuditActivity::class.java).setup().get()
        waitUntil { screen.findViewById<View>(R.id.accessDeniedText).visibility == View.VISIBLE }
        assertEquals(View.GONE, screen.findViewById<View>(R.id.contentContainer).visibility)
    }

    @Test
    fun anExpiredSessionSendsTheAdminToLogin() {
        val home = signIn("admin", "admin-pass")
        // After this, the app still holds a token that the backend no longer accepts, so the audit
        // load fails.
        rule.backend.sessions.clear()
        home.findViewById<View>(R.id.openAuditButton).performClick()
        val screen = launchNext(AuditActivity::class.java)
        waitUntil { screen.isFinishing }
        // Expects the login screen to be the next activity started after the audit screen
        // finishes.
        launchNext(LoginActivity::class.java)
    }
}

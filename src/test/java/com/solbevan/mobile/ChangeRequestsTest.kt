/*
 * Covers installation change requests under Robolectric. A technician sees his own requests and a
 * before/after comparison, an admin approves and rejects pending ones, and a technician has no
 * pending-requests entry in settings. The backend's seed JSON supplies the starting data. It is
 * also where the review results are checked afterwards, through the request and installation
 * lookups.
 */
package com.solbevan.mobile

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.solbevan.stub.objects
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChangeRequestsTest {
    @get:Rule
    val backendRule = BackendRule()

    /**
     * Looks up a change request by requestId in the live seed, so it reflects changes made by the
     * screen's calls; first throws if no request matches.
     */
    private fun request(id: Long) =
        backendRule.backend.seed.getJSONArray("changeRequests").objects().first { it.getLong("requestId") == id }

    /**
     * Looks up an installation by id in the same seed; this is how the test sees whether a review
     * changed the installation.
     */
    private fun installation(id: Long) =
        backendRule.backend.seed.getJSONArray("installations").objects().first { it.getLong("id") == id }

    @Test
    fun myRequestsListAndComparison() {
        val home = signIn("tech", "tech-pass")
        home.findViewById<View>(R.id.openInstallationChangesButton).performClick()
        val screen = launchNext(MyRequestsActivity::class.java)
        val list = screen.findViewById<RecyclerView>(R.id.requestsRecycler)

        // The second row's sheet must show the old code 4521 before and the new code 7788 after.
        list.itemAt(1).performClick()

        val sheet = latestDialog()
        assertTrue(sheet.findViewById<TextView>(R.id.beforeText).text.contains("4521"))
        assertTrue(sheet.findViewById<TextView>(R.id.afterText).text.contains("7788"))
        assertEquals(2, list.adapter!!.itemCount)
    }

    @Test
    fun reviewerApprovesAndRejectsPendingRequests() {
        val home = signIn("admin", "admin-pass")
        home.findViewById<View>(R.id.openInstallationChangesButton).performClick()
        (latestDialog() as AlertDialog).listView.performItemClick(null, 1, 1)
        // For an admin, the tile opens a chooser dialog first, and its second entry leads to the
        // pending-requests list.
        val screen = launchNext(AdminRequestsActivity::class.java)
        val list = screen.findViewById<RecyclerView>(R.id.pendingRecycler)

        // Approving removes the row from the list and applies request 501 to installation 101, so
        // its digicode becomes 7788.
        list.itemAt(0).findViewById<View>(R.id.approveButton).performClick()
        waitUntil { list.adapter!!.itemCount == 1 }
        assertEquals("APPROVED", request(501).getString("status"))
        assertEquals("7788", installation(101).getString("digicode"))

        // Rejecting the remaining request stores the admin comment and leaves installation 102's
        // address unchanged.
        list.itemAt(0).findViewById<View>(R.id.rejectButton).performClick()
        waitUntil { list.adapter!!.itemCount == 0 }
        assertEquals("REJECTED", request(502).getString("status"))
        assertEquals("Refuse par admin", request(502).getString("adminComment"))
        assertEquals("3 place du Marché", installation(102).getString("address"))
    }

    @Test
    fun userWithoutTheRightSeesNoPendingRequests() {
        val home = signIn("tech", "tech-pass")

        home.findViewById<View>(R.id.openInstallationChangesButton).performClick()
        launchNext(MyRequestsActivity::class.java)

        home.findViewById<View>(R.id.openSettingsButton).performClick()
        val settings = launchNext(SettingsActivity::class.java)
        // The settings screen is read only after accountIdValue is filled, so the button's
        // visibility reflects the loaded account rights.
        waitUntil { settings.findViewById<TextView>(R.id.accountIdValue).text.isNotEmpty() }
        assertFalse(settings.findViewById<View>(R.id.managePendingRequestsButton).isShown)
    }
}

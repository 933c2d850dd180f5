/*
 * Checks the OneDrive browser and the Sigma4 lift screen, both opened from the dialog behind the
 * technician tile, and which roles see that tile and its entries. openEntry taps the tile, clicks
 * the entry's row in the newest AlertDialog at the entry's index among the dialog items, and
 * returns the activity started next. Both screens are read and clicked by their shown texts rather
 * than by view ids. The offline test relies on the first open having stored the listing locally.
 */
package com.solbevan.mobile

import android.content.Intent
import android.view.View
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The OneDrive browser and the Sigma4 lifts, from the technician menu, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class OneDriveAndLiftsTest {
    @get:Rule val rule = BackendRule()

    private fun <T : android.app.Activity> openEntry(home: MainActivity, entry: String, type: Class<T>): T {
        home.findViewById<View>(R.id.openTechnicianButton).performClick()
        (latestDialog() as AlertDialog).listView.performItemClick(null, dialogItems().indexOf(entry), 0)
        return launchNext(type)
    }

    @Test
    fun browsingIntoAFolderAndBackUp() {
        val screen = openEntry(signIn("tech", "tech-pass"), "OneDrive", OneDriveActivity::class.java)
        // The root listing has loaded once this folder name shows.
        waitUntil { "Notices constructeurs" in screen.composeTexts() }
        assertTrue("Documents techniques Solbevan" in screen.composeTexts())

        screen.clickComposeText("Notices constructeurs")
        waitUntil { "Schindler 3300 - notice.pdf" in screen.composeTexts() }
        // The breadcrumbs: the root, then the folder opened.
        assertTrue(listOf("Documents techniques", "Notices constructeurs").all { it in screen.composeTexts() })
        // A folder from the root is no longer listed inside the opened folder.
        assertFalse("Plans de gaine" in screen.composeTexts())

        // Dossier parent goes up one level, back to the root listing.
        screen.clickComposeText("Dossier parent")
        waitUntil { "Plans de gaine" in screen.composeTexts() }
        assertFalse("Schindler 3300 - notice.pdf" in screen.composeTexts())
    }

    @Test
    fun openingAFileOpensItsWebLink() {
        val screen = openEntry(signIn("tech", "tech-pass"), "OneDrive", OneDriveActivity::class.java)
        waitUntil { "Plans de gaine" in screen.composeTexts() }
        screen.clickComposeText("Plans de gaine")
        waitUntil { "ASC-0101 Tilleuls.dwg" in screen.composeTexts() }

        screen.clickComposeText("ASC-0101 Tilleuls.dwg")

        // Opening a file starts ACTION_VIEW on its web link; the intent is read as the next
        // started activity.
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(
            "https://solbevan-my.sharepoint.example/personal/technique/Documents/Plans/ASC-0101.dwg",
            intent.dataString
        )
    }

    @Test
    fun offlineTheCachedListingIsShown() {
        val home = signIn("tech", "tech-pass")
        val first = openEntry(home, "OneDrive", OneDriveActivity::class.java)
        waitUntil { "Notices constructeurs" in first.composeTexts() }
        // The backend stops after the first listing, so the second open must fall back to the
        // stored copy.
        rule.backend.stop()

        val second = openEntry(home, "OneDrive", OneDriveActivity::class.java)

        // The wait is longer here, as the failed request comes before the cached listing.
        waitUntil(30_000) { "Notices constructeurs" in second.composeTexts() }
        assertTrue("Mode hors reseau: dossier charge depuis le cache local." in second.composeTexts())
    }

    @Test
    fun selectingASecondLiftShowsItsStatus() {
        val screen = openEntry(signIn("tech", "tech-pass"), "Ascenseurs Sigma4", Sigma4LiftsActivity::class.java)
        waitUntil { "ASC-0202 Centre Hospitalier" in screen.composeTexts() }
        // Each lift shows its name and state joined by a middle dot.
        assertTrue("ASC-0101 Résidence Les Tilleuls · En service" in screen.composeTexts())

        // The first lift's status shows before the user picks another.
        screen.clickComposeText("Etat en temps reel")
        waitUntil { "door: fermée" in screen.composeTexts() }
        // Parc returns to the list of lifts.
        screen.clickComposeText("Parc")
        waitUntil { "ASC-0202 Centre Hospitalier" in screen.composeTexts() }
        screen.clickComposeText("ASC-0202 Centre Hospitalier")
        screen.clickComposeText("Etat en temps reel")

        // The second lift's fault and open door show once its live status has loaded.
        waitUntil { "fault: défaut variateur" in screen.composeTexts() }
        assertTrue("ASC-0202 Centre Hospitalier · À l'arrêt" in screen.composeTexts())
        assertTrue("door: ouverte" in screen.composeTexts())
    }

    @Test
    fun menuOffersNeitherEntryWithoutItsRight() {
        // chef has the technician menu but neither right.
        val chef = signIn("chef", "chef-pass")
        chef.findViewById<View>(R.id.openTechnicianButton).performClick()
        // The dialog lists neither entry for chef.
        assertFalse("OneDrive" in dialogItems())
        assertFalse("Ascenseurs Sigma4" in dialogItems())
    }

    @Test
    fun oneDriveRightAloneShowsTheTechnicianTile() {
        // atelier has no technician section, only the OneDrive right: the tile shows for it alone.
        val atelier = signIn("atelier", "atelier-pass")
        // isShown also requires every parent to be visible, so the tile is truly on screen.
        assertTrue(atelier.findViewById<View>(R.id.openTechnicianButton).isShown)
        atelier.findViewById<View>(R.id.openTechnicianButton).performClick()
        // The dialog holds the OneDrive entry and nothing else.
        assertEquals(listOf("OneDrive"), dialogItems())
    }
}

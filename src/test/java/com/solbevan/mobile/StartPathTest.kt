/*
 * Checks the way into the app: sign-in, login errors, logout, the launcher's routing by saved
 * session, and text contrast on the login, home and stock screens. Each test runs against the
 * backend that BackendRule supplies and reads session state through a fresh SessionManager.
 */
package com.solbevan.mobile

import android.widget.EditText
import android.widget.TextView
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
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StartPathTest {
    @get:Rule
    val backendRule = BackendRule()

    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun signInShowsHomeWithUserName() {
        val home = signIn("admin", "admin-pass")

        assertTrue(home.findViewById<TextView>(R.id.userInfoText).text.contains("Alice Martin"))
        assertTrue(SessionManager(app).hasSession())
    }

    @Test
    fun wrongPasswordOrEmptyFieldShowsError() {
        // The launcher is built with no saved session, so the test expects the next activity to be
        // the login screen.
        Robolectric.buildActivity(LauncherActivity::class.java).setup()
        val login = launchNext(LoginActivity::class.java)
        val button = login.findViewById<android.view.View>(R.id.loginButton)

        login.findViewById<EditText>(R.id.usernameInput).setText("admin")
        // With only the username filled, the toast is checked at once with no wait, so the
        // empty-field check is expected to happen before any network call.
        button.performClick()
        assertEquals(app.getString(R.string.login_fill_fields), ShadowToast.getTextOfLatestToast())

        login.findViewById<EditText>(R.id.passwordInput).setText("wrong")
        button.performClick()
        // The wrong password goes to the server, so the test polls for the toast. Afterwards the
        // button must be usable again, the screen still open and no session stored.
        waitUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.login_invalid) }
        assertTrue(button.isEnabled)
        assertFalse(login.isFinishing)
        assertFalse(SessionManager(app).hasSession())
    }

    @Test
    fun textReadsInTheAppsNightMode() {
        fun assertReadable(what: String, text: Int, background: Int) =
            assertTrue("$what: contrast too low", androidx.core.graphics.ColorUtils.calculateContrast(text, background) >= 4.5)
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // The window background comes from the login theme's colorBackground attribute; passing
        // true to resolveAttribute follows references down to the colour value.
        val windowBackground = android.util.TypedValue().also { login.theme.resolveAttribute(android.R.attr.colorBackground, it, true) }.data
        assertReadable("login title", login.findViewById<TextView>(R.id.loginTitle).currentTextColor, windowBackground)

        val home = signIn("admin", "admin-pass")
        home.findViewById<android.view.View>(R.id.openStockButton).performClick()
        // The stock screen's dark Compose scheme: its text on its surface and on its background.
        val stock = launchNext(StockActivity::class.java)
        assertReadable("stock card text", stock.getColor(R.color.home_module_label), stock.getColor(R.color.home_module_surface))
        assertReadable("stock page text", stock.getColor(R.color.home_module_label), stock.getColor(R.color.md_theme_dark_background))
        assertReadable("home module label", home.getColor(R.color.home_module_label), home.getColor(R.color.home_page_background))
    }

    @Test
    fun logoutReturnsToLogin() {
        val home = signIn("tech", "tech-pass")

        home.findViewById<android.view.View>(R.id.logoutButton).performClick()

        launchNext(LoginActivity::class.java)
        assertFalse(SessionManager(app).hasSession())
    }

    @Test
    fun launcherRoutesBySession() {
        // Signing in stores a session, so the launcher built next must route to MainActivity and
        // not to login.
        signIn("tech", "tech-pass")

        Robolectric.buildActivity(LauncherActivity::class.java).setup()

        launchNext(MainActivity::class.java)
    }
}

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
        Robolectric.buildActivity(LauncherActivity::class.java).setup()
        val login = launchNext(LoginActivity::class.java)
        val button = login.findViewById<android.view.View>(R.id.loginButton)

        login.findViewById<EditText>(R.id.usernameInput).setText("admin")
        button.performClick()
        assertEquals(app.getString(R.string.login_fill_fields), ShadowToast.getTextOfLatestToast())

        login.findViewById<EditText>(R.id.passwordInput).setText("wrong")
        button.performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.login_invalid) }
        assertTrue(button.isEnabled)
        assertFalse(login.isFinishing)
        assertFalse(SessionManager(app).hasSession())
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
        signIn("tech", "tech-pass")

        Robolectric.buildActivity(LauncherActivity::class.java).setup()

        launchNext(MainActivity::class.java)
    }
}

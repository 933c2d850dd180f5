package com.solbevan.mobile

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.solbevan.mobile.util.BackendEndpoint
import com.solbevan.stub.StubBackend
import org.junit.Assert.fail
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Starts the backend stand-in in-process and points the app's clients at it. */
class BackendRule : ExternalResource() {
    lateinit var backend: StubBackend

    override fun before() {
        backend = StubBackend().start()
        System.setProperty(BackendEndpoint.PROPERTY, backend.url)
    }

    override fun after() {
        backend.stop()
        System.clearProperty(BackendEndpoint.PROPERTY)
    }
}

/** Runs the main looper until [condition] holds, while the app's background calls complete. */
fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        shadowOf(Looper.getMainLooper()).idle()
        if (System.currentTimeMillis() > deadline) fail("condition not met in ${timeoutMs}ms")
        Thread.sleep(10)
    }
}

/** The activity the app started last, created and shown as the system would. */
fun <T : Activity> launchNext(type: Class<T>): T {
    val intent: Intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        ?: error("no activity was started")
    check(intent.component?.className == type.name) { "expected ${type.name}, got ${intent.component?.className}" }
    return Robolectric.buildActivity(type, intent).setup().get()
}

/** Starts the app as its launcher icon does and signs in through the login screen. */
fun signIn(username: String, password: String): MainActivity {
    Robolectric.buildActivity(LauncherActivity::class.java).setup()
    val login = launchNext(LoginActivity::class.java)
    login.findViewById<android.widget.EditText>(R.id.usernameInput).setText(username)
    login.findViewById<android.widget.EditText>(R.id.passwordInput).setText(password)
    login.findViewById<android.view.View>(R.id.loginButton).performClick()
    waitUntil { login.isFinishing }
    return launchNext(MainActivity::class.java)
}

/** The dialog shown last (alert dialogs and bottom sheets alike). */
fun latestDialog(): android.app.Dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog() ?: error("no dialog shown")

/** The view holder at [position] of a laid-out list, after the main looper has run. */
fun androidx.recyclerview.widget.RecyclerView.itemAt(position: Int): android.view.View {
    waitUntil { adapter!!.itemCount > position }
    measure(
        android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY),
        android.view.View.MeasureSpec.makeMeasureSpec(4000, android.view.View.MeasureSpec.AT_MOST)
    )
    layout(0, 0, 1080, 4000)
    return findViewHolderForAdapterPosition(position)!!.itemView
}

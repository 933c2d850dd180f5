package com.solbevan.mobile

import android.app.Activity
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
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
        // Frames come one per 16 ms of the test clock, so an endless animation (a spinner) can't
        // keep the main looper busy forever.
        org.robolectric.shadows.ShadowChoreographer.setPaused(true)
        org.robolectric.shadows.ShadowChoreographer.setFrameDelay(java.time.Duration.ofMillis(16))
        backend = StubBackend().start()
        System.setProperty(BackendEndpoint.PROPERTY, backend.url)
        // The app starts here (lazyApplication in robolectric.properties), once the stand-in is up:
        // MaintenanceApp.onCreate reaches the backend and initialises WorkManager on demand. The
        // test acts once its start-up calls (push token, update check) are done; its message loop
        // goes on.
        val loop = maintenanceAppField("communicationNotificationJob")
        kotlinx.coroutines.runBlocking { kotlinx.coroutines.withTimeoutOrNull(20_000) { appJob().children.filter { it != loop }.toList().forEach { it.join() } } }
    }

    override fun after() {
        // The app's process ends with the test: its start-up jobs and polling loop stop with it.
        appJob().cancel()
        // The app keeps one database per process; each test is a new process for the app.
        val instance = com.solbevan.mobile.data.local.offline.OfflineDatabase::class.java.getDeclaredField("INSTANCE")
        instance.isAccessible = true
        (instance.get(null) as? com.solbevan.mobile.data.local.offline.OfflineDatabase)?.close()
        instance.set(null, null)
        val stockInstance = com.solbevan.mobile.data.local.stock.StockDatabase::class.java.getDeclaredField("instance")
        stockInstance.isAccessible = true
        (stockInstance.get(null) as? com.solbevan.mobile.data.local.stock.StockDatabase)?.close()
        stockInstance.set(null, null)
        // WorkManager too: the next test's app initialises its own.
        listOf("sDefaultInstance", "sDelegatedInstance").forEach { name ->
            androidx.work.impl.WorkManagerImpl::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        androidx.startup.AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        backend.stop()
        // Robolectric empties the main looper between tests, dropping the frame Compose's main
        // dispatcher had scheduled; without this it would wait for that frame forever.
        val dispatcher = androidx.compose.ui.platform.AndroidUiDispatcher.Main[kotlin.coroutines.ContinuationInterceptor]
        listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch").forEach { name ->
            androidx.compose.ui.platform.AndroidUiDispatcher::class.java.getDeclaredField(name).apply { isAccessible = true }.setBoolean(dispatcher, false)
        }
        System.clearProperty(BackendEndpoint.PROPERTY)
    }
}

/** Runs the main looper until [condition] holds, while the app's background calls complete. */
fun waitUntil(timeoutMs: Long = 20_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        // A frame's worth of time lets Compose recompose and lay out as well.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16))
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

/** The Compose semantics nodes an activity shows, merged as a user perceives them. */
@OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
fun Activity.composeNodes(): List<androidx.compose.ui.semantics.SemanticsNode> {
    fun find(view: android.view.View): androidx.compose.ui.platform.ViewRootForTest? =
        view as? androidx.compose.ui.platform.ViewRootForTest
            ?: (view as? android.view.ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
    val root = find(window.decorView) ?: return emptyList()
    // Robolectric draws no frames, and Compose lays out changed content while drawing: lay it out
    // here, as Compose's own test rule does.
    root.measureAndLayoutForTest()
    return root.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true)
}

/** All the texts an activity's Compose content shows. */
fun Activity.composeTexts(): List<String> = composeNodes().flatMap { node ->
    node.config.getOrNull(androidx.compose.ui.semantics.SemanticsProperties.Text).orEmpty().map { it.text }
}

/** Clicks the [index]th clickable Compose element whose text is [label]. */
fun Activity.clickComposeText(label: String, index: Int = 0) {
    val action = composeNodes().filter { node ->
        node.config.getOrNull(androidx.compose.ui.semantics.SemanticsProperties.Text).orEmpty().any { it.text == label } &&
            node.config.contains(androidx.compose.ui.semantics.SemanticsActions.OnClick)
    }[index].config[androidx.compose.ui.semantics.SemanticsActions.OnClick].action
    action!!.invoke()
}

/** The texts of the list of the dialog shown last. */
fun dialogItems(): List<String> {
    val list = (latestDialog() as androidx.appcompat.app.AlertDialog).listView
    return (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }
}


/**
 * The device's network comes back (connected and validated), as WorkManager's constraint
 * trackers hear it; under Robolectric no network event comes on its own.
 */
fun networkBack() {
    val manager = RuntimeEnvironment.getApplication().getSystemService(android.net.ConnectivityManager::class.java)
    val network = manager.activeNetwork!!
    val capabilities = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance()
    shadowOf(capabilities).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(capabilities).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    shadowOf(manager).setNetworkCapabilities(network, capabilities)
    shadowOf(manager).networkCallbacks.forEach { it.onCapabilitiesChanged(network, capabilities) }
}

/** The states of the unique work [name] that the app scheduled. */
fun workStates(name: String): List<androidx.work.WorkInfo.State> =
    androidx.work.WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfosForUniqueWork(name).get().map { it.state }

/** A private field of the running MaintenanceApp (its start-up jobs). */
private fun maintenanceAppField(name: String): Any? =
    MaintenanceApp::class.java.getDeclaredField(name).apply { isAccessible = true }.get(RuntimeEnvironment.getApplication())

/** The job of MaintenanceApp's scope, parent of everything it launched at start. */
private fun appJob(): kotlinx.coroutines.Job =
    (maintenanceAppField("appScope") as kotlinx.coroutines.CoroutineScope).coroutineContext[kotlinx.coroutines.Job]!!

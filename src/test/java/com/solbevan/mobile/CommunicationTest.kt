/*
 * Drives the communication screen end to end under Robolectric, against BackendRule's backend. UI
 * actions are mixed with direct RemoteApiService calls, which act as the other user or check what
 * reached the backend. Tests open the screen from the home tile and wait for loading to end. They
 * then find rows by visible text, trigger popup menu entries through Robolectric's shadow and
 * confirm AlertDialogs. Covered: direct chat, editing, deleting and forwarding, group management,
 * muting and archiving, document download, the AI assistant, the unread badge with its
 * notification, and access gated by user rights.
 */
package com.solbevan.mobile

import android.Manifest
import android.app.DownloadManager
import android.app.NotificationManager
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.PopupMenu
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.solbevan.mobile.data.remote.RemoteApiService
import com.solbevan.mobile.data.repository.CommunicationRepository
import com.solbevan.mobile.presentation.shared.CommunicationMessageNotifier
import com.solbevan.mobile.presentation.shared.SessionManager
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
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
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowPopupMenu

/** Communication from the home tile, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class CommunicationTest {
    /**
     * Both the app's screens and the api helper below talk to the backend this rule provides.
     */
    @get:Rule val rule = BackendRule()

    /**
     * A getter, so each use builds a fresh RemoteApiService and no client state carries over
     * between calls.
     */
    private val api get() = RemoteApiService()
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Every account here uses the "<name>-pass" password, so tokenOf("admin") logs in as
     * admin/admin-pass; the !! fails the test if login returns null.
     */
    private fun tokenOf(username: String) = api.login(username, "$username-pass")!!.token

    private fun openFromHome(username: String): CommunicationActivity {
        val home = signIn(username, "$username-pass")
        home.findViewById<View>(R.id.openCommunicationButton).performClick()
        val screen = launchNext(CommunicationActivity::class.java)
        // Waiting for the progress bar to be GONE ensures the lists are loaded before a test reads
        // them.
        waitUntil { screen.findViewById<View>(R.id.loadingProgress).visibility == View.GONE }
        return screen
    }

    /**
     * Depth-first walk that yields the view itself before its children; a view that is not a
     * ViewGroup yields only itself.
     */
    private fun View.descendants(): Sequence<View> = sequenceOf(this) +
        ((this as? ViewGroup)?.let { group -> (0 until group.childCount).asSequence().flatMap { group.getChildAt(it).descendants() } } ?: emptySequence())

    /**
     * Only TextViews that are themselves VISIBLE count, so hidden labels inside a row never match,
     * though an ancestor may still be hidden.
     */
    private fun View.texts(): List<String> = descendants().filterIsInstance<TextView>().filter { it.visibility == View.VISIBLE }.map { it.text.toString() }.toList()

    /** The row of a list that shows [text]. */
    private fun RecyclerView.rowWith(text: String): View {
        // Matches by substring and waits until some row has the text; if several rows match, the
        // earliest one is returned.
        waitUntil { (0 until adapter!!.itemCount).any { itemAt(it).texts().any { shown -> shown.contains(text) } } }
        return (0 until adapter!!.itemCount).map { itemAt(it) }.first { row -> row.texts().any { it.contains(text) } }
    }

    private fun CommunicationActivity.list(id: Int) = findViewById<RecyclerView>(id)

    /**
     * Flattens the visible texts of all message rows, so a check can match a body, a read mark or
     * a label anywhere in the list.
     */
    private fun CommunicationActivity.messagesShown(): List<String> =
        list(R.id.messagesRecycler).let { list -> (0 until list.adapter!!.itemCount).flatMap { list.itemAt(it).texts() } }

    /** Picks the entry [itemId] of the popup menu shown last. */
    private fun pickMenu(itemId: Int) {
        // Calls the popup's click listener directly with the item found by id; an id missing from
        // the menu gives findItem null.
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        Shadow.extract<ShadowPopupMenu>(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(itemId))
    }

    private fun latestMenu(): PopupMenu = ShadowPopupMenu.getLatestPopupMenu()

    private fun CommunicationActivity.sendText(text: String) {
        findViewById<EditText>(R.id.messageInput).setText(text)
        findViewById<View>(R.id.sendMessageButton).performClick()
        // Waits for an exact row text equal to the sent message, so the next step sees it in the
        // list.
        waitUntil { messagesShown().contains(text) }
    }

    @Test
    fun aDirectChatIsStartedFromTheDirectoryAndItsMessageSeenByTheOtherUser() {
        val screen = openFromHome("tech")
        screen.findViewById<View>(R.id.tabDirectoryButton).performClick()
        // Opening a chat from the directory creates the direct thread and shows its detail with
        // the other user's name as title.
        screen.list(R.id.directoryRecycler).rowWith("Alice Martin").findViewById<View>(R.id.openChatButton).performClick()
        waitUntil { screen.findViewById<View>(R.id.threadDetailCard).visibility == View.VISIBLE }
        assertEquals("Alice Martin", screen.findViewById<TextView>(R.id.titleText).text.toString())
        screen.sendText("Bonjour Alice, je passe demain.")

        val admin = tokenOf("admin")
        // Seen from the admin side, the same thread carries the technician's name and counts the
        // one new message as unread.
        val thread = api.getCommunicationThreads(admin).single { it.name == "Bruno Petit" }
        assertEquals(1, thread.unreadCount)
        assertEquals("Bonjour Alice, je passe demain.", api.getCommunicationMessages(admin, thread.id).single().body)
        // The open thread refreshes on its own and shows the read mark.
        waitUntil { screen.messagesShown().any { it.contains("Vu par 1/1") } }
    }

    @Test
    fun aMessageIsEditedDeletedAndForwarded() {
        val admin = tokenOf("admin")
        // Creates a direct thread from admin to user id 2. It is empty at this point, so later the
        // only message in it is the forwarded copy.
        val techThread = api.createDirectCommunicationThread(admin, 2L)
        val screen = openFromHome("admin")
        screen.list(R.id.threadsRecycler).rowWith("Chloé Durand").performClick()
        // The existing thread's seeded message carries an attachment; it is the one forwarded at
        // the end.
        waitUntil { screen.messagesShown().contains("Voici le rapport de visite de mars.") }
        screen.sendText("Premier jet")
        val menuOf = { text: String ->
            screen.list(R.id.messagesRecycler).rowWith(text).findViewById<View>(R.id.messageMenuButton).performClick()
        }

        menuOf("Premier jet")
        // Entry 1 of the message menu opens an edit dialog whose only EditText holds the new text.
        pickMenu(1)
        val edit = latestDialog() as AlertDialog
        edit.window!!.decorView.descendants().filterIsInstance<EditText>().single().setText("Version corrigée")
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { screen.messagesShown().contains("Version corrigée") }
        // The backend must mark the changed message as edited, not store a new one.
        assertTrue(api.getCommunicationMessages(admin, 1L).single { it.body == "Version corrigée" }.isEdited)

        menuOf("Version corrigée")
        // Entry 2 asks for confirmation; the row then shows a deletion label and the backend
        // counts exactly one deleted message.
        pickMenu(2)
        (latestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { screen.messagesShown().contains("Message supprimé") }
        assertEquals(1, api.getCommunicationMessages(admin, 1L).count { it.isDeleted })

        menuOf("Voici le rapport de visite de mars.")
        pickMenu(3)
        // The forward dialog must offer only the thread created above as a target.
        assertEquals(listOf("Bruno Petit"), dialogItems())
        (latestDialog() as AlertDialog).listView.performItemClick(null, 0, 0L)
        // Forwarding goes through the backend asynchronously, so the test waits until the target
        // thread has a message before reading it.
        waitUntil { api.getCommunicationMessages(tokenOf("tech"), techThread.id).isNotEmpty() }
        val forwarded = api.getCommunicationMessages(tokenOf("tech"), techThread.id).single()
        assertEquals("Voici le rapport de visite de mars.", forwarded.body)
        // The copy keeps both the body and the attachment's file name.
        assertEquals("rapport-mars.pdf", forwarded.attachments.single().fileName)
    }

    @Test
    fun aGroupIsCreatedAndItsMembersManaged() {
        val screen = openFromHome("admin")
        // The directory loads the people a group is made of.
        screen.findViewById<View>(R.id.tabDirectoryButton).performClick()
        // Opening the directory first makes rowWith wait for it to load; the group form's member
        // checkboxes come from that list.
        screen.list(R.id.directoryRecycler).rowWith("Bruno Petit")
        screen.findViewById<View>(R.id.tabGroupsButton).performClick()
        screen.findViewById<View>(R.id.createGroupToggleButton).performClick()
        screen.findViewById<EditText>(R.id.createGroupNameInput).setText("Équipe Nord")
        val boxes = screen.findViewById<View>(R.id.createGroupMembersContainer).descendants().filterIsInstance<CheckBox>()
        // Checkbox labels only start with the name, so the match uses startsWith; single fails if
        // none or several match.
        boxes.single { it.text.startsWith("Bruno Petit") }.isChecked = true
        screen.findViewById<View>(R.id.createGroupConfirmButton).performClick()

        val admin = tokenOf("admin")
        waitUntil { api.getCommunicationThreads(admin).any { it.name == "Équipe Nord" } }
        val group = api.getCommunicationThreads(admin).single { it.name == "Équipe Nord" }
        // The creator of a group becomes its admin.
        assertTrue(group.isGroupAdmin)
        waitUntil { screen.findViewById<View>(R.id.threadDetailCard).visibility == View.VISIBLE }

        // The settings card is reopened before each change because it is closed after an action,
        // as the wait before the ownership transfer shows.
        val showSettings = {
            screen.findViewById<View>(R.id.threadActionsMenuButton).performClick()
            pickMenu(104)
            waitUntil { screen.findViewById<View>(R.id.groupSettingsCard).visibility == View.VISIBLE }
        }
        showSettings()
        val spinner = screen.findViewById<Spinner>(R.id.addMemberSpinner)
        // Selects the spinner position whose label starts with the name; first throws if no entry
        // matches.
        spinner.setSelection((0 until spinner.adapter.count).first { spinner.adapter.getItem(it).toString().startsWith("Chloé Durand") })
        screen.findViewById<View>(R.id.addMemberButton).performClick()
        val members = screen.list(R.id.groupMembersRecycler)
        // The thread reopens with its members reloaded.
        waitUntil { members.adapter!!.itemCount == 3 }
        // The added person appears in the backend's member list under the username chef.
        assertTrue(api.getCommunicationThreadMembers(admin, group.id).any { it.username == "chef" })

        showSettings()
        members.rowWith("Chloé Durand").findViewById<View>(R.id.removeMemberButton).performClick()
        waitUntil { members.adapter!!.itemCount == 2 }
        // Removing a member takes them out of both the list and the backend's members.
        assertTrue(api.getCommunicationThreadMembers(admin, group.id).none { it.username == "chef" })

        showSettings()
        // The write switch is checked on both sides: in the member record and in that member's own
        // view of the thread.
        members.rowWith("Bruno Petit").findViewById<View>(R.id.memberCanWriteSwitch).performClick()
        waitUntil { !api.getCommunicationThreadMembers(admin, group.id).single { it.username == "tech" }.canWrite }
        assertFalse(api.getCommunicationThreads(tokenOf("tech")).single { it.id == group.id }.canWrite)

        // A long press on a member hands him the admin; the former admin loses member management.
        waitUntil { screen.findViewById<View>(R.id.groupSettingsCard).visibility == View.GONE }
        showSettings()
        // A long press asks for confirmation; after it, the add-member row disappears for the
        // former admin and the backend moves the admin flag.
        members.rowWith("Bruno Petit").performLongClick()
        (latestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { screen.findViewById<View>(R.id.groupAddMemberRow).visibility == View.GONE }
        assertTrue(api.getCommunicationThreads(tokenOf("tech")).single { it.id == group.id }.isGroupAdmin)
        assertFalse(api.getCommunicationThreads(admin).single { it.id == group.id }.isGroupAdmin)
    }

    @Test
    fun aThreadIsMutedThenArchived() {
        val admin = tokenOf("admin")
        val thread = api.createDirectCommunicationThread(admin, 2L)
        // The message exists before the technician opens the screen, so it arrives with the first
        // load.
        api.sendCommunicationMessage(admin, thread.id, "Point sur le chantier")
        val screen = openFromHome("tech")
        screen.list(R.id.threadsRecycler).rowWith("Alice Martin").performClick()
        waitUntil { screen.messagesShown().contains("Point sur le chantier") }

        screen.findViewById<View>(R.id.threadActionsMenuButton).performClick()
        pickMenu(105)
        // Muting is stored locally in SessionManager, so it is checked there rather than on the
        // backend.
        assertTrue(SessionManager(app).isCommunicationThreadMuted(thread.id))

        screen.findViewById<View>(R.id.threadActionsMenuButton).performClick()
        pickMenu(102)
        // Archiving reaches the backend, and the open detail closes afterwards.
        waitUntil { api.getCommunicationThreads(tokenOf("tech")).single { it.id == thread.id }.isArchived }
        waitUntil { screen.findViewById<View>(R.id.threadDetailCard).visibility == View.GONE }
        // Only after switching to the archived list does the row reappear, with a subtitle marking
        // it as muted.
        screen.findViewById<View>(R.id.quickArchiveButton).performClick()
        val archived = screen.list(R.id.threadsRecycler).rowWith("Alice Martin")
        assertTrue(archived.texts().contains("Privée · en sourdine"))
    }

    @Test
    fun theDocumentsISentAreListedAndDownloaded() {
        val screen = openFromHome("admin")
        screen.findViewById<View>(R.id.tabDocumentsButton).performClick()
        val row = screen.list(R.id.documentsRecycler).rowWith("rapport-mars.pdf")
        // A sent document's row shows the person it was sent to.
        assertTrue(row.texts().contains("Chloé Durand"))
        row.findViewById<View>(R.id.downloadDocumentButton).performClick()

        // Robolectric's DownloadManager shadow records the request, and firstNotNullOf probes ids
        // 0 to 3, throwing if none holds one.
        val downloads = shadowOf(screen.getSystemService(DownloadManager::class.java))
        assertEquals(1, downloads.requestCount)
        val request = (0L..3L).firstNotNullOf { downloads.getRequest(it) }
        val shadowRequest = Shadow.extract<org.robolectric.shadows.ShadowDownloadManager.ShadowRequest>(request)
        // The download carries the same bearer header the app uses for API calls.
        val header = shadowRequest.requestHeaders.single { it.first == "Authorization" }.second
        // The address it was handed serves the file to that bearer.
        val served = OkHttpClient().newCall(Request.Builder().url(shadowRequest.uri.toString()).header("Authorization", header).build())
            .execute().use { it.body!!.string() }
        assertEquals("Rapport de visite - Residence Les Tilleuls - mars 2026", served)
    }

    @Test
    fun theAiAssistantAnswersAboutTheReportsOfAFolder() {
        val screen = openFromHome("admin")
        screen.findViewById<View>(R.id.tabAiButton).performClick()
        // The folder list loads for the entered year, so the test waits until it holds more than
        // one entry before selecting.
        screen.findViewById<EditText>(R.id.aiYearInput).setText("2026")
        val folders = screen.findViewById<Spinner>(R.id.aiFolderSpinner)
        waitUntil { (folders.adapter?.count ?: 0) > 1 }
        folders.setSelection((0 until folders.adapter.count).first { folders.adapter.getItem(it) == "PETIT" })
        screen.findViewById<EditText>(R.id.aiQuestionInput).setText("Quand le contacteur a-t-il été changé ?")
        screen.findViewById<View>(R.id.aiAskButton).performClick()

        val answer = screen.findViewById<TextView>(R.id.aiResponseText)
        waitUntil { answer.text.isNotEmpty() }
        // The answer is compared in full, including its prefix and the report reference.
        assertEquals("Réponse : Rapport 2026-022 (ASC-0101, Résidence Les Tilleuls) : remplacement du contacteur de porte.", answer.text.toString())
    }

    @Test
    fun aNewMessageRaisesTheBadgeAndOneNotificationThatOpensItsThread() {
        // Notifications need this runtime permission; without it nothing would be posted.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val admin = tokenOf("admin")
        val thread = api.createDirectCommunicationThread(admin, 2L)
        api.sendCommunicationMessage(admin, thread.id, "Bonjour Bruno")
        val home = signIn("tech", "tech-pass")
        val badge = home.findViewById<TextView>(R.id.communicationUnreadBadge)
        // The badge counts the one message sent before sign-in.
        waitUntil { badge.visibility == View.VISIBLE }
        assertEquals("1", badge.text.toString())

        api.sendCommunicationMessage(admin, thread.id, "Es-tu disponible cet après-midi ?")
        // One pass of MaintenanceApp's polling loop.
        val session = SessionManager(app)
        // Runs a single snapshot through the notifier with the arguments shown, instead of waiting
        // for the app's own loop.
        val threads = runBlocking { CommunicationRepository(RemoteApiService(), session).getThreads() }
        CommunicationMessageNotifier(app, session).processThreadSnapshot(threads, 2L, false, true)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        // Exactly one notification is posted, titled with the sender's name.
        assertEquals(1, notifications.size)
        assertEquals("Nouveau message · Alice Martin", notifications.single().extras.getCharSequence("android.title").toString())
        // A freshly built home screen must show the raised count of 2.
        val refreshedBadge = Robolectric.buildActivity(MainActivity::class.java).setup().get().findViewById<TextView>(R.id.communicationUnreadBadge)
        waitUntil { refreshedBadge.text.toString() == "2" }

        // The notification's saved intent, started on a new screen, opens the thread detail
        // straight away with the new message.
        val tap = shadowOf(notifications.single().contentIntent).savedIntent
        val screen = Robolectric.buildActivity(CommunicationActivity::class.java, tap).setup().get()
        waitUntil { screen.findViewById<View>(R.id.threadDetailCard).visibility == View.VISIBLE }
        waitUntil { screen.messagesShown().contains("Es-tu disponible cet après-midi ?") }
    }

    @Test
    fun noAiTabWithoutAiAccess() {
        val screen = openFromHome("tech")
        // Without AI access the AI tab is hidden while the chat tab stays visible.
        assertEquals(View.GONE, screen.findViewById<View>(R.id.tabAiButton).visibility)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.tabChatButton).visibility)
    }

    @Test
    fun noTileWithoutCommunicationAccess() {
        // Without communication access the home tile is hidden.
        val home = signIn("atelier", "atelier-pass")
        assertEquals(View.GONE, home.findViewById<View>(R.id.openCommunicationButton).visibility)
    }

    @Test
    fun aMessageActionTurnedOffIsLeftOutOfItsMenuAndRefusedByTheBackend() {
        // chef may neither edit his messages nor forward.
        val screen = openFromHome("chef")
        screen.list(R.id.threadsRecycler).rowWith("Alice Martin").performClick()
        screen.sendText("Reçu, merci")
        screen.list(R.id.messagesRecycler).rowWith("Reçu, merci").findViewById<View>(R.id.messageMenuButton).performClick()
        // Reads the labels of the last popup menu; with edit and forward turned off, only delete
        // and select remain, in that order.
        val labels = (0 until latestMenu().menu.size()).map { latestMenu().menu.getItem(it).title.toString() }
        assertEquals(listOf("Supprimer", "Sélectionner"), labels)

        val chef = tokenOf("chef")
        val mine = api.getCommunicationMessages(chef, 1L).single { it.body == "Reçu, merci" }
        // runCatching captures the refusal; the backend answers 403 even when the app's menu is
        // bypassed.
        val refused = runCatching { api.patchCommunicationMessage(chef, mine.id, "Autre texte") }.exceptionOrNull()
        assertTrue(refused?.message.orEmpty().contains("403"))
    }
}

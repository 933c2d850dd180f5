/*
 * Exercises the Compose stock screen: article search and paging, store scopes, article editing,
 * stock movements, history filters, discrepancies, offline queuing and session expiry. Screen
 * helpers find Compose semantics nodes by text, fill fields through their SetText action and click
 * labels. held reads back from StockApiService what the backend stores for one article in one
 * store. Tests act on the screen and then poll the backend or the screen, because saving and
 * loading are asynchronous; several stop and restart the backend to reach the offline paths.
 */
package com.solbevan.mobile

import android.Manifest
import android.os.Looper
import android.view.View
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.solbevan.mobile.data.remote.StockApiService
import com.solbevan.mobile.data.repository.StockRepository
import com.solbevan.mobile.domain.model.StockOverviewData
import com.solbevan.mobile.presentation.shared.SessionManager
import com.solbevan.stub.ScannerStandIn
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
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
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import java.net.URI
import java.time.Duration

/** The stock screen from the home tile, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
// A tall screen, so the editor and the article detail show whole.
@Config(qualifiers = "w480dp-h2000dp")
class StockTest {
    @get:Rule val rule = BackendRule()

    private val context get() = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each call builds a StockApiService over the session saved by the latest
     * sign-in.
     */
    private val api get() = StockApiService(SessionManager(context))

    private fun openStock(username: String): StockActivity {
        val home = signIn(username, "$username-pass")
        home.findViewById<View>(R.id.openStockButton).performClick()
        val screen = launchNext(StockActivity::class.java)
        screen.waitForText("ART-1001")
        return screen
    }

    private fun StockActivity.waitForText(text: String) = waitFor(text) { composeTexts().any { it.contains(text) } }

    /** waitUntil, failing with what the screen shows. */
    private fun StockActivity.waitFor(what: String, condition: () -> Boolean) = try {
        // An AssertionError from waitUntil is rethrown with the texts on screen at that moment, so
        // the failure shows what was displayed instead.
        waitUntil(condition = condition)
    } catch (e: AssertionError) {
        throw AssertionError("$what not shown; the screen shows ${composeTexts()}", e)
    }

    /** Types [text] into the field labelled [label]. */
    private fun StockActivity.type(label: String, text: String) {
        // The field is the first node whose text includes the label and which accepts SetText. It
        // is looked up again after the wait, because the node may not exist before it.
        fun field() = composeNodes().firstOrNull { node ->
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label } &&
                node.config.contains(SemanticsActions.SetText)
        }
        waitFor("field $label") { field() != null }
        field()!!.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
    }

    /** Clicks [label] once it shows. */
    private fun StockActivity.tap(label: String, index: Int = 0) {
        // Waits until at least index plus one texts equal the label, so the index-th one exists
        // before it is clicked.
        waitFor(label) { composeTexts().count { it == label } > index }
        clickComposeText(label, index)
        // The screen redraws before the next step reads it.
        repeat(3) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }
    }

    /** Scrolls the list on screen to its last entry. */
    private fun StockActivity.scrollListToEnd() {
        // The first node that accepts ScrollBy is taken as the list, and a scroll of a million
        // pixels down takes it to its end.
        val list = composeNodes().first { it.config.contains(SemanticsActions.ScrollBy) }
        list.config[SemanticsActions.ScrollBy].action!!.invoke(0f, 1_000_000f)
    }

    /** Opens the movement editor with a type and its stores. */
    private fun StockActivity.startMovement(type: String, source: String, destination: String? = null) {
        tap("Nouveau mouvement")
        tap("Choisir un type")
        tap(type)
        tap("Choisir un magasin")
        tap(source)
        // Transfers need a destination store; entries and exits pass only a source.
        if (destination != null) {
            tap("Choisir un magasin")
            tap(destination)
        }
    }

    private fun StockActivity.addArticle(number: String, quantity: String) {
        tap("Ajouter un article")
        type("Article (numéro ou nom)", number)
        // Tapping the number picks the matching search result before the quantity is typed.
        tap(number)
        type("Quantité locale", quantity)
        tap("Ajouter au mouvement")
    }

    /** The quantity of [article] the backend holds in [store]. */
    private fun held(store: String, article: String): Double {
        // refresh = true asks for the current store items. An article missing from the store
        // counts as 0.0.
        val items = JSONObject(api.getStoreItems(store, refresh = true)).getJSONArray("items")
        return (0 until items.length()).map { items.getJSONObject(it) }
            .firstOrNull { it.getString("articleNumber") == article }?.getDouble("quantity") ?: 0.0
    }

    @Test
    fun articlesAreSearchedAndPaged() {
        val screen = openStock("admin")
        screen.type("Rechercher un article", "vis")
        // The search has taken effect once ART-1001 has left the list and the counter reports a
        // first page of 100.
        screen.waitFor("search") { screen.composeTexts().let { "ART-1001" !in it && it.any { text -> text.startsWith("100 article(s)") } } }
        screen.scrollListToEnd()
        // Load more adds the next page, which raises the count to 105.
        screen.tap("Load more")
        screen.waitForText("105 article(s) affiché(s)")
    }

    @Test
    fun offlineEveryPageOfAScopeComesFromTheCache() {
        signIn("admin", "admin-pass")
        val repository = StockRepository(context)
        // runBlocking on Dispatchers.IO runs the suspend load off the test thread and hands back
        // its result.
        fun allItems() = runBlocking(Dispatchers.IO) {
            repository.loadAllItemsPagesForScope("__global__", StockOverviewData(), refresh = true)
        }
        // 108 articles, in two pages of 100; the offline warmup reads them back from the cache.
        assertEquals(108, allItems().size)
        rule.backend.stop()
        assertEquals(108, allItems().size)
    }

    @Test
    fun articlesShowTheirImageAndAStoreScope() {
        val screen = openStock("admin")
        // The seeded photo, downloaded from the backend into the image cache and drawn.
        screen.waitFor("image") {
            screen.composeNodes().any { it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().contains("Bouton palier lumineux") }
        }
        screen.tap("Tous les magasins")
        screen.tap("Magasin Roubaix")
        // Scoped to one store, only that store's articles show, so ART-1003 appears and ART-1001
        // does not.
        screen.waitFor("scope") { screen.composeTexts().let { "ART-1003" in it && "ART-1001" !in it } }
    }

    @Test
    fun anArticleShowsItsStoresAndIsEdited() {
        val screen = openStock("admin")
        screen.tap("ART-1001")
        screen.waitForText("Magasin Lille : 24")
        assertTrue(screen.composeTexts().contains("Véhicule de Thomas : 2"))
        screen.type("Nom", "Bouton palier LED")
        screen.tap("Enregistrer l'article")
        // The rename is checked on the backend's global item list, not on the screen.
        waitUntil { api.getGlobalItems(refresh = true).contains("Bouton palier LED") }
    }

    @Test
    fun withoutTheStockOptionsThereIsNoEditNorErrorsTab() {
        // This account lacks the stock options, so both the discrepancies tab and the article save
        // button must be absent.
        val screen = openStock("atelier")
        assertFalse(screen.composeTexts().contains("Écarts"))
        screen.tap("ART-1001")
        screen.waitForText("Magasin Lille : 24")
        assertFalse(screen.composeTexts().contains("Enregistrer l'article"))
    }

    @Test
    fun aTransferOfTwoArticlesChangesBothStores() {
        val screen = openStock("admin")
        screen.startMovement("Transfert", "Magasin Lille", "Magasin Roubaix")
        screen.addArticle("ART-1001", "4")
        screen.addArticle("ART-1002", "1")
        screen.tap("Valider 2 article(s)")
        // The articles go one after the other.
        waitUntil { held("MAG-ROUBAIX", "ART-1002") == 2.0 }
        // Moving 4 of ART-1001 and 1 of ART-1002 out of the Lille store takes them from 24 to 20
        // and from 3 to 2. Roubaix receives 4 of ART-1001 and rises from 1 to 2 of ART-1002.
        assertEquals(4.0, held("MAG-ROUBAIX", "ART-1001"), 0.0)
        assertEquals(20.0, held("MAG-LILLE", "ART-1001"), 0.0)
        assertEquals(2.0, held("MAG-LILLE", "ART-1002"), 0.0)
    }

    @Test
    fun aNewArticleIsCreatedByAnEntry() {
        val screen = openStock("admin")
        screen.startMovement("Entrée", "Magasin Lille")
        screen.tap("Nouvel article")
        // The new article gets a generated number. The backend is then checked for that number
        // holding the 3 entered.
        screen.waitForText("Nouvel article MAN-00001")
        screen.type("Nom", "Poulie de renvoi")
        screen.type("Quantité locale", "3")
        screen.tap("Valider")
        waitUntil { held("MAG-LILLE", "MAN-00001") == 3.0 }
        assertTrue(api.getGlobalItems(refresh = true).contains("Poulie de renvoi"))
    }

    @Test
    fun aScannedCodeFillsTheDraft() {
        val screen = openStock("admin")
        screen.startMovement("Sortie", "Magasin Lille")
        screen.tap("Ajouter un article")
        // The scan is matched against the store's articles once they are listed.
        screen.waitForText("Quantité : 24")
        screen.tap("Scanner")
        // Captures the request the screen started for a result. The same intent then launches the
        // scanner, and its result is fed back with receiveResult.
        val request = shadowOf(screen).nextStartedActivityForResult
        // The camera permission is granted before the scanner activity is built.
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA)
        val scanner = Robolectric.buildActivity(StockBarcodeScannerActivity::class.java, request.intent).setup().get()
        ScannerStandIn.scan(scanner, "ART-1001")
        waitUntil { scanner.isFinishing }
        shadowOf(screen).receiveResult(request.intent, shadowOf(scanner).resultCode, shadowOf(scanner).resultIntent)
        screen.waitForText("Article choisi")
        screen.tap("Ajouter au mouvement")
        screen.waitForText("Valider 1 article(s)")
    }

    @Test
    fun theHistoryIsFilteredByType() {
        val screen = openStock("admin")
        screen.startMovement("Entrée", "Magasin Roubaix")
        screen.addArticle("ART-1003", "5")
        screen.tap("Valider 1 article(s)")
        // Roubaix holds 40 of ART-1003 beforehand, so an entry of 5 gives 45.
        waitUntil { held("MAG-ROUBAIX", "ART-1003") == 45.0 }
        screen.tap("Fermer")
        screen.tap("Mouvements")
        screen.waitForText("Entrée · 5")
        assertTrue(screen.composeTexts().contains("Transfert · 2"))
        screen.tap("Filtres")
        screen.tap("Tous les types")
        screen.tap("Transfert")
        screen.tap("Appliquer les filtres")
        // The filter must hide the new entry of 5 while the seeded transfer of 2 stays listed.
        waitUntil { !screen.composeTexts().contains("Entrée · 5") }
        assertTrue(screen.composeTexts().contains("Transfert · 2"))
    }

    @Test
    fun aDiscrepancyIsReconciled() {
        val screen = openStock("admin")
        screen.tap("Écarts")
        // The two counts differ by -2. Keeping the second value sets the store to 3, which the
        // backend must then hold.
        screen.waitForText("Serveur : 1 · BINSA : 3 · Écart : -2")
        screen.tap("Garder BINSA")
        screen.waitForText("Aucun écart.")
        assertEquals(3.0, held("MAG-ROUBAIX", "ART-1002"), 0.0)
    }

    @Test
    fun anOfflineMovementIsQueuedShownAndReplayed() {
        val screen = openStock("admin")
        // The port is kept so the backend restarts at the same URL the app already uses.
        val port = URI(rule.backend.url).port
        rule.backend.stop()
        screen.startMovement("Entrée", "Magasin Lille")
        screen.addArticle("ART-1001", "5")
        screen.tap("Valider 1 article(s)")
        screen.tap("Fermer")
        // With the backend down, the movement is queued and shown as waiting instead of failing.
        screen.waitForText("En attente d'envoi")

        rule.backend.start(port)
        networkBack()
        // The replay must add the queued 5 to the 24 held, giving 29, and then clear the waiting
        // marker.
        waitUntil { held("MAG-LILLE", "ART-1001") == 29.0 }
        waitUntil { screen.composeTexts().none { it.startsWith("En attente d'envoi") } }
    }

    @Test
    fun anExitAboveTheStockIsRefusedAndStaysInTheDraft() {
        val screen = openStock("admin")
        screen.startMovement("Sortie", "Magasin Lille")
        screen.addArticle("ART-1002", "10")
        screen.tap("Valider 1 article(s)")
        // An exit of 10 where only 3 exist is refused. The draft keeps its article, and the
        // backend quantity stays unchanged.
        screen.waitForText("Stock insuffisant : 3 disponible(s)")
        assertTrue(screen.composeTexts().contains("Valider 1 article(s)"))
        assertEquals(3.0, held("MAG-LILLE", "ART-1002"), 0.0)
    }

    @Test
    fun anExpiredSessionSendsTheUserToLogin() {
        val home = signIn("admin", "admin-pass")
        // Clearing the backend's sessions makes the saved token unknown, so opening the stock
        // screen must close it and lead to login.
        rule.backend.sessions.clear()
        home.findViewById<View>(R.id.openStockButton).performClick()
        val screen = launchNext(StockActivity::class.java)
        waitUntil { screen.isFinishing }
        launchNext(LoginActivity::class.java)
    }
}

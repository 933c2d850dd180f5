/*
 * Turns each stock item's image references into absolute URLs on the API server and pairs each one
 * with the path of a locally cached copy. decorateItems and decorateItem run on the IO dispatcher.
 * Sources are read from the item, normalized, filtered and de-duplicated, then looked up in the
 * cache under a SHA-256 name of the URL, and downloaded when requested. Downloads carry a bearer
 * token from the session manager only for URLs whose host and scheme match the API URL.
 */
package com.solbevan.mobile.data.repository

import android.content.Context
import com.solbevan.mobile.domain.model.StockItem
import com.solbevan.mobile.presentation.shared.SessionManager
import com.solbevan.mobile.util.BackendEndpoint
import com.solbevan.mobile.util.DebugHttpInterceptor
import java.io.File
import java.net.URI
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

class StockImageCacheManager(
    context: Context,
    private val sessionManager: SessionManager,
) {
    private val appContext = context.applicationContext
    private val client = OkHttpClient.Builder()
        .addInterceptor(DebugHttpInterceptor("StockImage"))
        .build()
    /**
     * Lazy, so the directory is created on first cache access rather than at construction.
     */
    private val cacheDir: File by lazy {
        File(appContext.filesDir, CACHE_DIR_NAME).also { it.mkdirs() }
    }
    private val apiBaseUrl = BackendEndpoint.resolve("https://stock.example/api").trimEnd('/')
    private val apiUri = runCatching { URI(apiBaseUrl) }.getOrNull()
    private val serverOrigin = apiUri?.let { "${it.scheme}://${it.authority}" }.orEmpty()

    /**
     * Resolves image sources for the list and prebuilds local file paths when possible.
     *
     * - Normalizes relative sources against API host.
     * - Keeps all image sources of each item.
     * - Returns local cache paths, optionally downloading missing files.
     */
    suspend fun decorateItems(items: List<StockItem>, fetchMissing: Boolean): List<StockItem> =
        withContext(Dispatchers.IO) {
            items.map { decorateItem(it, fetchMissing) }
        }

    suspend fun decorateItem(item: StockItem, fetchMissing: Boolean): StockItem = withContext(Dispatchers.IO) {
        val sources = resolveImageSources(item)
            .map { normalizeSource(it) }
            .filter { it.isNotBlank() }
            .distinct()
        // Items with no usable source get all four image fields cleared instead of keeping earlier
        // values.
        if (sources.isEmpty()) {
            return@withContext item.copy(
                imageUrl = "",
                cachedImagePath = "",
                imageUrls = emptyList(),
                cachedImagePaths = emptyList(),
            )
        }
        // Stays index-aligned with sources: data URLs and uncached entries (when not fetching or
        // on failure) become "" rather than being removed.
        val localPaths = sources.map { source ->
            if (source.startsWith(DATA_URL_PREFIX, ignoreCase = true)) return@map ""
            localPathFor(source) ?: if (fetchMissing) downloadIfAllowed(source).orEmpty() else ""
        }
        item.copy(
            imageUrl = sources.first(),
            cachedImagePath = localPaths.firstOrNull().orEmpty(),
            imageUrls = sources,
            cachedImagePaths = localPaths,
        )
    }

    private fun resolveImageSources(item: StockItem): List<String> {
        // The single imageUrl is used only when imageUrls is empty.
        return item.imageUrls.ifEmpty { listOf(item.imageUrl) }
    }

    private fun normalizeSource(raw: String?): String {
        val value = raw.orEmpty().trim()
        if (value.isBlank()) return ""
        if (value.startsWith(DATA_URL_PREFIX, ignoreCase = true)) return value
        val absolute = runCatching { URI(value) }.getOrNull()
        if (absolute != null && absolute.isAbsolute) {
            // Absolute URLs on any other host are discarded as "".
            return if (isSameServer(absolute)) value else ""
        }
        if (serverOrigin.isBlank()) return ""
        return when {
            value.startsWith("/") -> "$serverOrigin$value"
            value.startsWith("api/") -> "$serverOrigin/$value"
            // e.g. "admin/x.png" becomes the API base URL plus /admin/x.png, while "img/x.png"
            // resolves against the bare origin.
            value.startsWith("admin/") || value.startsWith("auth/") -> "$apiBaseUrl/$value"
            value.startsWith("./") -> "$serverOrigin/${value.removePrefix("./")}"
            else -> "$serverOrigin/$value"
        }
    }

    private fun isSameServer(uri: URI): Boolean {
        val host = uri.host?.lowercase().orEmpty()
        val apiHost = apiUri?.host?.lowercase().orEmpty()
        // A blank host never matches, so host-less URIs and an unparseable API URL both count as
        // foreign.
        return host.isNotBlank() && host == apiHost
    }

    private fun localPathFor(sourceUrl: String): String? {
        val target = File(cacheDir, "${hashOf(sourceUrl)}.img")
        // Zero-length files count as missing.
        return if (target.exists() && target.length() > 0L) target.absolutePath else null
    }

    private fun downloadIfAllowed(sourceUrl: String): String? {
        val request = Request.Builder()
            .url(sourceUrl)
            .get()
        if (shouldAttachAuthHeader(sourceUrl)) {
            val token = sessionManager.getAuthToken().trim()
            // Without a token the download is skipped instead of being sent without credentials.
            if (token.isBlank()) return null
            request.header("Authorization", "Bearer $token")
        }
        val target = File(cacheDir, "${hashOf(sourceUrl)}.img")
        // Any network or file exception turns into null.
        return runCatching {
            client.newCall(request.build()).execute().use { response ->
                if (!response.isSuccessful) return null
                val bytes = response.body?.bytes() ?: return null
                if (bytes.isEmpty()) return null
                // Writing to a temp file and renaming keeps a partly written file from appearing
                // under the name localPathFor checks.
                val temp = File(cacheDir, "${target.name}.tmp")
                temp.writeBytes(bytes)
                if (!temp.renameTo(target)) {
                    temp.delete()
                    return null
                }
                target.absolutePath
            }
        }.getOrNull()
    }

    private fun shouldAttachAuthHeader(sourceUrl: String): Boolean {
        val uri = runCatching { URI(sourceUrl) }.getOrNull() ?: return false
        // The scheme must also match, so an http URL on an https API host gets no token.
        return isSameServer(uri) && uri.scheme.equals(apiUri?.scheme, ignoreCase = true)
    }

    private fun hashOf(value: String): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        // 32 digest bytes give 64 lowercase hex characters.
        return bytes.joinToString("") { "%02x".format(it) }
    }

    companion object {
        private const val CACHE_DIR_NAME = "stock_images"
        private const val DATA_URL_PREFIX = "data:image/"
    }
}

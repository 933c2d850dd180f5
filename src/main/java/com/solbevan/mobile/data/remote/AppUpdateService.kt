/*
 * Downloads the update manifest over OkHttp and maps its JSON into UpdateManifest. It compares
 * "day/month/year/build" version strings by packing each into one sortable Long.
 */
package com.solbevan.mobile.data.remote

import com.solbevan.mobile.data.repository.ApiHttpException
import com.solbevan.mobile.domain.model.ApkInfo
import com.solbevan.mobile.domain.model.UpdateManifest
import com.solbevan.mobile.util.BackendEndpoint
import com.solbevan.mobile.util.DebugHttpInterceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * Reads the update manifest the backend publishes beside the APK. Blocking: callers run it off the
 * main thread.
 */
class AppUpdateService(
    baseUrl: String = BackendEndpoint.resolve("https://app-server.example/updates")
) {
    /**
     * Trimming the trailing slash means a base ending in "/updates/" still gives
     * ".../updates/manifest.json" with a single slash.
     */
    private val updatesBase = baseUrl.trimEnd('/')
    private val client = OkHttpClient.Builder()
        .addInterceptor(DebugHttpInterceptor("AppUpdate"))
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    fun fetchLatestManifest(): UpdateManifest {
        val request = Request.Builder().url("$updatesBase/manifest.json").get().build()
        // execute() blocks the calling thread; use closes the response on return or on throw.
        client.newCall(request).execute().use { response ->
            val payload = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                // A non-2xx status throws with its code, before the body is parsed.
                throw ApiHttpException(response.code, "Erreur API (${response.code})")
            }
            val root = JSONObject(payload)
            // A missing "apk" object becomes an empty one, so the URL and hash read as "" and the
            // size as 0.
            val apk = root.optJSONObject("apk") ?: JSONObject()
            return UpdateManifest(
                version = root.optString("version").trim(),
                apk = ApkInfo(
                    url = apk.optString("url"),
                    size = apk.optLong("size"),
                    sha256 = apk.optString("sha256")
                ),
                releaseNotes = root.optString("releaseNotes"),
                releaseUrl = root.optString("releaseUrl")
            )
        }
    }

    /**
     * Versions read "day/month/year/build", e.g. "13/05/2026/1", and compare by date, then build.
     * A version that does not read that way is never newer.
     */
    fun isServerVersionNewer(serverVersion: String, currentVersion: String): Boolean {
        val server = versionKey(serverVersion) ?: return false
        // An unreadable current version makes any readable server version count as newer.
        val current = versionKey(currentVersion) ?: return true
        return server > current
    }

    private fun versionKey(version: String): Long? {
        // A part that is not an integer makes versionKey return null at once, through the inline
        // map.
        val parts = version.trim().split('/').map { it.trim().toIntOrNull() ?: return null }
        if (parts.size != 4) return null
        val (day, month, year, build) = parts
        // For example, "13/05/2026/1" gives ((2026*100+5)*100+13)*100000+1 = 2026051300001. Builds
        // order correctly while they stay below 100000.
        return ((year * 100L + month) * 100L + day) * 100_000L + build
    }
}

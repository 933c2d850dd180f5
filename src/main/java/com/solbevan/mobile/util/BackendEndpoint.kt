package com.solbevan.mobile.util

import java.net.URI

/**
 * The one setting that points every backend client at another server: the system property
 * `solbevan.backend.url` (for example `http://127.0.0.1:8089`). When it is set, a client's own
 * default URL keeps its path but goes to that server; when it is blank, the default stays.
 */
object BackendEndpoint {
    const val PROPERTY = "solbevan.backend.url"

    fun resolve(defaultUrl: String): String {
        val override = System.getProperty(PROPERTY).orEmpty().trim().trimEnd('/')
        if (override.isBlank()) return defaultUrl
        return override + URI(defaultUrl).rawPath.orEmpty()
    }
}

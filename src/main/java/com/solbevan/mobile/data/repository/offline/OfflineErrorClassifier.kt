/*
 * Sorts failures into connectivity problems and client-side (4xx) rejections. An ApiHttpException
 * is judged by its status code. A plain IOException is judged by an HTTP code parsed from its
 * message, and a message with no code counts as a connectivity failure.
 */
package com.solbevan.mobile.data.repository.offline

import com.solbevan.mobile.data.repository.ApiHttpException
import java.io.IOException

object OfflineErrorClassifier {
    fun isConnectivityFailure(error: Throwable): Boolean {
        if (error is ApiHttpException) {
            return false
        }
        if (error !is IOException) {
            return false
        }
        val message = error.message.orEmpty()
        return extractHttpCode(message) == null
    }

    /**
     * Codes 408 and 429 never count. For codes parsed from a message, 401 and 409 are also
     * excluded, so an IOException reading "HTTP 409" returns false while an ApiHttpException with
     * 409 returns true.
     */
    fun isBusinessError(error: Throwable): Boolean {
        if (error is ApiHttpException) {
            return error.statusCode in 400..499 &&
                error.statusCode != 408 &&
                error.statusCode != 429
        }

        if (error !is IOException) return false
        val code = extractHttpCode(error.message.orEmpty()) ?: return false
        return code in 400..499 && code != 401 && code != 408 && code != 409 && code != 429
    }

    /**
     * The "HTTP nnn" form is tried first and the first match wins, so "HTTP 404 Not Found" gives
     * 404.
     */
    fun extractHttpCode(rawMessage: String): Int? {
        val regex = Regex("HTTP\\s*(\\d{3})", RegexOption.IGNORE_CASE)
        val match = regex.find(rawMessage)
        val fromHttp = match?.groupValues?.getOrNull(1)?.toIntOrNull()
        if (fromHttp != null) return fromHttp

        // Fallback for API error messages of the form "Erreur API (code)"
        val apiRegex = Regex("Erreur API\\s*\\((\\d{3})\\)", RegexOption.IGNORE_CASE)
        val apiMatch = apiRegex.find(rawMessage)
        return apiMatch?.groupValues?.getOrNull(1)?.toIntOrNull()
    }
}

/*
 * Builds debug, timing and failure messages and passes each, with an Android log priority, to one
 * private log routine. start returns a timestamp from the monotonic elapsedRealtime clock. Callers
 * must pass that timestamp back to success or failure, which compute the elapsed milliseconds and
 * add any non-blank details after a " | " separator.
 */
package com.solbevan.mobile.util

import android.os.SystemClock
import android.util.Log

object AppDebugLogger {
    private const val CHUNK_SIZE = 3500

    fun d(tag: String, message: String) = log(Log.DEBUG, tag, message, null)

    fun i(tag: String, message: String) = log(Log.INFO, tag, message, null)

    fun w(tag: String, message: String, throwable: Throwable? = null) = log(Log.WARN, tag, message, throwable)

    fun e(tag: String, message: String, throwable: Throwable? = null) = log(Log.ERROR, tag, message, throwable)

    fun start(tag: String, action: String, details: String = ""): Long {
        val startedAt = SystemClock.elapsedRealtime()
        // Blank details add nothing; action "load" with details "id=7" gives "START load | id=7".
        d(tag, "START $action" + details.takeIf { it.isNotBlank() }?.let { " | $it" }.orEmpty())
        return startedAt
    }

    fun success(tag: String, action: String, startedAt: Long, details: String = "") {
        val elapsedMs = elapsedSince(startedAt)
        i(tag, "END $action | ${elapsedMs}ms" + details.takeIf { it.isNotBlank() }?.let { " | $it" }.orEmpty())
    }

    fun failure(tag: String, action: String, startedAt: Long, throwable: Throwable, details: String = "") {
        val elapsedMs = elapsedSince(startedAt)
        e(tag, "FAIL $action | ${elapsedMs}ms | ${describe(throwable)}" + details.takeIf { it.isNotBlank() }?.let { " | $it" }.orEmpty(), throwable)
    }

    fun elapsedSince(startedAt: Long): Long {
        // Clamped so a startedAt later than now yields 0 instead of a negative duration.
        return (SystemClock.elapsedRealtime() - startedAt).coerceAtLeast(0L)
    }

    fun describe(throwable: Throwable): String {
        // simpleName is empty for anonymous classes, so those fall back to "Error"; an IOException
        // with message " timeout " gives "IOException: timeout".
        val type = throwable.javaClass.simpleName.ifBlank { "Error" }
        val detail = throwable.message.orEmpty().trim()
        return if (detail.isBlank()) type else "$type: $detail"
    }

    private fun log(priority: Int, tag: String, message: String, throwable: Throwable?) {
        // No-op: messages are dropped.
    }
}

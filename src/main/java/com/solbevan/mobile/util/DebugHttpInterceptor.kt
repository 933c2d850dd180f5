/*
 * Wraps each OkHttp call so that the request line is logged first, followed by either the response
 * code or the thrown error, all with elapsed time and under a tag built from serviceName.
 * Exceptions are rethrown unchanged, so the chain behaves as if the interceptor were absent.
 */
package com.solbevan.mobile.util

import android.os.SystemClock

import okhttp3.Interceptor
import okhttp3.Response

class DebugHttpInterceptor(
    private val serviceName: String
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val startedAt = SystemClock.elapsedRealtime()
        // Only the path and query are logged, with no scheme or host, for example
        // /v1/items?page=2.
        val path = buildString {
            append(request.url.encodedPath)
            request.url.encodedQuery?.takeIf { it.isNotBlank() }?.let { query ->
                append('?')
                append(query)
            }
        }
        // contentLength returns -1 when the size is unknown, so the body size is omitted then.
        val requestBodyLength = request.body?.contentLength()?.takeIf { it >= 0L }
        AppDebugLogger.d("HTTP/${serviceName}", "REQ ${request.method} $path" + requestBodyLength?.let { " | body=${it}b" }.orEmpty())

        return try {
            val response = chain.proceed(request)
            val responseLength = response.body?.contentLength()?.takeIf { it >= 0L }
            AppDebugLogger.i(
                "HTTP/${serviceName}",
                "RESP ${response.code} ${request.method} $path | ${AppDebugLogger.elapsedSince(startedAt)}ms" + responseLength?.let { " | body=${it}b" }.orEmpty()
            )
            response
        } catch (error: Throwable) {
            AppDebugLogger.w(
                "HTTP/${serviceName}",
                "FAIL ${request.method} $path | ${AppDebugLogger.elapsedSince(startedAt)}ms | ${AppDebugLogger.describe(error)}",
                error
            )
            throw error
        }
    }
}

/*
 * Pairs a cached value of any type with the time it was cached, in milliseconds.
 */
package com.solbevan.mobile.data.repository.offline

data class OfflineCachedValue<T>(
    val data: T,
    val cachedAtMs: Long
)

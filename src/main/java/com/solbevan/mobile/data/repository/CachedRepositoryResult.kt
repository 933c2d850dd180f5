/*
 * Holds a value, whether it came from cache, and an optional cache time.
 */
package com.solbevan.mobile.data.repository

data class CachedRepositoryResult<T>(
    val data: T,
    val fromCache: Boolean,
    val cachedAtMs: Long? = null
)

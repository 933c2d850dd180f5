package com.solbevan.mobile.data.repository.offline

import android.content.Context
import com.solbevan.mobile.data.local.offline.OfflineCacheEntryEntity
import com.solbevan.mobile.data.local.offline.OfflineDatabase
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import kotlinx.coroutines.runBlocking
import java.lang.reflect.Type

/**
 * Keeps a module's last good answers per user in OfflineDatabase, as Moshi JSON under
 * "namespace:key", so a screen can still show them when the backend can't be reached. Blocking:
 * callers run it off the main thread.
 */
class OfflineCacheManager(
    context: Context,
    private val cacheNamespace: String
) {
    private val dao = OfflineDatabase.getInstance(context).offlineDao()

    fun <T> save(userId: Long, key: String, type: Type, value: T) {
        val payload = moshi.adapter<T>(type).toJson(value)
        runBlocking {
            dao.upsertCacheEntry(OfflineCacheEntryEntity(userId, entryKey(key), payload, System.currentTimeMillis()))
        }
    }

    /**
     * Null when nothing is stored, or when what is stored no longer reads as [type].
     */
    fun <T> read(userId: Long, key: String, type: Type): OfflineCachedValue<T>? {
        val entry = runBlocking { dao.getCacheEntry(userId, entryKey(key)) } ?: return null
        val data = runCatching { moshi.adapter<T>(type).fromJson(entry.payload) }.getOrNull() ?: return null
        return OfflineCachedValue(data, entry.updatedAt)
    }

    /**
     * The same read for a plain class, whose type the caller need not repeat.
     */
    fun <T> read(userId: Long, key: String, type: Class<T>): OfflineCachedValue<T>? = read<T>(userId, key, type as Type)

    fun delete(userId: Long, key: String) {
        runBlocking { dao.deleteCacheEntry(userId, entryKey(key)) }
    }

    private fun entryKey(key: String): String = "$cacheNamespace:$key"

    private companion object {
        private val moshi: Moshi = Moshi.Builder().addLast(KotlinJsonAdapterFactory()).build()
    }
}

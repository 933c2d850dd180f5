/*
 * Keeps per-user background state for technician interventions in one private SharedPreferences
 * file: the last pending count, plus the sets of intervention ids already seen and already
 * notified. Ids are stored as decimal strings in string sets and read back as positive longs.
 * Every public call does nothing for a non-positive user id. markSeen and markNotified read, merge
 * and write the sets under the object's lock, and unnotifiedUnseenIds filters pending ids against
 * both sets.
 */
package com.solbevan.mobile.data.repository

import android.content.Context
import android.content.SharedPreferences

object TechnicianInterventionBackgroundState {
    private const val PREF_NAME = "technician_intervention_background_state"

    fun getPendingCount(context: Context, userId: Long): Int {
        // A non-positive user id never has a stored count, so it reads as zero.
        if (userId <= 0) return 0
        return prefs(context).getInt(pendingCountKey(userId), 0)
    }

    fun savePendingCount(context: Context, userId: Long, pendingCount: Int) {
        if (userId <= 0) return
        prefs(context)
            .edit()
            .putInt(pendingCountKey(userId), pendingCount.coerceAtLeast(0))
            .apply()
    }

    @Synchronized
    fun markSeen(context: Context, userId: Long, interventionId: Long) {
        if (userId <= 0 || interventionId <= 0) return
        // A seen id is also added to the notified set, so unnotifiedUnseenIds excludes it through
        // either check.
        val seen = getLongSet(context, seenIdsKey(userId)) + interventionId
        val notified = getLongSet(context, notifiedIdsKey(userId)) + interventionId
        prefs(context)
            .edit()
            .putStringSet(seenIdsKey(userId), seen.toStringSet())
            .putStringSet(notifiedIdsKey(userId), notified.toStringSet())
            .apply()
    }

    fun unnotifiedUnseenIds(context: Context, userId: Long, pendingIds: Set<Long>): Set<Long> {
        if (userId <= 0 || pendingIds.isEmpty()) return emptySet()
        val seen = getLongSet(context, seenIdsKey(userId))
        val notified = getLongSet(context, notifiedIdsKey(userId))
        // Example: pending {5, 7, 9}, seen {5} and notified {9} give {7}.
        return pendingIds
            .filter { it > 0 && it !in seen && it !in notified }
            .toSet()
    }

    @Synchronized
    fun markNotified(context: Context, userId: Long, interventionIds: Set<Long>) {
        if (userId <= 0 || interventionIds.isEmpty()) return
        // New ids are merged into the stored set rather than replacing it, so an id stays excluded
        // on later checks.
        val notified = getLongSet(context, notifiedIdsKey(userId)) + interventionIds
        prefs(context)
            .edit()
            .putStringSet(notifiedIdsKey(userId), notified.toStringSet())
            .apply()
    }

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    private fun getLongSet(context: Context, key: String): Set<Long> =
        prefs(context)
            .getStringSet(key, emptySet())
            .orEmpty()
            .mapNotNull { it.toLongOrNull() }
            .filter { it > 0 }
            .toSet()

    private fun Set<Long>.toStringSet(): Set<String> = map { it.toString() }.toSet()

    /**
     * Each key includes the user id, so every signed-in user keeps separate state.
     */
    private fun pendingCountKey(userId: Long): String = "pending_count_$userId"

    private fun seenIdsKey(userId: Long): String = "seen_ids_$userId"

    private fun notifiedIdsKey(userId: Long): String = "notified_ids_$userId"
}

/*
 * Persists offline actions per user through the offline DAO so they can be replayed later. enqueue
 * inserts a PENDING row whose created and updated timestamps are equal and returns the generated
 * id. getPending reads only a user's PENDING rows, while getAll reads every row for that user.
 * mark rewrites a row's status, error text and attempt count. Each operation also logs its outcome
 * through AppDebugLogger.
 */
package com.solbevan.mobile.data.repository.offline

import android.content.Context
import com.solbevan.mobile.data.local.offline.OfflineDao
import com.solbevan.mobile.data.local.offline.OfflineDatabase
import com.solbevan.mobile.data.local.offline.PendingOfflineActionEntity
import com.solbevan.mobile.util.AppDebugLogger

class OfflineActionStore(
    context: Context
) {
    /**
     * The application context is used so the database is not tied to whatever Activity or Service
     * context is passed in.
     */
    private val dao: OfflineDao = OfflineDatabase.getInstance(context.applicationContext).offlineDao()

    /**
     * Action type and status are stored as enum names, so renaming a constant changes the string
     * written to the database.
     */
    suspend fun enqueue(userId: Long, actionType: OfflineActionType, payload: String): Long {
        val now = System.currentTimeMillis()
        val id = dao.insertPendingAction(
            PendingOfflineActionEntity(
                ownerUserId = userId,
                actionType = actionType.name,
                payload = payload,
                status = OfflineActionStatus.PENDING.name,
                createdAt = now,
                updatedAt = now
            )
        )
        AppDebugLogger.i(
            TAG,
            "offline action queued | id=$id | user=$userId | type=${actionType.name} | payloadBytes=${payload.length}"
        )
        return id
    }

    suspend fun getPending(ownerUserId: Long): List<PendingOfflineActionEntity> {
        val pending = dao.getPendingActions(
            ownerUserId = ownerUserId,
            status = OfflineActionStatus.PENDING.name
        )
        AppDebugLogger.d(
            TAG,
            "offline pending fetch | user=$ownerUserId | count=${pending.size}"
        )
        return pending
    }

    suspend fun getAll(ownerUserId: Long): List<PendingOfflineActionEntity> {
        val all = dao.getAllPendingActions(ownerUserId)
        AppDebugLogger.d(
            TAG,
            "offline all fetch | user=$ownerUserId | count=${all.size}"
        )
        return all
    }

    /**
     * Only the entity's id, actionType and attemptCount are read here. Leaving out attemptCount
     * writes back the entity's current count, and the default empty errorMessage is passed to the
     * DAO as the new error text.
     */
    suspend fun mark(
        entity: PendingOfflineActionEntity,
        status: OfflineActionStatus,
        errorMessage: String = "",
        attemptCount: Int = entity.attemptCount
    ) {
        dao.updatePendingActionState(
            id = entity.id,
            status = status.name,
            updatedAt = System.currentTimeMillis(),
            errorMessage = errorMessage,
            attemptCount = attemptCount
        )
        // The error suffix is only logged when a non-blank message is present
        AppDebugLogger.i(
            TAG,
            "offline action mark | id=${entity.id} | type=${entity.actionType} | status=${status.name} | attempts=$attemptCount${if (errorMessage.isBlank()) "" else " | error=$errorMessage"}"
        )
    }

    private companion object {
        const val TAG = "OfflineActionStore"
    }
}

/*
 * Deletes the given message ids one request at a time, then clears the selection and reopens the
 * current thread.
 */
package com.solbevan.mobile

import android.widget.Toast

suspend fun android.app.Activity.deleteSelectedMessagesRequest(ids: List<Long>) {
    val activity = this as com.solbevan.mobile.CommunicationActivity
    try {
        // If one delete throws, the earlier deletes stay done and the selection is not cleared.
        ids.forEach { id -> activity.communicationRepository.deleteMessage(id) }
        activity.selectedMessageIds.clear()
        activity.selectedThread?.let { thread -> activity.openThread(thread) }
    } catch (e: Exception) {
        Toast.makeText(this, getString(R.string.operation_failed, e.message ?: "-"), Toast.LENGTH_LONG).show()
    }
}

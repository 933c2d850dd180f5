/*
 * Deletes a thread through the repository, then clears the selected thread, its messages and
 * members, reloads the thread list and redraws everything.
 */
package com.solbevan.mobile

import android.widget.Toast
import com.solbevan.mobile.domain.model.CommunicationThread

suspend fun android.app.Activity.deleteCurrentThreadRequest(thread: CommunicationThread) {
    // This cast sits outside the try block, so a receiver that is not a CommunicationActivity
    // throws to the caller.
    val activity = this as com.solbevan.mobile.CommunicationActivity
    try {
        activity.communicationRepository.deleteThread(thread.id)
        activity.selectedThread = null
        activity.threadMessages = emptyList()
        activity.threadMembers = emptyList()
        activity.refreshThreadsAndKeepSelection()
        activity.renderAll()
    } catch (e: Exception) {
        Toast.makeText(this, getString(R.string.operation_failed, e.message ?: "-"), Toast.LENGTH_LONG).show()
    }
}

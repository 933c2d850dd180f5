/*
 * Deletes one message by id, then reopens the selected thread so the list is reloaded without that
 * message; any exception instead shows a long toast.
 */
package com.solbevan.mobile

import android.widget.Toast
import com.solbevan.mobile.domain.model.CommunicationMessage

suspend fun android.app.Activity.deleteMessageRequest(message: CommunicationMessage) {
    val activity = this as com.solbevan.mobile.CommunicationActivity
    try {
        activity.communicationRepository.deleteMessage(message.id)
        // If no thread is selected, the deletion still happens but nothing is reloaded.
        activity.selectedThread?.let { thread ->
            activity.openThread(thread)
        }
    } catch (e: Exception) {
        Toast.makeText(this, getString(R.string.operation_failed, e.message ?: "-"), Toast.LENGTH_LONG).show()
    }
}

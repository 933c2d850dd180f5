/*
 * Sends a new body for a message through the repository, then reopens the selected thread so the
 * edited text is shown; failures become a long toast.
 */
package com.solbevan.mobile

import android.widget.Toast
import com.solbevan.mobile.domain.model.CommunicationMessage

suspend fun android.app.Activity.editMessageRequest(
    message: CommunicationMessage,
    newBody: String
) {
    val activity = this as com.solbevan.mobile.CommunicationActivity
    try {
        // When this throws, the thread is not reopened, so the screen keeps the old text.
        activity.communicationRepository.patchMessage(message.id, newBody)
        activity.selectedThread?.let { thread ->
            activity.openThread(thread)
        }
    } catch (e: Exception) {
        Toast.makeText(this, getString(R.string.operation_failed, e.message ?: "-"), Toast.LENGTH_LONG).show()
    }
}

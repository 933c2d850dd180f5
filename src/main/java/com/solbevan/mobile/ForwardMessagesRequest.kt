/*
 * Forwards the chosen message ids to the target thread, clears the selection, redraws the open
 * thread's detail and confirms with a short toast.
 */
package com.solbevan.mobile

import android.widget.Toast
import com.solbevan.mobile.domain.model.CommunicationThread

suspend fun android.app.Activity.forwardMessagesRequest(
    target: CommunicationThread,
    messageIds: List<Long>
) {
    val activity = this as com.solbevan.mobile.CommunicationActivity
    try {
        activity.communicationRepository.forwardMessages(target.id, messageIds)
        activity.selectedMessageIds.clear()
        // Only the detail view is redrawn, not the thread list, so the current thread stays open
        // after forwarding.
        activity.renderThreadDetail()
        Toast.makeText(this, getString(R.string.communication_forward_done), Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
        Toast.makeText(this, getString(R.string.operation_failed, e.message ?: "-"), Toast.LENGTH_LONG).show()
    }
}

/*
 * Reports how a note save ended; localQueueId stays null unless set.
 */
package com.solbevan.mobile.domain.model

data class InstallationNoteSaveResult(
    val queuedLocally: Boolean = false,
    val localQueueId: Long? = null
)

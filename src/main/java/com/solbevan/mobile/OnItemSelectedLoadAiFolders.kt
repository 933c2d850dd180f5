/*
 * Suspending callable that makes the activity reload its AI folders for the year, passing true.
 */
package com.solbevan.mobile

internal class OnItemSelectedLoadAiFolders(
    private val activity: CommunicationActivity
) {
    suspend operator fun invoke() {
        activity.loadAiFoldersForYear(true)
    }
}

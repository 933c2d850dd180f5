/*
 * Suspending callable that asks the activity to refresh its current section, with no arguments.
 */
package com.solbevan.mobile

internal class SetupUiRefreshSection(
    private val activity: CommunicationActivity
) {
    suspend operator fun invoke() {
        activity.refreshCurrentSection()
    }
}

/*
 * Holds the intent action name used to request a planning refresh.
 */
package com.solbevan.mobile.presentation.shared

object AppBroadcasts {
    const val ACTION_PLANNING_REFRESH_REQUESTED =
        "com.solbevan.mobile.ACTION_PLANNING_REFRESH_REQUESTED"
}

/*
 * View model signals to the activity; session expiry is the only one.
 */
package com.solbevan.mobile

sealed class OneDriveEvent {
    data object SessionExpired : OneDriveEvent()
}

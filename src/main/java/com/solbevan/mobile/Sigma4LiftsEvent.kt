/*
 * Sealed event type whose only case here, SessionExpired, is a data object carrying no payload.
 */
package com.solbevan.mobile

sealed class Sigma4LiftsEvent {
    data object SessionExpired : Sigma4LiftsEvent()
}

/*
 * Two kinds of change request can be submitted: CREATE or UPDATE.
 */
package com.solbevan.mobile.domain.model

enum class ChangeRequestType {
    CREATE,
    UPDATE
}

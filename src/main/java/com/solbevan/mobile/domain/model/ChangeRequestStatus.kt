/*
 * Three states a change request can be in: PENDING, APPROVED or REJECTED.
 */
package com.solbevan.mobile.domain.model

enum class ChangeRequestStatus {
    PENDING,
    APPROVED,
    REJECTED
}

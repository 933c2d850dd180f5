/*
 * Pairs the request list with its email config, both defaulting empty.
 */
package com.solbevan.mobile.domain.model

data class LeaveRequestModuleData(
    val requests: List<LeaveRequestItem> = emptyList(),
    val config: LeaveRequestConfig = LeaveRequestConfig()
)

/*
 * Per-module sync state; every field has a default, so absent values become empty strings, zero or
 * false.
 */
package com.solbevan.mobile.domain.model

data class AppSyncManifestModule(
    val key: String = "",
    val version: String = "",
    val cursor: String = "",
    val updatedAt: String = "",
    val count: Int = 0,
    val permissionHash: String = "",
    val requiresFullRefresh: Boolean = false
)

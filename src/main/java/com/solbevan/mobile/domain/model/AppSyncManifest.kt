/*
 * Groups sync module entries; module() returns the first with a matching key, else null.
 */
package com.solbevan.mobile.domain.model

data class AppSyncManifest(
    val generatedAt: String = "",
    val permissionHash: String = "",
    val modules: List<AppSyncManifestModule> = emptyList()
) {
    fun module(key: String): AppSyncManifestModule? = modules.firstOrNull { it.key == key }
}

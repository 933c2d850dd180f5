/*
 * Describes an available app release: its version, APK details, release notes and release link.
 */
package com.solbevan.mobile.domain.model

data class UpdateManifest(
    val version: String,
    val apk: ApkInfo,
    val releaseNotes: String,
    val releaseUrl: String
)

/*
 * Describes a downloadable APK by URL, size and SHA-256 checksum.
 */
package com.solbevan.mobile.domain.model

data class ApkInfo(
    val url: String,
    val size: Long,
    val sha256: String
)

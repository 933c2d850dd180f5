/*
 * Groups eight string fields for one report photo, all defaulting to empty, so any of them may be
 * absent and readers must check before use.
 */
package com.solbevan.mobile.domain.model

data class InstallationReportPhotoLine(
    val id: String = "",
    val filename: String = "",
    val title: String = "",
    val capturedAt: String = "",
    val mimeType: String = "",
    val sourceLabel: String = "",
    val dataUrl: String = "",
    val url: String = "",
)

package com.solbevan.mobile.data.remote

import com.solbevan.mobile.domain.model.UpcomingUpdatesInfo
import java.time.Instant
import org.json.JSONObject

data class UpcomingUpdatesDto(
    val content: String,
    val updatedAt: String,
    val canManage: Boolean,
    val path: String?
)

private fun parseTimestamp(value: String): Long? {
    val normalized = value.trim()
    if (normalized.isBlank()) return null
    /**
     * Only text that Instant.parse accepts yields milliseconds; any other format, or blank input,
     * gives null instead of throwing.
     */
    return runCatching { Instant.parse(normalized).toEpochMilli() }.getOrNull()
}

fun UpcomingUpdatesDto.toDomain(): UpcomingUpdatesInfo {
    return UpcomingUpdatesInfo(
        content = content,
        updatedAtRaw = updatedAt,
        updatedAtTs = parseTimestamp(updatedAt),
        canManage = canManage,
        path = path
    )
}

fun JSONObject.toUpcomingUpdatesDto(): UpcomingUpdatesDto {
    val root = optJSONObject("upcomingUpdates")
        ?: optJSONObject("item")
        ?: optJSONObject("data")
        ?: this
    // permissions is looked up in the unwrapped object first, then in the outer object.
    val permissions = root.optJSONObject("permissions") ?: optJSONObject("permissions")

    val content = root.optString("content")
        .ifBlank { root.optString("text") }
        .ifBlank { root.optString("markdown") }
    val updatedAt = root.optString("updatedAt")
        .ifBlank { root.optString("updated_at") }
        .ifBlank { root.optString("lastModifiedAt") }
    // When a permissions object exists, editable is ignored even if it is true.
    val manageJudged = if (permissions != null) {
        permissions.optBoolean("canManage", false)
    } else {
        root.optBoolean("editable", false)
    }

    // A canManage key directly on the root overrides both permissions and editable. path is null
    // when it is absent, JSON null or blank after trimming.
    return UpcomingUpdatesDto(
        content = content,
        updatedAt = updatedAt,
        canManage = root.optBoolean("canManage", manageJudged),
        path = root.takeIf { it.has("path") && !it.isNull("path") }
            ?.optString("path")
            ?.trim()
            ?.takeIf { it.isNotBlank() }
    )
}

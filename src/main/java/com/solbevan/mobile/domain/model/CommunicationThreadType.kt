/*
 * Classifies a thread as direct, group or unknown from a raw string.
 */
package com.solbevan.mobile.domain.model

enum class CommunicationThreadType {
    DIRECT,
    GROUP,
    UNKNOWN;

    companion object {
        fun fromRaw(raw: String?): CommunicationThreadType {
            // Null becomes empty, then text is trimmed and uppercased, so " team " maps to GROUP
            // and unmatched text to UNKNOWN.
            return when (raw.orEmpty().trim().uppercase()) {
                "ONE_TO_ONE", "PRIVATE", "DIRECT" -> DIRECT
                "TEAM", "GROUP", "CHANNEL" -> GROUP
                else -> UNKNOWN
            }
        }
    }
}

/*
 * Blanks out free-text values that only point elsewhere, such as "voir observations", and keeps
 * real text. sanitize trims the input, returns an empty string for null or blank input, and tries
 * a Latin-1/UTF-8 mojibake repair. It then normalizes the text only to compare it against the
 * placeholder set.
 */
package com.solbevan.mobile.presentation.shared

import java.text.Normalizer

object BinsaPlaceholderCleaner {

    private val placeholders = setOf(
        "voir info",
        "voir infos complementaires",
        "voir info complementaire",
        "voir observation",
        "voir observations"
    )

    /**
     * Example: " Voir Infos Complémentaires " normalizes to "voir infos complementaires" and
     * yields "". Any other input comes back trimmed but unrepaired.
     */
    fun sanitize(value: String?): String {
        val raw = value?.trim().orEmpty()
        if (raw.isBlank()) return ""
        val normalized = normalizeForComparison(repairMojibakeIfNeeded(raw))
        return if (normalized in placeholders) "" else raw
    }

    private fun repairMojibakeIfNeeded(value: String): String {
        val score = mojibakeScore(value)
        if (score == 0) return value
        // Malformed UTF-8 does not throw here and yields U+FFFD instead, which raises the score,
        // so the original value is kept.
        val repaired = runCatching {
            String(value.toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8)
        }.getOrDefault(value)
        // "Ã©" scores 1 and repairs to "é", which scores 0, so the repair is taken.
        return if (mojibakeScore(repaired) < score) repaired else value
    }

    private fun mojibakeScore(value: String): Int {
        if (value.isBlank()) return 0
        val markers = listOf("Ã", "Â", "â€™", "â€œ", "â€", "ï»¿", "\uFFFD")
        return markers.sumOf { marker ->
            var count = 0
            var index = value.indexOf(marker)
            while (index >= 0) {
                count += 1
                index = value.indexOf(marker, index + marker.length)
            }
            count
        }
    }

    private fun normalizeForComparison(value: String): String {
        return Normalizer.normalize(value, Normalizer.Form.NFD)
            .replace("\\p{Mn}+".toRegex(), "")
            .lowercase()
            .replace("[^a-z0-9]+".toRegex(), " ")
            .trim()
    }
}

/*
 * Models one selectable material article with its image sources. It derives fallback display text
 * from the id and label, and matches queries exactly or by substring after trimming and
 * lowercasing them.
 */
package com.solbevan.mobile.presentation.technician

data class ReportMaterialOptionUi(
    val articleId: String = "",
    val label: String = "",
    val sourceLabel: String = "",
    val imageUrl: String = "",
    val cachedImagePath: String = "",
    val imageUrls: List<String> = emptyList(),
    val cachedImagePaths: List<String> = emptyList(),
) {
    val displayName: String
        get() = label.ifBlank { articleId }.ifBlank { "Article" }

    /**
     * Joins both parts when both are present, so id "A12" and label "Bolt" give "A12 - Bolt";
     * otherwise it uses whichever one is non-blank.
     */
    val displayLabel: String
        get() = when {
            articleId.isNotBlank() && label.isNotBlank() -> "$articleId - $label"
            label.isNotBlank() -> label
            articleId.isNotBlank() -> articleId
            else -> "Article"
        }

    fun exactMatch(rawQuery: String): Boolean {
        val query = rawQuery.trim().lowercase()
        if (query.isBlank()) return false
        // Also accepts the "id | label" form, so the query " A12 | Bolt " matches that option.
        return query == articleId.trim().lowercase() ||
            query == label.trim().lowercase() ||
            query == displayLabel.trim().lowercase() ||
            query == "$articleId | $label".trim().lowercase()
    }

    fun containsQuery(rawQuery: String): Boolean {
        val query = rawQuery.trim().lowercase()
        if (query.isBlank()) return false
        // Unlike exactMatch, this also searches sourceLabel and compares against the fields
        // without trimming them.
        return articleId.lowercase().contains(query) ||
            label.lowercase().contains(query) ||
            displayLabel.lowercase().contains(query) ||
            sourceLabel.lowercase().contains(query)
    }
}

/*
 * A selectable article with image URLs, cached image paths and a derived label.
 */
package com.solbevan.mobile.domain.model

data class TechnicianInterventionArticleOption(
    val articleId: String = "",
    val label: String = "",
    val type: String = "",
    val imageUrl: String = "",
    val cachedImagePath: String = "",
    val imageUrls: List<String> = emptyList(),
    val cachedImagePaths: List<String> = emptyList()
) {
    /**
     * With both non-blank, id "A1" and label "Pump" give "A1 - Pump"; otherwise whichever is
     * non-blank is used, and "-" when neither is.
     */
    val displayLabel: String
        get() = when {
            articleId.isNotBlank() && label.isNotBlank() -> "$articleId - $label"
            label.isNotBlank() -> label
            articleId.isNotBlank() -> articleId
            else -> "-"
        }
}

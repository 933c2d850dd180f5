/*
 * Holds an article id, label, source and image URLs with cached paths, single and as lists, all
 * empty by default.
 */
package com.solbevan.mobile.domain.model

data class MaintenanceMaterialArticleOption(
    val articleId: String = "",
    val label: String = "",
    val source: String = "",
    val imageUrl: String = "",
    val cachedImagePath: String = "",
    val imageUrls: List<String> = emptyList(),
    val cachedImagePaths: List<String> = emptyList()
)

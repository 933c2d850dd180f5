/*
 * Outcome of a review: idea may be null, and mailSent defaults to true with an empty mailError.
 */
package com.solbevan.mobile.domain.model

data class IdeaBoxReviewResult(
    val idea: IdeaBoxIdeaItem? = null,
    val mailSent: Boolean = true,
    val mailError: String = ""
)

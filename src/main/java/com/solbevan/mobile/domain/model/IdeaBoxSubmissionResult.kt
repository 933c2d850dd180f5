/*
 * Outcome of a submission: ideaId may be null, and mailSent defaults to true with an empty
 * mailError.
 */
package com.solbevan.mobile.domain.model

data class IdeaBoxSubmissionResult(
    val ideaId: Long? = null,
    val mailSent: Boolean = true,
    val mailError: String = ""
)

/*
 * Holds subject and body text templates for three idea-box mails: submission, acceptance and
 * implementation. Each field defaults to a companion constant, so a bare IdeaBoxMailConfig()
 * carries the full default set with updatedAt left null.
 */
package com.solbevan.mobile.domain.model

data class IdeaBoxMailConfig(
    val submitSubjectTemplate: String = DEFAULT_SUBMIT_SUBJECT_TEMPLATE,
    val submitBodyTemplate: String = DEFAULT_SUBMIT_BODY_TEMPLATE,
    val acceptedSubjectTemplate: String = DEFAULT_ACCEPTED_SUBJECT_TEMPLATE,
    val acceptedBodyTemplate: String = DEFAULT_ACCEPTED_BODY_TEMPLATE,
    val implementedSubjectTemplate: String = DEFAULT_IMPLEMENTED_SUBJECT_TEMPLATE,
    val implementedBodyTemplate: String = DEFAULT_IMPLEMENTED_BODY_TEMPLATE,
    val updatedAt: Long? = null
) {
    /**
     * Defaults use brace placeholders such as {user_full_name}; only the submission pair uses
     * {submitted_at_fr}, while the accepted and implemented mails name just the user.
     */
    companion object {
        const val DEFAULT_SUBMIT_SUBJECT_TEMPLATE =
            "Nouvelle idee - {user_full_name} ({submitted_at_fr})"
        const val DEFAULT_SUBMIT_BODY_TEMPLATE =
            """Hello,

{user_full_name} a partage une nouvelle idee.

Utilisateur: {username}
Soumise le: {submitted_at_fr}
"""
        const val DEFAULT_ACCEPTED_SUBJECT_TEMPLATE = "Idee acceptee - {user_full_name}"
        const val DEFAULT_ACCEPTED_BODY_TEMPLATE =
            """Hello,

Ton idee a ete acceptee.

Utilisateur: {username}
"""
        const val DEFAULT_IMPLEMENTED_SUBJECT_TEMPLATE = "Idee implementee - {user_full_name}"
        const val DEFAULT_IMPLEMENTED_BODY_TEMPLATE =
            """Hello,

Ton idee a ete implementee.

Utilisateur: {username}
"""
    }
}

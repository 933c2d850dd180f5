/*
 * Holds the leave-request email settings: recipients, subject and body templates for creating and
 * for cancelling a request, and an optional update time. A default instance has empty recipients
 * and the built-in templates below.
 */
package com.solbevan.mobile.domain.model

data class LeaveRequestConfig(
    val emailTo: String = "",
    val emailCc: String = "",
    val emailSubject: String = DEFAULT_CREATE_SUBJECT_TEMPLATE,
    val emailBody: String = DEFAULT_CREATE_BODY_TEMPLATE,
    val cancelEmailSubject: String = DEFAULT_CANCEL_SUBJECT_TEMPLATE,
    val cancelEmailBody: String = DEFAULT_CANCEL_BODY_TEMPLATE,
    val updatedAt: Long? = null
) {
    companion object {
        const val DEFAULT_CREATE_SUBJECT_TEMPLATE =
            "Demande de conge - {user_full_name} ({start_fr} -> {end_fr})"
        const val DEFAULT_CREATE_BODY_TEMPLATE =
            "Hello,\n\n{user_full_name} a pose une demande de conge.\n\nPeriode demandee:\n- Debut: {start_fr}\n- Fin: {end_fr}\n\nQuand tu as un moment, tu peux regarder ca.\nMerci!"
        const val DEFAULT_CANCEL_SUBJECT_TEMPLATE =
            "Annulation demande de conge - {user_full_name} ({start_fr} -> {end_fr})"
        /**
         * The cancel body adds {cancel_actor_line} and {cancel_reason_line} on their own lines
         * after the period; the create templates carry neither token.
         */
        const val DEFAULT_CANCEL_BODY_TEMPLATE =
            "Hello,\n\n{user_full_name} a annule sa demande de conge.\n\nPeriode concernee:\n- Debut: {start_fr}\n- Fin: {end_fr}\n{cancel_actor_line}\n{cancel_reason_line}\n\nMerci!"
    }
}

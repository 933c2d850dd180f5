/*
 * Holds the email recipients and the subject and body templates for request creation and
 * cancellation notices; the default templates use double-brace placeholder tokens.
 */
package com.solbevan.mobile.domain.model

data class VehicleRequestConfig(
    val emailTo: String = "",
    val emailCc: String = "",
    val emailSubject: String = "",
    val emailBody: String = "",
    val cancelEmailSubject: String = "",
    val cancelEmailBody: String = ""
) {
    companion object {
        const val DEFAULT_CREATE_SUBJECT_TEMPLATE = "Nouvelle demande véhicule - {{requesterName}}"
        const val DEFAULT_CREATE_BODY_TEMPLATE = "Demande de {{requesterName}} du {{startAt}} au {{endAt}} pour {{vehicleCode}}."
        const val DEFAULT_CANCEL_SUBJECT_TEMPLATE = "Annulation demande véhicule - {{requesterName}}"
        /**
         * Only the cancel body uses requestId; the other defaults name the requester, the dates or
         * the vehicle.
         */
        const val DEFAULT_CANCEL_BODY_TEMPLATE = "La demande vehicule {{requestId}} a ete annulee."
    }
}

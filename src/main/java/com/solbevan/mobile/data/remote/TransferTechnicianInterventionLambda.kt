/*
 * Function object that turns a raw intervention transfer response string into a
 * TechnicianInterventionTransferResult through
 * TechnicianInterventionRemoteParser.parseTransferResult.
 */
package com.solbevan.mobile.data.remote

import com.solbevan.mobile.domain.model.TechnicianInterventionTransferResult

private object TransferTechnicianInterventionLambda : (String) -> TechnicianInterventionTransferResult {
    override fun invoke(responsePayload: String): TechnicianInterventionTransferResult = TechnicianInterventionRemoteParser.parseTransferResult(responsePayload)
}

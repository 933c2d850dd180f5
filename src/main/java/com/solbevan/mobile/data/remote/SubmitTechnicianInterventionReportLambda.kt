/*
 * Function object that turns a raw intervention-report submission response into a
 * TechnicianInterventionSubmitResult through TechnicianInterventionRemoteParser.parseSubmitResult.
 */
package com.solbevan.mobile.data.remote

import com.solbevan.mobile.domain.model.TechnicianInterventionSubmitResult

private object SubmitTechnicianInterventionReportLambda : (String) -> TechnicianInterventionSubmitResult {
    override fun invoke(responsePayload: String): TechnicianInterventionSubmitResult = TechnicianInterventionRemoteParser.parseSubmitResult(responsePayload)
}

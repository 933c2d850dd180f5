/*
 * Function object that turns a raw intervention-creation response string into a
 * TechnicianInterventionCreateResult by handing it to
 * TechnicianInterventionRemoteParser.parseCreateResult.
 */
package com.solbevan.mobile.data.remote

import com.solbevan.mobile.domain.model.TechnicianInterventionCreateResult

private object CreateTechnicianInterventionLambda : (String) -> TechnicianInterventionCreateResult {
    override fun invoke(responsePayload: String): TechnicianInterventionCreateResult = TechnicianInterventionRemoteParser.parseCreateResult(responsePayload)
}

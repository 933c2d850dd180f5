/*
 * Function object that turns a raw work-order report submission response string into a
 * TechnicianWorkOrderSubmitResult through TechnicianWorkOrderRemoteParser.parseSubmitResult.
 */
package com.solbevan.mobile.data.remote

import com.solbevan.mobile.domain.model.TechnicianWorkOrderSubmitResult

private object SubmitTechnicianWorkOrderReportLambda : (String) -> TechnicianWorkOrderSubmitResult {
    override fun invoke(responsePayload: String): TechnicianWorkOrderSubmitResult = TechnicianWorkOrderRemoteParser.parseSubmitResult(responsePayload)
}

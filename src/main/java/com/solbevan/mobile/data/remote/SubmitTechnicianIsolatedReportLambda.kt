/*
 * Function object that turns a raw isolated-report submission response string into a
 * TechnicianIsolatedReportSubmitResult through
 * TechnicianIsolatedReportRemoteParser.parseSubmitResult.
 */
package com.solbevan.mobile.data.remote

import com.solbevan.mobile.domain.model.TechnicianIsolatedReportSubmitResult

private object SubmitTechnicianIsolatedReportLambda : (String) -> TechnicianIsolatedReportSubmitResult {
    override fun invoke(responsePayload: String): TechnicianIsolatedReportSubmitResult = TechnicianIsolatedReportRemoteParser.parseSubmitResult(responsePayload)
}

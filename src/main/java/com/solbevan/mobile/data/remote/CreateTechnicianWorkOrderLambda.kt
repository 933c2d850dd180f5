/*
 * Function object that turns a raw work-order creation response string into a
 * TechnicianWorkOrderCreateResult through TechnicianWorkOrderRemoteParser.parseCreateResult.
 */
package com.solbevan.mobile.data.remote

import com.solbevan.mobile.domain.model.TechnicianWorkOrderCreateResult

private object CreateTechnicianWorkOrderLambda : (String) -> TechnicianWorkOrderCreateResult {
    override fun invoke(responsePayload: String): TechnicianWorkOrderCreateResult = TechnicianWorkOrderRemoteParser.parseCreateResult(responsePayload)
}

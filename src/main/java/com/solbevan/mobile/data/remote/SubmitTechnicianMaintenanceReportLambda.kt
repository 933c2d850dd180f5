/*
 * Function object that turns a raw maintenance report submission response into a
 * MaintenanceSubmitResult through TechnicianMaintenanceRemoteParser.parseSubmitResult.
 */
package com.solbevan.mobile.data.remote

import com.solbevan.mobile.domain.model.MaintenanceSubmitResult

private object SubmitTechnicianMaintenanceReportLambda : (String) -> MaintenanceSubmitResult {
    override fun invoke(responsePayload: String): MaintenanceSubmitResult = TechnicianMaintenanceRemoteParser.parseSubmitResult(responsePayload)
}

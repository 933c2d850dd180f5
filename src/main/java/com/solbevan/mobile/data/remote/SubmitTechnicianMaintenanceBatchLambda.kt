/*
 * Function object that turns a raw maintenance batch submission response string into a
 * MaintenanceBatchSubmitResult through TechnicianMaintenanceRemoteParser.parseBatchSubmitResult.
 */
package com.solbevan.mobile.data.remote

import com.solbevan.mobile.domain.model.MaintenanceBatchSubmitResult

private object SubmitTechnicianMaintenanceBatchLambda : (String) -> MaintenanceBatchSubmitResult {
    override fun invoke(responsePayload: String): MaintenanceBatchSubmitResult = TechnicianMaintenanceRemoteParser.parseBatchSubmitResult(responsePayload)
}

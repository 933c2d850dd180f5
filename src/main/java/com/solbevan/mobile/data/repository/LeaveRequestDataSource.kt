/*
 * Declares the suspend operations a leave and vehicle request backend must offer. The two
 * module-data loads return CachedRepositoryResult wrappers, and the other calls return result or
 * config models directly. Callers need a coroutine.
 */
package com.solbevan.mobile.data.repository

import com.solbevan.mobile.domain.model.LeaveRequestConfig
import com.solbevan.mobile.domain.model.LeaveRequestModuleData
import com.solbevan.mobile.domain.model.LeaveRequestSubmissionResult
import com.solbevan.mobile.domain.model.VehicleAvailabilityResult
import com.solbevan.mobile.domain.model.VehicleRequestActionResult
import com.solbevan.mobile.domain.model.VehicleRequestConfig
import com.solbevan.mobile.domain.model.VehicleRequestModuleData

interface LeaveRequestDataSource {
    suspend fun getModuleData(): CachedRepositoryResult<LeaveRequestModuleData>
    suspend fun getVehicleModuleData(): CachedRepositoryResult<VehicleRequestModuleData>
    /**
     * Takes the vehicle code and the interval as plain strings, with no format check at this
     * level.
     */
    suspend fun checkVehicleAvailability(
        vehicleCode: String,
        startAtIso: String,
        endAtIso: String
    ): VehicleAvailabilityResult
    suspend fun submitRequest(startAtIso: String, endAtIso: String): LeaveRequestSubmissionResult
    /**
     * Returns a config rather than Unit, so callers can keep the one the implementation hands
     * back.
     */
    suspend fun updateConfig(config: LeaveRequestConfig): LeaveRequestConfig
    suspend fun submitVehicleRequest(
        vehicleCode: String,
        startAtIso: String,
        endAtIso: String
    ): VehicleRequestActionResult
    suspend fun cancelVehicleRequest(requestId: Long): VehicleRequestActionResult
    suspend fun cancelRequest(requestId: Long): LeaveRequestSubmissionResult
    /**
     * The comment defaults to an empty string, so approving or rejecting needs no text.
     */
    suspend fun reviewVehicleRequest(
        requestId: Long,
        approve: Boolean,
        comment: String = ""
    ): VehicleRequestActionResult
    suspend fun updateVehicleConfig(config: VehicleRequestConfig): VehicleRequestConfig
}

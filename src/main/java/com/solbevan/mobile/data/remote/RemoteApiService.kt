package com.solbevan.mobile.data.remote

import com.solbevan.mobile.data.repository.ApiHttpException
import com.solbevan.mobile.domain.model.AdminRoleItem
import com.solbevan.mobile.domain.model.AdminUserAccount
import com.solbevan.mobile.domain.model.AppSyncManifest
import com.solbevan.mobile.domain.model.AppSyncManifestModule
import com.solbevan.mobile.domain.model.AppUser
import com.solbevan.mobile.domain.model.ChangeRequestInstallationSnapshot
import com.solbevan.mobile.domain.model.ChangeSubmissionResult
import com.solbevan.mobile.domain.model.InstallationDraft
import com.solbevan.mobile.domain.model.InstallationInterventionContact
import com.solbevan.mobile.domain.model.InstallationListItem
import com.solbevan.mobile.domain.model.InstallationMaintenanceTheoreticalDate
import com.solbevan.mobile.domain.model.InstallationMaintenanceTheoreticalPlan
import com.solbevan.mobile.domain.model.InstallationReportChecklistHelp
import com.solbevan.mobile.domain.model.InstallationReportChecklistHelpColumn
import com.solbevan.mobile.domain.model.InstallationReportChecklistItem
import com.solbevan.mobile.domain.model.InstallationReportFieldLine
import com.solbevan.mobile.domain.model.InstallationReportMaterialLine
import com.solbevan.mobile.domain.model.InstallationReportPhotoLine
import com.solbevan.mobile.domain.model.InstallationReportSheetBatchItem
import com.solbevan.mobile.domain.model.InstallationReportSheetChange
import com.solbevan.mobile.domain.model.InstallationReportSheetDetail
import com.solbevan.mobile.domain.model.InstallationSyncDelta
import com.solbevan.mobile.domain.model.LeaveRequestConfig
import com.solbevan.mobile.domain.model.LeaveRequestItem
import com.solbevan.mobile.domain.model.LeaveRequestModuleData
import com.solbevan.mobile.domain.model.LeaveRequestSubmissionResult
import com.solbevan.mobile.domain.model.MaintenanceActiveTransfer
import com.solbevan.mobile.domain.model.MaintenanceConfig
import com.solbevan.mobile.domain.model.MaintenanceManualRow
import com.solbevan.mobile.domain.model.MaintenanceRunItem
import com.solbevan.mobile.domain.model.MaintenanceRunTriggerResult
import com.solbevan.mobile.domain.model.MaintenanceTechnician
import com.solbevan.mobile.domain.model.MyChangeRequestItem
import com.solbevan.mobile.domain.model.PendingChangeItem
import com.solbevan.mobile.domain.model.RequestedInstallationChanges
import com.solbevan.mobile.domain.model.TechnicianReminderItem
import com.solbevan.mobile.domain.model.TechnicianReminderUpdateResult
import com.solbevan.mobile.domain.model.UserPermissionItem
import com.solbevan.mobile.domain.model.UserPermissions
import com.solbevan.mobile.domain.model.VehicleAvailabilityResult
import com.solbevan.mobile.domain.model.VehicleCatalogItem
import com.solbevan.mobile.domain.model.VehicleRequestActionResult
import com.solbevan.mobile.domain.model.VehicleRequestConfig
import com.solbevan.mobile.domain.model.VehicleRequestItem
import com.solbevan.mobile.domain.model.VehicleRequestModuleData
import com.solbevan.mobile.presentation.shared.SessionManager
import com.solbevan.mobile.util.BackendEndpoint
import com.solbevan.mobile.util.DebugHttpInterceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.concurrent.TimeUnit

/**
 * Blocking HTTP client for the company backend. Every call runs on the calling thread; callers
 * pass the bearer token first. A non-2xx answer throws ApiHttpException with "Erreur API (code)"
 * in its message, and a connection failure throws a plain IOException, which is what the offline
 * queues look for.
 */
class RemoteApiService(
    baseUrl: String = BackendEndpoint.resolve("https://app-server.example/api")
) {
    /**
     * What a successful login gives: the user and the session token to store.
     */
    data class LoginResult(
        val user: AppUser,
        val token: String
    )

    private val apiBase = baseUrl.trimEnd('/')
    private val client = OkHttpClient.Builder()
        .addInterceptor(DebugHttpInterceptor("RemoteApi"))
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    fun checkHealth(): Boolean {
        execute("GET", "/health", token = null)
        return true
    }

    /**
     * Returns null when the backend rejects the credentials (401 or 403); any other failure
     * throws.
     */
    fun login(username: String, password: String): LoginResult? {
        val body = JSONObject()
            .put("username", username)
            .put("password", password)
        val payload = try {
            execute("POST", "/auth/login", token = null, body = body)
        } catch (e: ApiHttpException) {
            if (e.statusCode == 401 || e.statusCode == 403) return null
            throw e
        }
        val root = JSONObject(payload)
        return LoginResult(
            user = parseUser(root.getJSONObject("user")),
            token = root.getString("token")
        )
    }

    fun getCurrentUser(token: String): AppUser? {
        val root = JSONObject(execute("GET", "/auth/me", token))
        return root.optJSONObject("user")?.let(::parseUser)
    }

    fun getPendingChangeRequests(token: String): List<PendingChangeItem> =
        items(execute("GET", "/change-requests/pending", token)).map { json ->
            PendingChangeItem(
                requestId = json.getLong("requestId"),
                requesterName = json.optString("requesterName"),
                requestType = json.optString("requestType"),
                targetInstallationCode = json.optString("targetInstallationCode"),
                summary = json.optString("summary"),
                createdAt = json.optLong("createdAt"),
                currentInstallation = parseSnapshot(json.optJSONObject("currentInstallation")),
                requestedChanges = parseRequestedChanges(json.optJSONObject("requestedChanges"))
            )
        }

    fun getMyChangeRequests(token: String, limit: Int): List<MyChangeRequestItem> =
        items(execute("GET", "/change-requests/mine?limit=$limit", token)).map { json ->
            MyChangeRequestItem(
                requestId = json.getLong("requestId"),
                requestType = json.optString("requestType"),
                targetInstallationCode = json.optString("targetInstallationCode"),
                summary = json.optString("summary"),
                status = json.optString("status"),
                createdAt = json.optLong("createdAt"),
                reviewedAt = json.optLong("reviewedAt").takeIf { it > 0L },
                adminComment = json.optString("adminComment"),
                reviewerFullName = json.optString("reviewerFullName"),
                currentInstallation = parseSnapshot(json.optJSONObject("currentInstallation")),
                requestedChanges = parseRequestedChanges(json.optJSONObject("requestedChanges"))
            )
        }

    fun approveChangeRequest(token: String, requestId: Long) {
        execute("POST", "/change-requests/$requestId/approve", token, JSONObject())
    }

    fun rejectChangeRequest(token: String, requestId: Long, comment: String) {
        execute("POST", "/change-requests/$requestId/reject", token, JSONObject().put("comment", comment))
    }

    /**
     * Where this device stands in the server's full-sync queue: it may start when canStart is
     * true, otherwise it asks again after pollAfterMs.
     */
    data class AppSyncQueueState(
        val canStart: Boolean,
        val pollAfterMs: Long,
        val position: Int,
        val queueLength: Int,
        val activeFullName: String,
        val activeDeviceLabel: String
    )

    /**
     * Sends a draft of a new installation (CREATE) or of an edit (UPDATE). The backend applies it
     * at once when the user may auto-approve global changes, otherwise it waits for review.
     */
    fun submitChangeRequest(
        token: String,
        draft: InstallationDraft,
        requestType: String,
        current: InstallationListItem?
    ): ChangeSubmissionResult {
        val body = JSONObject()
            .put("requestType", requestType)
            .put("installationId", draft.id ?: current?.id ?: JSONObject.NULL)
            .put("draft", installationDraftJson(draft))
            .put("current", current?.let(::installationSnapshotJson) ?: JSONObject.NULL)
        val json = JSONObject(execute("POST", "/change-requests", token, body))
        return ChangeSubmissionResult(
            requestId = json.getLong("requestId"),
            status = json.optString("status"),
            autoApproved = json.optBoolean("autoApproved"),
            targetInstallationId = json.optLong("targetInstallationId").takeIf { it > 0L },
            binsaSyncSuccess = if (json.isNull("binsaSyncSuccess")) null else json.optBoolean("binsaSyncSuccess"),
            binsaSyncStatus = json.optString("binsaSyncStatus"),
            binsaSyncServerAutonomous = if (json.isNull("binsaSyncServerAutonomous")) null else json.optBoolean("binsaSyncServerAutonomous"),
            binsaSyncLiveWrite = if (json.isNull("binsaSyncLiveWrite")) null else json.optBoolean("binsaSyncLiveWrite")
        )
    }

    /**
     * The signed-in user's leave requests, newest first, with the e-mail settings of the module.
     */
    fun getLeaveRequestModule(token: String): LeaveRequestModuleData {
        val json = JSONObject(execute("GET", "/leave-requests", token))
        return LeaveRequestModuleData(
            requests = (json.optJSONArray("requests") ?: JSONArray()).objects()
                .map(::parseLeaveRequest)
                .sortedWith(LeaveRequestCreatedAtDescending()),
            config = parseLeaveRequestConfig(json.optJSONObject("config") ?: JSONObject())
        )
    }

    /**
     * Dates are ISO-8601 instants; the backend refuses an end before the start (400).
     */
    fun submitLeaveRequest(token: String, startAtIso: String, endAtIso: String): LeaveRequestSubmissionResult {
        val body = JSONObject().put("startAt", startAtIso).put("endAt", endAtIso)
        return parseLeaveSubmission(JSONObject(execute("POST", "/leave-requests", token, body)))
    }

    fun cancelLeaveRequest(token: String, requestId: Long): LeaveRequestSubmissionResult =
        parseLeaveSubmission(JSONObject(execute("POST", "/leave-requests/$requestId/cancel", token, JSONObject())))

    fun updateLeaveRequestConfig(token: String, config: LeaveRequestConfig): LeaveRequestConfig {
        val body = JSONObject()
            .put("emailTo", config.emailTo)
            .put("emailCc", config.emailCc)
            .put("emailSubject", config.emailSubject)
            .put("emailBody", config.emailBody)
            .put("cancelEmailSubject", config.cancelEmailSubject)
            .put("cancelEmailBody", config.cancelEmailBody)
        return parseLeaveRequestConfig(JSONObject(execute("PUT", "/leave-requests/config", token, body)))
    }

    /**
     * The user's own vehicle requests, the requests a reviewer decides on (empty for others), the
     * vehicle catalogue sorted by label and the module's e-mail settings.
     */
    fun getVehicleRequestModule(token: String): VehicleRequestModuleData {
        val json = JSONObject(execute("GET", "/vehicle-requests", token))
        return VehicleRequestModuleData(
            myRequests = (json.optJSONArray("myRequests") ?: JSONArray()).objects()
                .map(::parseVehicleRequest)
                .sortedWith(VehicleRequestCreatedAtDescendingFirst()),
            reviewRequests = (json.optJSONArray("reviewRequests") ?: JSONArray()).objects()
                .map(::parseVehicleRequest)
                .sortedWith(VehicleRequestCreatedAtDescendingSecond()),
            vehicles = (json.optJSONArray("vehicles") ?: JSONArray()).objects()
                .map { VehicleCatalogItem(code = it.optString("code"), label = it.optString("label")) }
                .sortedWith(VehicleCatalogLabelComparator()),
            config = parseVehicleRequestConfig(json.optJSONObject("config") ?: JSONObject())
        )
    }

    fun updateVehicleRequestConfig(token: String, config: VehicleRequestConfig): VehicleRequestConfig {
        val body = JSONObject()
            .put("emailTo", config.emailTo)
            .put("emailCc", config.emailCc)
            .put("emailSubject", config.emailSubject)
            .put("emailBody", config.emailBody)
            .put("cancelEmailSubject", config.cancelEmailSubject)
            .put("cancelEmailBody", config.cancelEmailBody)
        return parseVehicleRequestConfig(JSONObject(execute("PUT", "/vehicle-requests/config", token, body)))
    }

    /**
     * Whether the vehicle is free over the period; when it is not, the conflicting bookings come
     * newest first.
     */
    fun checkVehicleAvailability(
        token: String,
        vehicleCode: String,
        startAtIso: String,
        endAtIso: String
    ): VehicleAvailabilityResult {
        val path = "/vehicle-requests/availability?vehicleCode=${encode(vehicleCode)}" +
            "&startAt=${encode(startAtIso)}&endAt=${encode(endAtIso)}"
        val json = JSONObject(execute("GET", path, token))
        return VehicleAvailabilityResult(
            available = json.optBoolean("available", true),
            message = json.optString("message"),
            conflicts = (json.optJSONArray("conflicts") ?: JSONArray()).objects()
                .map(::parseVehicleRequest)
                .sortedWith(VehicleAvailabilityCreatedAtDescending())
        )
    }

    /**
     * The backend refuses a vehicle already booked over the period (409).
     */
    fun submitVehicleRequest(
        token: String,
        vehicleCode: String,
        startAtIso: String,
        endAtIso: String
    ): VehicleRequestActionResult {
        val body = JSONObject()
            .put("vehicleCode", vehicleCode)
            .put("startAt", startAtIso)
            .put("endAt", endAtIso)
        return parseVehicleAction(JSONObject(execute("POST", "/vehicle-requests", token, body)))
    }

    fun reviewVehicleRequest(token: String, requestId: Long, approve: Boolean, comment: String): VehicleRequestActionResult {
        val body = JSONObject().put("approve", approve).put("comment", comment)
        return parseVehicleAction(JSONObject(execute("POST", "/vehicle-requests/$requestId/review", token, body)))
    }

    fun cancelVehicleRequest(token: String, requestId: Long): VehicleRequestActionResult =
        parseVehicleAction(JSONObject(execute("POST", "/vehicle-requests/$requestId/cancel", token, JSONObject())))

    /**
     * Callers name the text filter either query or search; both reach the same parameter.
     */
    fun getInstallations(
        token: String,
        query: String = "",
        sort: String = "CODE",
        search: String = query
    ): List<InstallationListItem> =
        items(execute("GET", "/installations?q=${encode(search)}&sort=${encode(sort)}", token)).map(::parseInstallationItem)

    /**
     * Null when the backend knows no installation with this id (404).
     */
    fun getInstallationById(token: String, installationId: Long): InstallationListItem? {
        val payload = try {
            execute("GET", "/installations/$installationId", token)
        } catch (e: ApiHttpException) {
            if (e.statusCode == 404) return null
            throw e
        }
        return parseInstallationItem(JSONObject(payload))
    }

    /**
     * One page of the installations changed or deleted since the cursor.
     */
    fun getInstallationsSyncDelta(token: String, since: String, limit: Int): InstallationSyncDelta {
        val json = JSONObject(execute("GET", "/installations/sync/delta?since=${encode(since)}&limit=$limit", token))
        val deleted = json.optJSONArray("deletedIds") ?: JSONArray()
        return InstallationSyncDelta(
            key = json.optString("key", "installations"),
            cursor = json.optString("cursor"),
            version = json.optString("version"),
            currentCount = json.optInt("currentCount"),
            items = (json.optJSONArray("items") ?: JSONArray()).objects().map(::parseInstallationItem),
            deletedIds = (0 until deleted.length()).map { deleted.getLong(it) },
            hasMore = json.optBoolean("hasMore"),
            requiresFullRefresh = json.optBoolean("requiresFullRefresh")
        )
    }

    /**
     * The report sheets named by the changes, each with its full detail.
     */
    fun getInstallationReportSheetsBatch(
        token: String,
        year: Int,
        changes: List<InstallationReportSheetChange>
    ): List<InstallationReportSheetBatchItem> {
        val body = JSONObject()
            .put("year", year)
            .put("changes", JSONArray(changes.map { change ->
                JSONObject()
                    .put("key", change.key)
                    .put("serviceReportId", change.serviceReportId ?: JSONObject.NULL)
                    .put("folder", change.folder)
                    .put("reportId", change.reportId)
                    .put("reportNumero", change.reportNumero)
                    .put("reportDate", change.reportDate)
                    .put("version", change.version)
                    .put("updatedAt", change.updatedAt)
            }))
        return items(execute("POST", "/installations/reports/sheets/batch", token, body)).map { json ->
            InstallationReportSheetBatchItem(
                key = json.optString("key"),
                serviceReportId = json.optLong("serviceReportId").takeIf { it > 0L },
                folder = json.optString("folder"),
                reportId = json.optString("reportId"),
                reportNumero = json.optString("reportNumero"),
                reportDate = json.optString("reportDate"),
                detail = parseReportSheetDetail(json.optJSONObject("detail") ?: JSONObject())
            )
        }
    }

    /**
     * The note is the signed-in user's own; other users do not see it.
     */
    fun savePersonalNote(token: String, installationId: Long, note: String) {
        execute("PUT", "/installations/$installationId/personal-note", token, JSONObject().put("note", note))
    }

    /**
     * What the backend holds for the given years, so a full sync can skip modules that have not
     * changed.
     */
    fun getAppSyncManifest(token: String, years: List<Int>): AppSyncManifest {
        val json = JSONObject(execute("GET", "/app-sync/manifest?years=${years.joinToString(",")}", token))
        return AppSyncManifest(
            generatedAt = json.optString("generatedAt"),
            permissionHash = json.optString("permissionHash"),
            modules = (json.optJSONArray("modules") ?: JSONArray()).objects().map { module ->
                AppSyncManifestModule(
                    key = module.optString("key"),
                    version = module.optString("version"),
                    cursor = module.optString("cursor"),
                    updatedAt = module.optString("updatedAt"),
                    count = module.optInt("count"),
                    permissionHash = module.optString("permissionHash"),
                    requiresFullRefresh = module.optBoolean("requiresFullRefresh")
                )
            }
        )
    }

    /**
     * Joins the server's full-sync queue, or asks again where this device stands in it.
     */
    fun acquireAppSyncQueueSlot(authToken: String, clientSyncId: String, deviceLabel: String): AppSyncQueueState {
        val body = JSONObject().put("clientSyncId", clientSyncId).put("deviceLabel", deviceLabel)
        val json = JSONObject(execute("POST", "/app-sync/queue/acquire", authToken, body))
        return AppSyncQueueState(
            canStart = json.optBoolean("canStart"),
            pollAfterMs = json.optLong("pollAfterMs"),
            position = json.optInt("position"),
            queueLength = json.optInt("queueLength"),
            activeFullName = json.optString("activeFullName"),
            activeDeviceLabel = json.optString("activeDeviceLabel")
        )
    }

    /**
     * Keeps this device's slot alive while its sync runs.
     */
    fun heartbeatAppSyncQueueSlot(authToken: String, clientSyncId: String) {
        execute("POST", "/app-sync/queue/heartbeat", authToken, JSONObject().put("clientSyncId", clientSyncId))
    }

    /**
     * Frees the slot; status is completed, failed or cancelled.
     */
    fun releaseAppSyncQueueSlot(authToken: String, clientSyncId: String, status: String, message: String) {
        val body = JSONObject()
            .put("clientSyncId", clientSyncId)
            .put("status", status)
            .put("message", message)
        execute("POST", "/app-sync/queue/release", authToken, body)
    }

    /**
     * Registers this device's push token for the signed-in user; a failure throws an IOException.
     */
    fun registerPushToken(authToken: String, fcmToken: String, platform: String, appVersion: String, deviceLabel: String) {
        val body = JSONObject()
            .put("token", fcmToken)
            .put("platform", platform)
            .put("appVersion", appVersion)
            .put("deviceLabel", deviceLabel)
        execute("POST", "/push/tokens", authToken, body)
    }

    fun getTechnicianReminders(token: String, status: String, scope: String, limit: Int): List<TechnicianReminderItem> =
        TechnicianReminderRemoteParser.parseList(
            execute("GET", "/technician/reminders?status=${encode(status)}&scope=${encode(scope)}&limit=$limit", token)
        )

    fun updateTechnicianReminderStatus(token: String, reminderId: Long, status: String): TechnicianReminderUpdateResult =
        TechnicianReminderRemoteParser.parseUpdateResult(
            execute("PATCH", "/technician/reminders/$reminderId/status", token, TechnicianReminderRemoteParser.statusPatchJson(status))
        )

    fun getAdminUsers(token: String): List<AdminUserAccount> =
        items(execute("GET", "/admin/users", token)).map(::parseAdminUser)

    fun createAdminUser(
        token: String,
        username: String,
        password: String,
        fullName: String,
        email: String,
        role: String
    ): AdminUserAccount {
        val body = JSONObject()
            .put("username", username)
            .put("password", password)
            .put("fullName", fullName)
            .put("email", email)
            .put("role", role)
        return parseAdminUser(JSONObject(execute("POST", "/admin/users", token, body)))
    }

    fun updateAdminUser(token: String, userId: Long, fullName: String, email: String, role: String): AdminUserAccount {
        val body = JSONObject().put("fullName", fullName).put("email", email).put("role", role)
        return parseAdminUser(JSONObject(execute("PUT", "/admin/users/$userId", token, body)))
    }

    fun resetAdminUserPassword(token: String, userId: Long, newPassword: String) {
        execute("POST", "/admin/users/$userId/reset-password", token, JSONObject().put("password", newPassword))
    }

    fun deleteAdminUser(token: String, userId: Long) {
        execute("DELETE", "/admin/users/$userId", token)
    }

    fun getAdminRoles(token: String): List<AdminRoleItem> =
        items(execute("GET", "/admin/roles", token)).map(::parseAdminRole)

    fun createAdminRole(token: String, role: String, defaultPermissions: UserPermissions?): AdminRoleItem {
        val body = JSONObject().put("role", role)
        defaultPermissions?.let { body.put("defaultPermissions", JSONObject(SessionManager.permissionsToJson(it))) }
        return parseAdminRole(JSONObject(execute("POST", "/admin/roles", token, body)))
    }

    fun updateAdminRoleDefaultPermissions(token: String, role: String, permissions: UserPermissions): AdminRoleItem {
        val body = JSONObject().put("defaultPermissions", JSONObject(SessionManager.permissionsToJson(permissions)))
        return parseAdminRole(JSONObject(execute("PUT", "/admin/roles/${encode(role)}/default-permissions", token, body)))
    }

    fun getAdminUserPermissions(token: String): List<UserPermissionItem> =
        items(execute("GET", "/admin/user-permissions", token)).map(::parseUserPermissionItem)

    fun updateAdminUserPermissions(token: String, item: UserPermissionItem): UserPermissionItem {
        val body = JSONObject().put("permissions", JSONObject(SessionManager.permissionsToJson(item.permissions)))
        return parseUserPermissionItem(JSONObject(execute("PUT", "/admin/user-permissions/${item.userId}", token, body)))
    }

    fun getMaintenanceConfig(token: String): MaintenanceConfig =
        parseMaintenanceConfig(JSONObject(execute("GET", "/admin/maintenance/config", token)))

    fun updateMaintenanceConfig(token: String, config: MaintenanceConfig): MaintenanceConfig {
        val body = JSONObject()
            .put("emailBody", config.emailBody)
            .put("emailSubject", config.emailSubject)
            .put("emailTo", config.emailTo)
            .put("emailCc", config.emailCc)
            .put("scheduleEnabled", config.scheduleEnabled)
            .put("scheduleCron", config.scheduleCron)
            .put("scheduleTimezone", config.scheduleTimezone)
            .put("manualRows", JSONArray(config.manualRows.map(::manualRowToJson)))
        return parseMaintenanceConfig(JSONObject(execute("PUT", "/admin/maintenance/config", token, body)))
    }

    fun getMaintenanceTechnicians(token: String): List<MaintenanceTechnician> =
        items(execute("GET", "/admin/maintenance/technicians", token)).map(::parseMaintenanceTechnician)

    fun updateMaintenanceTechnicians(token: String, technicians: List<MaintenanceTechnician>): List<MaintenanceTechnician> {
        val body = JSONObject().put("items", JSONArray(technicians.map { technician ->
            JSONObject()
                .put("id", technician.id)
                .put("name", technician.name)
                .put("email", technician.email)
                .put("enabled", technician.enabled)
                .put("excel", technician.excel)
                .put("pdf", technician.pdf)
                .put("emailEnabled", technician.emailEnabled)
                .put("sort", technician.sort)
        }))
        return items(execute("PUT", "/admin/maintenance/technicians", token, body)).map(::parseMaintenanceTechnician)
    }

    fun runMaintenanceNow(token: String, manualRows: List<MaintenanceManualRow>): MaintenanceRunTriggerResult {
        val body = JSONObject().put("manualRows", JSONArray(manualRows.map(::manualRowToJson)))
        return parseRunTrigger(JSONObject(execute("POST", "/admin/maintenance/run", token, body)))
    }

    fun syncMaintenanceBinsa(token: String): MaintenanceRunTriggerResult =
        parseRunTrigger(JSONObject(execute("POST", "/admin/maintenance/sync-binsa", token, JSONObject())))

    fun getMaintenanceRuns(token: String, limit: Int): List<MaintenanceRunItem> =
        items(execute("GET", "/admin/maintenance/runs?limit=$limit", token)).map { json ->
            MaintenanceRunItem(
                runId = json.optString("runId"),
                status = json.optString("status"),
                startedAt = json.optString("startedAt"),
                finishedAt = json.optString("finishedAt"),
                summary = json.optString("summary"),
                log = json.optString("log")
            )
        }

    /**
     * Reads the user with the session's own permission readers, so a user parsed here is stored
     * and read back unchanged.
     */
    private fun parseUser(json: JSONObject): AppUser {
        val role = json.optString("role")
        return AppUser(
            id = json.getLong("id"),
            fullName = json.optString("fullName"),
            username = json.optString("username"),
            role = role,
            permissions = parsePermissions(json),
            communicationAccess = SessionManager.communicationAccessFromJson(
                role,
                json.optJSONObject("communicationAccess")?.toString()
            ),
            statisticsAccess = SessionManager.statisticsAccessFromJson(
                role,
                json.optJSONObject("statisticsAccess")?.toString()
            )
        )
    }

    private fun parseSnapshot(json: JSONObject?): ChangeRequestInstallationSnapshot {
        val source = json ?: JSONObject()
        return ChangeRequestInstallationSnapshot(
            code = source.optString("code"),
            name = source.optString("name"),
            sector = source.optString("sector"),
            address = source.optString("address"),
            postalCode = source.optString("postalCode"),
            city = source.optString("city"),
            accessInfo = source.optString("accessInfo"),
            observationPda = source.optString("observationPda"),
            accesBatiment = source.optString("accesBatiment"),
            digicode = source.optString("digicode")
        )
    }

    /**
     * A field the request leaves unchanged is absent (or null) and reads as null.
     */
    private fun parseRequestedChanges(json: JSONObject?): RequestedInstallationChanges {
        val source = json ?: JSONObject()
        fun field(name: String) = if (source.has(name) && !source.isNull(name)) source.optString(name) else null
        return RequestedInstallationChanges(
            code = field("code"),
            name = field("name"),
            sector = field("sector"),
            address = field("address"),
            postalCode = field("postalCode"),
            city = field("city"),
            accessInfo = field("accessInfo"),
            observationPda = field("observationPda"),
            accesBatiment = field("accesBatiment"),
            digicode = field("digicode")
        )
    }

    private fun parsePermissions(json: JSONObject, key: String = "permissions"): UserPermissions =
        SessionManager.permissionsFromJson(json.optString("role"), json.optJSONObject(key)?.toString())

    private fun parseAdminUser(json: JSONObject) = AdminUserAccount(
        id = json.getLong("id"),
        username = json.optString("username"),
        fullName = json.optString("fullName"),
        email = json.optString("email"),
        role = json.optString("role"),
        permissions = parsePermissions(json)
    )

    private fun parseAdminRole(json: JSONObject) = AdminRoleItem(
        role = json.optString("role"),
        defaultPermissions = parsePermissions(json, "defaultPermissions"),
        userCount = json.optInt("userCount")
    )

    private fun parseUserPermissionItem(json: JSONObject) = UserPermissionItem(
        userId = json.getLong("userId"),
        username = json.optString("username"),
        fullName = json.optString("fullName"),
        role = json.optString("role"),
        permissions = parsePermissions(json)
    )

    private fun parseMaintenanceConfig(json: JSONObject) = MaintenanceConfig(
        emailBody = json.optString("emailBody"),
        emailSubject = json.optString("emailSubject"),
        emailTo = json.optString("emailTo"),
        emailCc = json.optString("emailCc"),
        scheduleEnabled = json.optBoolean("scheduleEnabled"),
        scheduleCron = json.optString("scheduleCron"),
        scheduleTimezone = json.optString("scheduleTimezone"),
        nextRunAt = json.optString("nextRunAt"),
        updatedAt = json.optString("updatedAt"),
        manualRows = (json.optJSONArray("manualRows") ?: JSONArray()).objects().map { row ->
            MaintenanceManualRow(
                technician = row.optString("technician"),
                active = row.optBoolean("active", true),
                excel = row.optBoolean("excel"),
                pdf = row.optBoolean("pdf"),
                email = row.optBoolean("email"),
                emailAddress = row.optString("emailAddress"),
                sort = row.optString("sort")
            )
        }
    )

    private fun manualRowToJson(row: MaintenanceManualRow): JSONObject = JSONObject()
        .put("technician", row.technician)
        .put("active", row.active)
        .put("excel", row.excel)
        .put("pdf", row.pdf)
        .put("email", row.email)
        .put("emailAddress", row.emailAddress)
        .put("sort", row.sort)

    private fun parseMaintenanceTechnician(json: JSONObject) = MaintenanceTechnician(
        id = json.optString("id"),
        name = json.optString("name"),
        email = json.optString("email"),
        enabled = json.optBoolean("enabled", true),
        excel = json.optBoolean("excel"),
        pdf = json.optBoolean("pdf"),
        emailEnabled = json.optBoolean("emailEnabled"),
        sort = json.optString("sort")
    )

    private fun parseRunTrigger(json: JSONObject) = MaintenanceRunTriggerResult(
        runId = json.optString("runId"),
        status = json.optString("status"),
        message = json.optString("message")
    )

    private fun parseLeaveRequest(json: JSONObject) = LeaveRequestItem(
        requestId = json.getLong("requestId"),
        requesterId = json.optLong("requesterId").takeIf { it > 0L },
        requesterName = json.optString("requesterName"),
        startAt = json.optLong("startAt"),
        endAt = json.optLong("endAt"),
        status = json.optString("status"),
        createdAt = json.optLong("createdAt"),
        resolvedAt = json.optLong("resolvedAt").takeIf { it > 0L },
        cancelledAt = json.optLong("cancelledAt").takeIf { it > 0L }
    )

    /**
     * A template the backend leaves out keeps the app's default text.
     */
    private fun parseLeaveRequestConfig(json: JSONObject): LeaveRequestConfig {
        val defaults = LeaveRequestConfig()
        return LeaveRequestConfig(
            emailTo = json.optString("emailTo"),
            emailCc = json.optString("emailCc"),
            emailSubject = json.optString("emailSubject", defaults.emailSubject),
            emailBody = json.optString("emailBody", defaults.emailBody),
            cancelEmailSubject = json.optString("cancelEmailSubject", defaults.cancelEmailSubject),
            cancelEmailBody = json.optString("cancelEmailBody", defaults.cancelEmailBody),
            updatedAt = json.optLong("updatedAt").takeIf { it > 0L }
        )
    }

    private fun parseLeaveSubmission(json: JSONObject) = LeaveRequestSubmissionResult(
        requestId = json.optLong("requestId").takeIf { it > 0L },
        mailSent = json.optBoolean("mailSent", true),
        mailError = json.optString("mailError")
    )

    private fun parseVehicleRequest(json: JSONObject) = VehicleRequestItem(
        requestId = json.getLong("requestId"),
        requesterId = json.optLong("requesterId").takeIf { it > 0L },
        requesterName = json.optString("requesterName"),
        vehicleCode = json.optString("vehicleCode"),
        vehicleLabel = json.optString("vehicleLabel"),
        startAt = json.optLong("startAt"),
        endAt = json.optLong("endAt"),
        status = json.optString("status", "PENDING"),
        createdAt = json.optLong("createdAt"),
        reviewedAt = json.optLong("reviewedAt").takeIf { it > 0L },
        cancelledAt = json.optLong("cancelledAt").takeIf { it > 0L }
    )

    private fun parseVehicleRequestConfig(json: JSONObject) = VehicleRequestConfig(
        emailTo = json.optString("emailTo"),
        emailCc = json.optString("emailCc"),
        emailSubject = json.optString("emailSubject"),
        emailBody = json.optString("emailBody"),
        cancelEmailSubject = json.optString("cancelEmailSubject"),
        cancelEmailBody = json.optString("cancelEmailBody")
    )

    private fun parseVehicleAction(json: JSONObject) = VehicleRequestActionResult(
        requestId = json.optLong("requestId").takeIf { it > 0L },
        status = json.optString("status"),
        message = json.optString("message")
    )

    /**
     * The summary fields of an installation, as a change request carries them.
     */
    private fun installationSnapshotJson(item: InstallationListItem): JSONObject = JSONObject()
        .put("code", item.code)
        .put("name", item.name)
        .put("sector", item.sector)
        .put("address", item.address)
        .put("postalCode", item.postalCode)
        .put("city", item.city)
        .put("accessInfo", item.accessInfo)
        .put("observationPda", item.observationPda)
        .put("accesBatiment", item.accesBatiment)
        .put("digicode", item.digicode)

    private fun installationDraftJson(draft: InstallationDraft): JSONObject = JSONObject()
        .put("id", draft.id ?: JSONObject.NULL)
        .put("code", draft.code)
        .put("name", draft.name)
        .put("sector", draft.sector)
        .put("address", draft.address)
        .put("postalCode", draft.postalCode)
        .put("city", draft.city)
        .put("accessInfo", draft.accessInfo)
        .put("observationPda", draft.observationPda)
        .put("accesBatiment", draft.accesBatiment)
        .put("digicode", draft.digicode)
        .put("personalNote", draft.personalNote)

    /**
     * Fields the backend leaves out keep the model's defaults; maintenanceContractActive,
     * latitude and longitude stay null when absent.
     */
    private fun parseInstallationItem(json: JSONObject) = InstallationListItem(
        id = json.getLong("id"),
        code = json.optString("code"),
        name = json.optString("name"),
        sector = json.optString("sector"),
        address = json.optString("address"),
        postalCode = json.optString("postalCode"),
        city = json.optString("city"),
        accessInfo = json.optString("accessInfo"),
        observationPda = json.optString("observationPda"),
        accesBatiment = json.optString("accesBatiment"),
        digicode = json.optString("digicode"),
        personalNote = json.optString("personalNote"),
        lastMaintenanceLabel = json.optString("lastMaintenanceLabel"),
        lastMaintenanceDate = json.optString("lastMaintenanceDate"),
        theoreticalDateLabel = json.optString("theoreticalDateLabel"),
        theoreticalDate = json.optString("theoreticalDate"),
        theoreticalDateSource = json.optString("theoreticalDateSource"),
        maintenanceDoneThisYear = json.optString("maintenanceDoneThisYear"),
        maintenanceVisitsTarget = json.optString("maintenanceVisitsTarget"),
        maintenanceVisitsDueTarget = json.optString("maintenanceVisitsDueTarget"),
        maintenanceVisitsContractTarget = json.optString("maintenanceVisitsContractTarget"),
        maintenanceVisitsTargetAdjusted = json.optBoolean("maintenanceVisitsTargetAdjusted"),
        nextMaintenanceIndex = json.optString("nextMaintenanceIndex"),
        maintenanceSyncDateLabel = json.optString("maintenanceSyncDateLabel"),
        maintenanceSyncDate = json.optString("maintenanceSyncDate"),
        maintenanceContractActive = if (json.isNull("maintenanceContractActive")) null else json.optBoolean("maintenanceContractActive"),
        maintenanceContractStatus = json.optString("maintenanceContractStatus"),
        maintenanceContractType = json.optString("maintenanceContractType"),
        maintenanceContractStartDate = json.optString("maintenanceContractStartDate"),
        maintenanceContractStartDateLabel = json.optString("maintenanceContractStartDateLabel"),
        maintenanceStartMode = json.optString("maintenanceStartMode"),
        maintenanceStartModeLabel = json.optString("maintenanceStartModeLabel"),
        nextMaintenanceDate = json.optString("nextMaintenanceDate"),
        maintenanceDate = json.optString("maintenanceDate"),
        assignedTechnicianCode = json.optString("assignedTechnicianCode"),
        assignedTechnicianName = json.optString("assignedTechnicianName"),
        maintenanceAssignmentLabel = json.optString("maintenanceAssignmentLabel"),
        maintenanceAssignmentUntil = json.optString("maintenanceAssignmentUntil"),
        activeMaintenanceTransfer = json.optJSONObject("activeMaintenanceTransfer")?.let { transfer ->
            MaintenanceActiveTransfer(
                id = transfer.optLong("id"),
                sourceApparatusId = transfer.optString("sourceApparatusId"),
                startsOn = transfer.optString("startsOn"),
                endsOn = transfer.optString("endsOn"),
                operatorId = transfer.optLong("operatorId"),
                operatorCode = transfer.optString("operatorCode"),
                operatorName = transfer.optString("operatorName"),
                isCurrentUserTarget = transfer.optBoolean("isCurrentUserTarget")
            )
        },
        note = json.optString("note"),
        clientCode = json.optString("clientCode"),
        clientName = json.optString("clientName"),
        clientContactName = json.optString("clientContactName"),
        clientEmail = json.optString("clientEmail"),
        clientPhone = json.optString("clientPhone"),
        delegationCode = json.optString("delegationCode"),
        delegationName = json.optString("delegationName"),
        technicalTypeCode = json.optString("technicalTypeCode"),
        technicalSafetyTypeCode = json.optString("technicalSafetyTypeCode"),
        technicalNumRae = json.optString("technicalNumRae"),
        latitude = if (json.isNull("latitude")) null else json.optDouble("latitude"),
        longitude = if (json.isNull("longitude")) null else json.optDouble("longitude"),
        hasGeolocation = json.optBoolean("hasGeolocation"),
        mapsUrl = json.optString("mapsUrl"),
        mapsSource = json.optString("mapsSource"),
        geolocationSource = json.optString("geolocationSource"),
        geolocationSyncedAt = json.optString("geolocationSyncedAt"),
        interventionCallContacts = (json.optJSONArray("interventionCallContacts") ?: JSONArray()).objects().map { contact ->
            InstallationInterventionContact(
                rank = contact.optInt("rank"),
                role = contact.optString("role"),
                technicianName = contact.optString("technicianName"),
                technicianCode = contact.optString("technicianCode"),
                phone = contact.optString("phone"),
                email = contact.optString("email"),
                guardZoneCode = contact.optString("guardZoneCode"),
                sourceMode = contact.optString("sourceMode")
            )
        },
        maintenanceTheoreticalPlan = json.optJSONObject("maintenanceTheoreticalPlan")?.let(::parseInstallationTheoreticalPlan)
    )

    private fun parseInstallationTheoreticalPlan(json: JSONObject) = InstallationMaintenanceTheoreticalPlan(
        installationId = json.optLong("installationId"),
        installationCode = json.optString("installationCode"),
        referenceYear = json.optInt("referenceYear"),
        visitsTarget = json.optInt("visitsTarget"),
        dueVisitsTarget = json.optInt("dueVisitsTarget"),
        contractVisitsTarget = json.optInt("contractVisitsTarget"),
        firstDueVisitIndex = if (json.isNull("firstDueVisitIndex")) null else json.optInt("firstDueVisitIndex"),
        visitsTargetAdjusted = json.optBoolean("visitsTargetAdjusted"),
        doneCount = json.optInt("doneCount"),
        nextVisitIndex = if (json.isNull("nextVisitIndex")) null else json.optInt("nextVisitIndex"),
        dates = (json.optJSONArray("dates") ?: JSONArray()).objects().map { date ->
            val years = date.optJSONArray("historyYears") ?: JSONArray()
            InstallationMaintenanceTheoreticalDate(
                visitIndex = date.optInt("visitIndex"),
                theoreticalDate = date.optString("theoreticalDate"),
                theoreticalDateLabel = date.optString("theoreticalDateLabel"),
                source = date.optString("source"),
                manualDate = date.optString("manualDate"),
                manualDay = if (date.isNull("manualDay")) null else date.optInt("manualDay"),
                manualMonth = if (date.isNull("manualMonth")) null else date.optInt("manualMonth"),
                manualDayMonth = date.optString("manualDayMonth"),
                historySampleCount = date.optInt("historySampleCount"),
                historyYears = (0 until years.length()).map { years.optString(it) }
            )
        }
    )

    private fun parseReportSheetDetail(json: JSONObject): InstallationReportSheetDetail {
        fun fields(key: String) = (json.optJSONArray(key) ?: JSONArray()).objects().map { line ->
            InstallationReportFieldLine(key = line.optString("key"), label = line.optString("label"), value = line.optString("value"))
        }
        fun materials(key: String) = (json.optJSONArray(key) ?: JSONArray()).objects().map { line ->
            InstallationReportMaterialLine(
                articleNumber = line.optString("articleNumber"),
                description = line.optString("description"),
                quantity = if (line.isNull("quantity")) null else line.optDouble("quantity"),
                unitPrice = if (line.isNull("unitPrice")) null else line.optDouble("unitPrice"),
                totalPrice = if (line.isNull("totalPrice")) null else line.optDouble("totalPrice")
            )
        }
        return InstallationReportSheetDetail(
            serviceReportId = json.optString("serviceReportId"),
            reportId = json.optString("reportId"),
            reportNumero = json.optString("reportNumero"),
            reportDate = json.optString("reportDate"),
            reportType = json.optString("reportType"),
            reportCategory = json.optString("reportCategory"),
            reportCategoryLabel = json.optString("reportCategoryLabel"),
            technicien = json.optString("technicien"),
            resolution = json.optString("resolution"),
            observations = json.optString("observations"),
            reportFields = fields("reportFields"),
            checklistFamily = json.optString("checklistFamily"),
            checklistLabel = json.optString("checklistLabel"),
            checklistItems = (json.optJSONArray("checklistItems") ?: JSONArray()).objects().map { item ->
                InstallationReportChecklistItem(
                    number = item.optString("number"),
                    label = item.optString("label"),
                    checked = if (item.isNull("checked")) null else item.optBoolean("checked"),
                    correct = if (item.isNull("correct")) null else item.optBoolean("correct"),
                    note = item.optString("note"),
                    help = item.optJSONObject("help")?.let(::parseReportChecklistHelp)
                )
            },
            checklistCount = json.optInt("checklistCount"),
            materialLines = materials("materialLines"),
            materialsWithoutLabor = materials("materialsWithoutLabor"),
            photos = (json.optJSONArray("photos") ?: JSONArray()).objects().map { photo ->
                InstallationReportPhotoLine(
                    id = photo.optString("id"),
                    filename = photo.optString("filename"),
                    title = photo.optString("title"),
                    capturedAt = photo.optString("capturedAt"),
                    mimeType = photo.optString("mimeType"),
                    sourceLabel = photo.optString("sourceLabel"),
                    dataUrl = photo.optString("dataUrl"),
                    url = photo.optString("url")
                )
            },
            photoCount = json.optInt("photoCount"),
            workOrderFields = fields("workOrderFields")
        )
    }

    /**
     * Each row is an object of column key to cell text.
     */
    private fun parseReportChecklistHelp(json: JSONObject) = InstallationReportChecklistHelp(
        id = json.optString("id"),
        title = json.optString("title"),
        description = json.optString("description"),
        columns = (json.optJSONArray("columns") ?: JSONArray()).objects().map { column ->
            InstallationReportChecklistHelpColumn(key = column.optString("key"), label = column.optString("label"))
        },
        rows = (json.optJSONArray("rows") ?: JSONArray()).objects().map { row ->
            row.keys().asSequence().associateWith { row.optString(it) }
        },
        sourceLabel = json.optString("sourceLabel"),
        sourceDate = json.optString("sourceDate")
    )

    /**
     * Lists come as {"items": [...]}.
     */
    private fun items(payload: String): List<JSONObject> =
        (JSONObject(payload).optJSONArray("items") ?: JSONArray()).objects()

    private fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

    private fun encode(value: String): String = URLEncoder.encode(value, StandardCharsets.UTF_8.toString())

    private fun execute(method: String, path: String, token: String?, body: JSONObject? = null): String {
        val builder = Request.Builder().url("$apiBase$path")
        if (token != null) {
            // A blank token fails as a 401 before any network call is made.
            if (token.isBlank()) throw ApiHttpException(401, "Erreur API (401) : session invalide.")
            builder.header("Authorization", "Bearer ${token.trim()}")
        }
        builder.method(method, body?.toString()?.toRequestBody(jsonMediaType))
        client.newCall(builder.build()).execute().use { response ->
            val payload = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                throw ApiHttpException(response.code, extractError(payload, response.code))
            }
            return payload
        }
    }

    /**
     * "Erreur API (code)", followed by the backend's message when it sends one.
     */
    private fun extractError(payload: String, code: Int): String {
        val detail = runCatching {
            val root = JSONObject(payload)
            root.optString("message").ifBlank { root.optString("error") }.ifBlank { root.optString("detail") }
        }.getOrDefault("")
        return if (detail.isBlank()) "Erreur API ($code)" else "Erreur API ($code) : $detail"
    }
}

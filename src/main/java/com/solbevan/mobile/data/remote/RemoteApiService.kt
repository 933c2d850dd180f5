package com.solbevan.mobile.data.remote

import com.solbevan.mobile.data.repository.ApiHttpException
import com.solbevan.mobile.domain.model.AdminRoleItem
import com.solbevan.mobile.domain.model.AdminUserAccount
import com.solbevan.mobile.domain.model.AppUser
import com.solbevan.mobile.domain.model.ChangeRequestInstallationSnapshot
import com.solbevan.mobile.domain.model.MaintenanceBatchSubmitResult
import com.solbevan.mobile.domain.model.MaintenanceConfig
import com.solbevan.mobile.domain.model.MaintenanceDoneItem
import com.solbevan.mobile.domain.model.MaintenanceDraftPayload
import com.solbevan.mobile.domain.model.MaintenanceManualRow
import com.solbevan.mobile.domain.model.MaintenanceOpeningAlert
import com.solbevan.mobile.domain.model.MaintenanceRunItem
import com.solbevan.mobile.domain.model.MaintenanceRunTriggerResult
import com.solbevan.mobile.domain.model.MaintenanceSubmitResult
import com.solbevan.mobile.domain.model.MaintenanceTechnician
import com.solbevan.mobile.domain.model.MyChangeRequestItem
import com.solbevan.mobile.domain.model.PendingChangeItem
import com.solbevan.mobile.domain.model.RequestedInstallationChanges
import com.solbevan.mobile.domain.model.TechnicianInterventionCreatePayload
import com.solbevan.mobile.domain.model.TechnicianInterventionCreateResult
import com.solbevan.mobile.domain.model.TechnicianInterventionDetail
import com.solbevan.mobile.domain.model.TechnicianInterventionListItem
import com.solbevan.mobile.domain.model.TechnicianInterventionSubmitResult
import com.solbevan.mobile.domain.model.TechnicianInterventionSummary
import com.solbevan.mobile.domain.model.TechnicianInterventionTransferResult
import com.solbevan.mobile.domain.model.TechnicianIsolatedReportHistoryItem
import com.solbevan.mobile.domain.model.TechnicianIsolatedReportOptions
import com.solbevan.mobile.domain.model.TechnicianIsolatedReportSubmitPayload
import com.solbevan.mobile.domain.model.TechnicianIsolatedReportSubmitResult
import com.solbevan.mobile.domain.model.TechnicianReminderItem
import com.solbevan.mobile.domain.model.TechnicianReminderUpdateResult
import com.solbevan.mobile.domain.model.TechnicianSafetyStudyDetail
import com.solbevan.mobile.domain.model.TechnicianSafetyStudyListItem
import com.solbevan.mobile.domain.model.TechnicianSafetyStudyMutationResult
import com.solbevan.mobile.domain.model.TechnicianWorkOrderCreateOptions
import com.solbevan.mobile.domain.model.TechnicianWorkOrderCreatePayload
import com.solbevan.mobile.domain.model.TechnicianWorkOrderCreateResult
import com.solbevan.mobile.domain.model.TechnicianWorkOrderDetail
import com.solbevan.mobile.domain.model.TechnicianWorkOrderListItem
import com.solbevan.mobile.domain.model.TechnicianWorkOrderSubmitResult
import com.solbevan.mobile.domain.model.UserPermissionItem
import com.solbevan.mobile.domain.model.UserPermissions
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

    fun getTechnicianReminders(token: String, status: String, scope: String, limit: Int): List<TechnicianReminderItem> =
        TechnicianReminderRemoteParser.parseList(
            execute("GET", "/technician/reminders?status=${encode(status)}&scope=${encode(scope)}&limit=$limit", token)
        )

    fun updateTechnicianReminderStatus(token: String, reminderId: Long, status: String): TechnicianReminderUpdateResult =
        TechnicianReminderRemoteParser.parseUpdateResult(
            execute("PATCH", "/technician/reminders/$reminderId/status", token, TechnicianReminderRemoteParser.statusPatchJson(status))
        )

    fun getTechnicianInterventionSummary(token: String): TechnicianInterventionSummary =
        TechnicianInterventionRemoteParser.parseSummary(execute("GET", "/technician/interventions/summary", token))

    /**
     * status is "pending" or "history"; the backend lists only the signed-in technician's
     * interventions.
     */
    fun getTechnicianInterventions(token: String, status: String, limit: Int): List<TechnicianInterventionListItem> =
        TechnicianInterventionRemoteParser.parseList(
            execute("GET", "/technician/interventions?status=${encode(status)}&limit=$limit", token)
        )

    fun getTechnicianInterventionDetail(token: String, workOrderId: Long): TechnicianInterventionDetail =
        TechnicianInterventionRemoteParser.parseDetail(execute("GET", "/technician/interventions/$workOrderId", token))

    fun createTechnicianIntervention(token: String, payload: TechnicianInterventionCreatePayload): TechnicianInterventionCreateResult =
        TechnicianInterventionRemoteParser.parseCreateResult(
            execute("POST", "/technician/interventions", token, TechnicianInterventionRemoteParser.createPayloadToJson(payload))
        )

    /**
     * The body is sent as the repository stored it, so a replayed report keeps its idempotency key.
     */
    fun submitTechnicianInterventionReportRaw(token: String, workOrderId: Long, rawJson: String): TechnicianInterventionSubmitResult =
        TechnicianInterventionRemoteParser.parseSubmitResult(
            execute("POST", "/technician/interventions/$workOrderId/report", token, rawJson)
        )

    fun transferTechnicianIntervention(token: String, workOrderId: Long, targetOperatorCode: String): TechnicianInterventionTransferResult =
        TechnicianInterventionRemoteParser.parseTransferResult(
            execute(
                "POST",
                "/technician/interventions/$workOrderId/transfer",
                token,
                JSONObject().put("targetOperatorCode", targetOperatorCode)
            )
        )

    /**
     * status is "pending" or "history".
     */
    fun getTechnicianWorkOrders(token: String, status: String, limit: Int): List<TechnicianWorkOrderListItem> =
        TechnicianWorkOrderRemoteParser.parseList(
            execute("GET", "/technician/work-orders?status=${encode(status)}&limit=$limit", token)
        )

    fun getTechnicianWorkOrderDetail(token: String, workOrderId: Long): TechnicianWorkOrderDetail =
        TechnicianWorkOrderRemoteParser.parseDetail(execute("GET", "/technician/work-orders/$workOrderId", token))

    fun getTechnicianWorkOrderCreateOptions(token: String): TechnicianWorkOrderCreateOptions =
        TechnicianWorkOrderRemoteParser.parseCreateOptions(execute("GET", "/technician/work-orders/create-options", token))

    fun createTechnicianWorkOrder(token: String, payload: TechnicianWorkOrderCreatePayload): TechnicianWorkOrderCreateResult =
        TechnicianWorkOrderRemoteParser.parseCreateResult(
            execute("POST", "/technician/work-orders", token, TechnicianWorkOrderRemoteParser.createPayloadToJson(payload))
        )

    fun submitTechnicianWorkOrderReportRaw(token: String, workOrderId: Long, rawJson: String): TechnicianWorkOrderSubmitResult =
        TechnicianWorkOrderRemoteParser.parseSubmitResult(
            execute("POST", "/technician/work-orders/$workOrderId/report", token, rawJson)
        )

    fun getTechnicianIsolatedReportOptions(token: String): TechnicianIsolatedReportOptions =
        TechnicianIsolatedReportRemoteParser.parseOptions(execute("GET", "/technician/isolated-reports/options", token))

    fun getTechnicianIsolatedReportHistory(token: String, limit: Int): List<TechnicianIsolatedReportHistoryItem> =
        TechnicianIsolatedReportRemoteParser.parseHistory(execute("GET", "/technician/isolated-reports?limit=$limit", token))

    fun submitTechnicianIsolatedReport(token: String, payload: TechnicianIsolatedReportSubmitPayload): TechnicianIsolatedReportSubmitResult =
        TechnicianIsolatedReportRemoteParser.parseSubmitResult(
            execute("POST", "/technician/isolated-reports", token, TechnicianIsolatedReportRemoteParser.submitPayloadToJson(payload))
        )

    /**
     * status is "todo" or "history"; view is "mine" or "all".
     */
    fun getTechnicianSafetyStudies(token: String, status: String, view: String, limit: Int): List<TechnicianSafetyStudyListItem> =
        TechnicianSafetyStudyRemoteParser.parseList(
            execute("GET", "/technician/safety-studies?status=${encode(status)}&view=${encode(view)}&limit=$limit", token)
        )

    fun getTechnicianSafetyStudyDetail(token: String, studyId: Long): TechnicianSafetyStudyDetail =
        TechnicianSafetyStudyRemoteParser.parseDetail(execute("GET", "/technician/safety-studies/$studyId", token))

    /**
     * rawJson holds the schedule id, start time and observations of the study to open.
     */
    fun createTechnicianSafetyStudyRaw(token: String, rawJson: String): TechnicianSafetyStudyMutationResult =
        TechnicianSafetyStudyRemoteParser.parseMutationResult(execute("POST", "/technician/safety-studies", token, rawJson))

    fun patchTechnicianSafetyStudyRaw(token: String, studyId: Long, rawJson: String): TechnicianSafetyStudyMutationResult =
        TechnicianSafetyStudyRemoteParser.parseMutationResult(
            execute("PATCH", "/technician/safety-studies/$studyId", token, rawJson)
        )

    fun completeTechnicianSafetyStudyRaw(token: String, studyId: Long, rawJson: String): TechnicianSafetyStudyMutationResult =
        TechnicianSafetyStudyRemoteParser.parseMutationResult(
            execute("POST", "/technician/safety-studies/$studyId/complete", token, rawJson)
        )

    fun getTechnicianMaintenanceDraft(
        token: String,
        installationId: Long,
        source: String,
        externalAccess: Boolean
    ): MaintenanceDraftPayload =
        TechnicianMaintenanceRemoteParser.parseDraftPayload(
            execute(
                "GET",
                "/technician/maintenance/$installationId/draft?source=${encode(source)}&externalAccess=$externalAccess",
                token
            )
        )

    /**
     * Without a reportId the backend answers with the installation's latest report.
     */
    fun getTechnicianMaintenanceHistory(
        token: String,
        installationId: Long,
        reportId: Long?,
        source: String,
        externalAccess: Boolean
    ): MaintenanceDraftPayload {
        val report = reportId?.let { "&reportId=$it" }.orEmpty()
        return TechnicianMaintenanceRemoteParser.parseDraftPayload(
            execute(
                "GET",
                "/technician/maintenance/$installationId/history?source=${encode(source)}&externalAccess=$externalAccess$report",
                token
            )
        )
    }

    /**
     * One of eventId and reportId is blank; an unknown reference throws ApiHttpException, which
     * lets the caller try the other one.
     */
    fun getTechnicianMaintenanceHistoryByReference(token: String, eventId: String, reportId: String): MaintenanceDraftPayload =
        TechnicianMaintenanceRemoteParser.parseDraftPayload(
            execute(
                "GET",
                "/technician/maintenance/history/by-reference?eventId=${encode(eventId)}&reportId=${encode(reportId)}",
                token
            )
        )

    fun submitTechnicianMaintenanceReportRaw(token: String, rawJson: String): MaintenanceSubmitResult =
        TechnicianMaintenanceRemoteParser.parseSubmitResult(execute("POST", "/technician/maintenance/reports", token, rawJson))

    fun submitTechnicianMaintenanceBatchRaw(token: String, rawJson: String): MaintenanceBatchSubmitResult =
        TechnicianMaintenanceRemoteParser.parseBatchSubmitResult(
            execute("POST", "/technician/maintenance/reports/batch", token, rawJson)
        )

    /**
     * The backend answers with one JSON event per line while it works through the batch; each
     * non-blank line is handed to onLine as it arrives. A non-2xx answer throws ApiHttpException
     * before any line is read (404/405/406/415 mean the backend cannot stream).
     */
    fun submitTechnicianMaintenanceBatchStreamRaw(token: String, rawJson: String, onLine: (String) -> Unit) {
        val request = rawRequest("POST", "/technician/maintenance/reports/batch/stream", token, rawJson)
            .newBuilder()
            .header("Accept", "application/x-ndjson")
            .build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw ApiHttpException(response.code, extractError(response.body?.string().orEmpty(), response.code))
            }
            val source = response.body?.source() ?: return
            while (true) {
                val line = source.readUtf8Line() ?: break
                if (line.isNotBlank()) onLine(line)
            }
        }
    }

    /**
     * Alerts come as {"items": [{"type", "label", "count", "details": [...]}]}. A backend without
     * this route answers 404 or 405, and the repository then counts the lists itself.
     */
    fun getTechnicianMaintenanceOpeningAlerts(
        token: String,
        installationId: Long,
        source: String,
        externalAccess: Boolean
    ): List<MaintenanceOpeningAlert> =
        items(
            execute(
                "GET",
                "/technician/maintenance/$installationId/opening-alerts?source=${encode(source)}&externalAccess=$externalAccess",
                token
            )
        ).map { json ->
            val details = json.optJSONArray("details") ?: JSONArray()
            MaintenanceOpeningAlert(
                type = json.optString("type"),
                label = json.optString("label"),
                count = json.optInt("count"),
                details = (0 until details.length()).map { details.optString(it) }
            )
        }

    fun getTechnicianMaintenanceDone(token: String, limit: Int): List<MaintenanceDoneItem> =
        TechnicianMaintenanceRemoteParser.parseDoneItems(execute("GET", "/technician/maintenance/done?limit=$limit", token))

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

    /**
     * Sends a body that is already JSON text (offline queues store their payloads that way).
     */
    private fun execute(method: String, path: String, token: String?, rawBody: String): String =
        client.newCall(rawRequest(method, path, token, rawBody)).execute().use { response ->
            val payload = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                throw ApiHttpException(response.code, extractError(payload, response.code))
            }
            payload
        }

    private fun rawRequest(method: String, path: String, token: String?, rawBody: String): Request {
        val builder = Request.Builder().url("$apiBase$path")
        if (token != null) {
            // Same rule as execute: a blank token fails as a 401 before any network call.
            if (token.isBlank()) throw ApiHttpException(401, "Erreur API (401) : session invalide.")
            builder.header("Authorization", "Bearer ${token.trim()}")
        }
        return builder.method(method, rawBody.toRequestBody(jsonMediaType)).build()
    }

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

/*
 * Turns each backend route into one blocking call. A public method builds the path, adds a query
 * string through query or encode and, for writes, a JSON body. It then hands them to one of the
 * two execute overloads, which attach the bearer header, run the request on the shared
 * OkHttpClient and return the body text or throw. That text is read with org.json by a parse
 * function per model, which mostly falls back to empty strings, zeros, nulls or model defaults
 * when a key is missing. Identifiers are read with strict getters, so a row without its id fails
 * the whole call with a JSONException. The three fields (apiBase, the client and the JSON media
 * type) are set once at construction and read by every call, and stored payload text goes through
 * the raw-string execute untouched.
 */
package com.solbevan.mobile.data.remote

import com.solbevan.mobile.data.repository.ApiHttpException
import com.solbevan.mobile.domain.model.AdminRoleItem
import com.solbevan.mobile.domain.model.AdminUserAccount
import com.solbevan.mobile.domain.model.AppSyncManifest
import com.solbevan.mobile.domain.model.AppSyncManifestModule
import com.solbevan.mobile.domain.model.AppUser
import com.solbevan.mobile.domain.model.AuditDailyItem
import com.solbevan.mobile.domain.model.AuditDashboard
import com.solbevan.mobile.domain.model.AuditEventItem
import com.solbevan.mobile.domain.model.AuditKpiItem
import com.solbevan.mobile.domain.model.AuditTopActionItem
import com.solbevan.mobile.domain.model.AuditTopUserItem
import com.solbevan.mobile.domain.model.ChangeRequestInstallationSnapshot
import com.solbevan.mobile.domain.model.ChangeSubmissionResult
import com.solbevan.mobile.domain.model.CommunicationAttachment
import com.solbevan.mobile.domain.model.CommunicationDelivery
import com.solbevan.mobile.domain.model.CommunicationDocument
import com.solbevan.mobile.domain.model.CommunicationMessage
import com.solbevan.mobile.domain.model.CommunicationThread
import com.solbevan.mobile.domain.model.CommunicationThreadMember
import com.solbevan.mobile.domain.model.CommunicationThreadType
import com.solbevan.mobile.domain.model.CommunicationUser
import com.solbevan.mobile.domain.model.IdeaBoxIdeaItem
import com.solbevan.mobile.domain.model.IdeaBoxMailConfig
import com.solbevan.mobile.domain.model.IdeaBoxModuleData
import com.solbevan.mobile.domain.model.IdeaBoxReviewResult
import com.solbevan.mobile.domain.model.IdeaBoxSubmissionResult
import com.solbevan.mobile.domain.model.InstallationAllReportItem
import com.solbevan.mobile.domain.model.InstallationAllReportsCategoryOption
import com.solbevan.mobile.domain.model.InstallationAllReportsData
import com.solbevan.mobile.domain.model.InstallationAllReportsFilters
import com.solbevan.mobile.domain.model.InstallationAllReportsInstallationOption
import com.solbevan.mobile.domain.model.InstallationDraft
import com.solbevan.mobile.domain.model.InstallationInterventionContact
import com.solbevan.mobile.domain.model.InstallationListItem
import com.solbevan.mobile.domain.model.InstallationMaintenanceTheoreticalDate
import com.solbevan.mobile.domain.model.InstallationMaintenanceTheoreticalPlan
import com.solbevan.mobile.domain.model.InstallationReportActivityItem
import com.solbevan.mobile.domain.model.InstallationReportChecklistHelp
import com.solbevan.mobile.domain.model.InstallationReportChecklistHelpColumn
import com.solbevan.mobile.domain.model.InstallationReportChecklistItem
import com.solbevan.mobile.domain.model.InstallationReportFieldLine
import com.solbevan.mobile.domain.model.InstallationReportMaterialLine
import com.solbevan.mobile.domain.model.InstallationReportPhotoLine
import com.solbevan.mobile.domain.model.InstallationReportSheetBatchItem
import com.solbevan.mobile.domain.model.InstallationReportSheetChange
import com.solbevan.mobile.domain.model.InstallationReportSheetDetail
import com.solbevan.mobile.domain.model.InstallationReportSheetChanges
import com.solbevan.mobile.domain.model.InstallationReportsSyncDelta
import com.solbevan.mobile.domain.model.InstallationSyncDelta
import com.solbevan.mobile.domain.model.LeaveRequestConfig
import com.solbevan.mobile.domain.model.LeaveRequestItem
import com.solbevan.mobile.domain.model.LeaveRequestModuleData
import com.solbevan.mobile.domain.model.LeaveRequestSubmissionResult
import com.solbevan.mobile.domain.model.MaintenanceActiveTransfer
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
import com.solbevan.mobile.domain.model.OneDriveConfig
import com.solbevan.mobile.domain.model.OneDriveFolderContent
import com.solbevan.mobile.domain.model.OneDriveItem
import com.solbevan.mobile.domain.model.PaginationInfo
import com.solbevan.mobile.domain.model.PendingChangeItem
import com.solbevan.mobile.domain.model.PlanningCalendarEvent
import com.solbevan.mobile.domain.model.PlanningCalendarRow
import com.solbevan.mobile.domain.model.PlanningDashboard
import com.solbevan.mobile.domain.model.PlanningExportItem
import com.solbevan.mobile.domain.model.PlanningRunItem
import com.solbevan.mobile.domain.model.PlanningViewData
import com.solbevan.mobile.domain.model.RequestedInstallationChanges
import com.solbevan.mobile.domain.model.Sigma4LiftsLiftReadOnly
import com.solbevan.mobile.domain.model.Sigma4LiftsLiftStatus
import com.solbevan.mobile.domain.model.Sigma4LiftsOverview
import com.solbevan.mobile.domain.model.SigmaLiftSummary
import com.solbevan.mobile.domain.model.StatisticsBinsaExportStatus
import com.solbevan.mobile.domain.model.StatisticsDatabaseItem
import com.solbevan.mobile.domain.model.StatisticsLaborDetails
import com.solbevan.mobile.domain.model.StatisticsLaborReportItem
import com.solbevan.mobile.domain.model.StatisticsOverview
import com.solbevan.mobile.domain.model.StatisticsReportSheet
import com.solbevan.mobile.domain.model.TechnicalData
import com.solbevan.mobile.domain.model.TechnicalDataChoiceResult
import com.solbevan.mobile.domain.model.TechnicalDataField
import com.solbevan.mobile.domain.model.TechnicalDataInstallation
import com.solbevan.mobile.domain.model.TechnicalDataMutationResult
import com.solbevan.mobile.domain.model.TechnicalDataSource
import com.solbevan.mobile.domain.model.TechnicalDataSummary
import com.solbevan.mobile.domain.model.TechnicalDataSyncResult
import com.solbevan.mobile.domain.model.TechnicalDataTemplate
import com.solbevan.mobile.domain.model.TechnicalDataTemplateLine
import com.solbevan.mobile.domain.model.TechnicalDataValue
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

    /**
     * Trailing slashes are cut because every path passed in starts with "/". A base ending in
     * "/api/" would otherwise join to "/api//health"; after trimming it joins to "/api/health".
     * Several trailing slashes are all removed, so the join always has exactly one.
     */
    private val apiBase = baseUrl.trimEnd('/')
    /**
     * One client serves every request, the streaming route included, so these limits hold
     * everywhere: 15 seconds to connect, 30 seconds for each read and write. In OkHttp the read
     * timeout bounds the wait between two reads, not the whole response, so a long answer is fine
     * as long as bytes keep arriving.
     */
    private val client = OkHttpClient.Builder()
        .addInterceptor(DebugHttpInterceptor("RemoteApi"))
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Every request body gets this UTF-8 JSON content type, whether it was built here as a
     * JSONObject or passed in as stored text.
     */
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    /**
     * Health is reported only by success. Any non-2xx answer throws ApiHttpException and a network
     * failure throws IOException, so this method never returns false. No token is sent, which also
     * skips the blank-token check in execute.
     */
    fun checkHealth(): Boolean {
        execute("GET", "/health", token = null)
        return true
    }

    /**
     * The backend wraps the list as {"items": [...]}; items unwraps it, and each user row must
     * carry a numeric id or the whole call throws JSONException.
     */
    fun getCommunicationUsers(token: String): List<CommunicationUser> =
        items(execute("GET", "/communication/users", token)).map(::parseCommunicationUser)

    /**
     * Each row goes through parseCommunicationThread. A row therefore needs an id, and a
     * lastMessage it carries needs its own id and sender object, or the whole list fails.
     */
    fun getCommunicationThreads(token: String): List<CommunicationThread> =
        items(execute("GET", "/communication/threads", token)).map(::parseCommunicationThread)

    /**
     * The empty JSONObject is sent because OkHttp refuses to build a POST without a request body.
     * The other POSTs here that carry no data use the same empty object for that reason.
     */
    fun archiveCommunicationThread(token: String, threadId: Long) {
        execute("POST", "/communication/threads/$threadId/archive", token, JSONObject())
    }

    /**
     * DELETE goes out with no body at all, which OkHttp allows. The answer text is ignored, so
     * only a failure status reaches the caller, as ApiHttpException.
     */
    fun deleteCommunicationThread(token: String, threadId: Long) {
        execute("DELETE", "/communication/threads/$threadId", token)
    }

    /**
     * The backend hands back the existing direct thread when there already is one with this user.
     */
    fun createDirectCommunicationThread(token: String, targetUserId: Long): CommunicationThread {
        // The target user is the only field. The reply is a single thread object, not an items
        // list, so it is parsed straight from the payload.
        val body = JSONObject().put("targetUserId", targetUserId)
        return parseCommunicationThread(JSONObject(execute("POST", "/communication/threads/direct", token, body)))
    }

    fun createGroupCommunicationThread(token: String, name: String, memberUserIds: List<Long>): CommunicationThread {
        // memberUserIds becomes a JSON array of numbers in list order. An empty list still sends
        // "memberUserIds": [] rather than dropping the key.
        val body = JSONObject().put("name", name).put("memberUserIds", JSONArray(memberUserIds))
        return parseCommunicationThread(JSONObject(execute("POST", "/communication/threads/group", token, body)))
    }

    /**
     * Each member row needs userId, and canWrite reads as true when the backend leaves it out.
     */
    fun getCommunicationThreadMembers(token: String, threadId: Long): List<CommunicationThreadMember> =
        items(execute("GET", "/communication/threads/$threadId/members", token)).map(::parseCommunicationThreadMember)

    fun addCommunicationThreadMember(token: String, threadId: Long, memberUserId: Long, canWrite: Boolean) {
        // The member is named in the body here, whereas patching and removing name it in the path.
        val body = JSONObject().put("userId", memberUserId).put("canWrite", canWrite)
        execute("POST", "/communication/threads/$threadId/members", token, body)
    }

    fun patchCommunicationThreadMember(token: String, threadId: Long, memberUserId: Long, canWrite: Boolean) {
        // Only the write right is sent; the member is addressed by user id in the path, and the
        // answer is not read.
        val body = JSONObject().put("canWrite", canWrite)
        execute("PATCH", "/communication/threads/$threadId/members/$memberUserId", token, body)
    }

    fun removeCommunicationThreadMember(token: String, threadId: Long, memberUserId: Long) {
        // No body is sent; the thread and the member are both taken from the path.
        execute("DELETE", "/communication/threads/$threadId/members/$memberUserId", token)
    }

    fun transferCommunicationGroupAdmin(token: String, threadId: Long, memberUserId: Long) {
        // The new admin is named in the body by user id; the answer is not read, so a caller that
        // needs the new state reloads the members.
        execute("POST", "/communication/threads/$threadId/admin", token, JSONObject().put("userId", memberUserId))
    }

    /**
     * Messages come in the order the backend lists them. Each one needs an id and a sender object,
     * or the whole list fails with JSONException.
     */
    fun getCommunicationMessages(token: String, threadId: Long): List<CommunicationMessage> =
        items(execute("GET", "/communication/threads/$threadId/messages", token)).map(::parseCommunicationMessage)

    fun sendCommunicationMessage(token: String, threadId: Long, body: String): CommunicationMessage {
        val payload = JSONObject().put("body", body)
        // The created message comes back as one object and is parsed like listed ones, so the
        // caller gets the server's id and timestamps without reloading the thread.
        return parseCommunicationMessage(JSONObject(execute("POST", "/communication/threads/$threadId/messages", token, payload)))
    }

    /**
     * Copies the messages into the target thread, in the order given.
     */
    fun forwardCommunicationMessages(token: String, targetThreadId: Long, messageIds: List<Long>) {
        // JSONArray keeps the list order, which is how the order of messageIds reaches the
        // backend; duplicates in the list are sent as they are.
        val body = JSONObject().put("messageIds", JSONArray(messageIds))
        execute("POST", "/communication/threads/$targetThreadId/forward", token, body)
    }

    fun patchCommunicationMessage(token: String, messageId: Long, body: String) {
        // The new text replaces the whole body of the message; the answer is ignored.
        execute("PATCH", "/communication/messages/$messageId", token, JSONObject().put("body", body))
    }

    fun deleteCommunicationMessage(token: String, messageId: Long) {
        // Only the message id is needed; no body is sent and the answer is ignored.
        execute("DELETE", "/communication/messages/$messageId", token)
    }

    /**
     * Each document row needs a numeric id. A missing or zero attachmentId becomes null, so a
     * caller can test for null before building a download URL with
     * communicationAttachmentDownloadUrl.
     */
    fun getCommunicationDocumentsMine(token: String): List<CommunicationDocument> =
        items(execute("GET", "/communication/documents/mine", token)).map { json ->
            CommunicationDocument(
                id = json.getLong("id"),
                fileName = json.optString("fileName"),
                targetLabel = json.optString("targetLabel"),
                sentAt = json.optString("sentAt"),
                sentAtTs = json.optLong("sentAtTs"),
                attachmentId = json.optLong("attachmentId").takeIf { it > 0L }
            )
        }

    /**
     * Asks the assistant about the reports; year and folder narrow the search and are left out
     * when null. Returns the answer text.
     */
    fun queryCommunicationAi(token: String, source: String, question: String, year: Int?, folder: String?): String {
        // org.json removes a key whose value is null, so a null year or folder is simply absent
        // from the body rather than sent as JSON null. Source and question are always present.
        val body = JSONObject()
            .put("source", source)
            .put("question", question)
            .put("year", year)
            .put("folder", folder)
        // An answer without an "answer" field yields an empty string, not an error.
        return JSONObject(execute("POST", "/communication/ai/query", token, body)).optString("answer")
    }

    /**
     * No request is made here: the caller downloads with its own bearer header.
     */
    fun communicationAttachmentDownloadUrl(attachmentId: Long): String =
        "$apiBase/communication/attachments/$attachmentId/download"

    /**
     * Both lists come newest first.
     */
    fun getIdeaBoxModule(token: String): IdeaBoxModuleData {
        // A missing config block is replaced by an empty object, so parseIdeaBoxConfig falls back
        // to its built-in templates. Missing idea arrays give empty lists, and each idea row needs
        // an ideaId.
        val root = JSONObject(execute("GET", "/idea-box", token))
        return IdeaBoxModuleData(
            config = parseIdeaBoxConfig(root.optJSONObject("config") ?: JSONObject()),
            myIdeas = objectsAt(root, "myIdeas").map(::parseIdeaBoxIdea).sortedWith(IdeaBoxCreatedAtDescendingFirst()),
            reviewIdeas = objectsAt(root, "reviewIdeas").map(::parseIdeaBoxIdea).sortedWith(IdeaBoxCreatedAtDescendingSecond())
        )
    }

    fun submitIdeaBoxRequest(token: String, title: String, message: String): IdeaBoxSubmissionResult {
        val body = JSONObject().put("title", title).put("message", message)
        // ideaId absent or 0 reads as null. mailSent reads true when absent, so only an explicit
        // false reports a mail failure, with mailError holding the backend's text or "".
        val root = JSONObject(execute("POST", "/idea-box/ideas", token, body))
        return IdeaBoxSubmissionResult(
            ideaId = root.optLong("ideaId").takeIf { it > 0L },
            mailSent = root.optBoolean("mailSent", true),
            mailError = root.optString("mailError")
        )
    }

    fun updateIdeaBoxConfig(token: String, config: IdeaBoxMailConfig): IdeaBoxMailConfig {
        // All six templates are always sent, so the stored set is replaced as a whole. The answer
        // is the stored config, read with the same fallbacks as the module load.
        val body = JSONObject()
            .put("submitSubjectTemplate", config.submitSubjectTemplate)
            .put("submitBodyTemplate", config.submitBodyTemplate)
            .put("acceptedSubjectTemplate", config.acceptedSubjectTemplate)
            .put("acceptedBodyTemplate", config.acceptedBodyTemplate)
            .put("implementedSubjectTemplate", config.implementedSubjectTemplate)
            .put("implementedBodyTemplate", config.implementedBodyTemplate)
        return parseIdeaBoxConfig(JSONObject(execute("PUT", "/idea-box/config", token, body)))
    }

    /**
     * status is ACCEPTED or IMPLEMENTED; the answer carries the idea as it now stands.
     */
    fun reviewIdeaBoxIdea(token: String, ideaId: Long, status: String): IdeaBoxReviewResult {
        // The status text is passed through as given. mailSent and mailError follow the same rules
        // as on submission, and idea is null when the answer carries no idea object.
        val root = JSONObject(execute("POST", "/idea-box/ideas/$ideaId/review", token, JSONObject().put("status", status)))
        return IdeaBoxReviewResult(
            idea = root.optJSONObject("idea")?.let(::parseIdeaBoxIdea),
            mailSent = root.optBoolean("mailSent", true),
            mailError = root.optString("mailError")
        )
    }

    /**
     * refresh asks the backend to read OneDrive again rather than answer from its own cache.
     */
    fun getOneDriveConfig(token: String, refresh: Boolean): OneDriveConfig {
        // The flag is written into the query as "true" or "false". The untouched answer text is
        // kept as rawJson beside the three parsed fields.
        val payload = execute("GET", "/onedrive/config?refresh=$refresh", token)
        val root = JSONObject(payload)
        return OneDriveConfig(
            rootFolderId = root.optString("rootFolderId"),
            rootWebUrl = root.optString("rootWebUrl"),
            displayName = root.optString("displayName"),
            rawJson = payload
        )
    }

    /**
     * A null folderId lists the root folder. Folders come first, then files, each by name
     * whatever the case.
     */
    fun getOneDriveFiles(token: String, folderId: String?, refresh: Boolean): OneDriveFolderContent {
        // query drops a null folderId and URL-encodes a given one. Example: folderId null and
        // refresh false give "/onedrive/files?refresh=false"; folderId "A B" gives
        // "?folderId=A+B&refresh=false".
        val payload = execute("GET", "/onedrive/files" + query("folderId" to folderId, "refresh" to refresh), token)
        val root = JSONObject(payload)
        return OneDriveFolderContent(
            folderId = root.optString("folderId"),
            folderName = root.optString("folderName"),
            folderWebUrl = root.optString("folderWebUrl"),
            parentFolderId = root.optString("parentFolderId"),
            items = objectsAt(root, "items").map { json ->
                OneDriveItem(
                    id = json.optString("id"),
                    name = json.optString("name"),
                    isFolder = json.optBoolean("isFolder"),
                    webUrl = json.optString("webUrl"),
                    parentId = json.optString("parentId"),
                    modifiedAt = json.optString("modifiedAt"),
                    sizeBytes = json.optLong("sizeBytes")
                )
            }.sortedWith(OneDriveNameThenComparator(OneDriveFolderFirstComparator())),
            rawJson = payload
        )
    }

    fun getPlanningDashboard(token: String): PlanningDashboard {
        // available reads true when absent, so only an explicit false marks the planning as
        // unavailable, with message holding the text to show.
        val root = JSONObject(execute("GET", "/planning/dashboard", token))
        return PlanningDashboard(
            available = root.optBoolean("available", true),
            message = root.optString("message"),
            lastRuns = objectsAt(root, "lastRuns").map(::parsePlanningRun),
            exports = objectsAt(root, "exports").map(::parsePlanningExport)
        )
    }

    /**
     * Timestamps are epoch milliseconds; a date bound of 0 or less means none.
     */
    fun getPlanningView(token: String, limitEvents: Int): PlanningViewData {
        // limitEvents goes into the query as a plain integer. Rows and events are two separate
        // arrays; each event carries its own rowKey and rowLabel as text. Both lists are empty
        // when their array is missing.
        val root = JSONObject(execute("GET", "/planning/view?limitEvents=$limitEvents", token))
        return PlanningViewData(
            available = root.optBoolean("available", true),
            message = root.optString("message"),
            dateFromTs = root.optLong("dateFromTs").takeIf { it > 0L },
            dateToTs = root.optLong("dateToTs").takeIf { it > 0L },
            rows = objectsAt(root, "rows").map { json ->
                PlanningCalendarRow(
                    key = json.optString("key"),
                    label = json.optString("label"),
                    backgroundColor = json.optString("backgroundColor"),
                    textColor = json.optString("textColor")
                )
            },
            events = objectsAt(root, "events").map { json ->
                PlanningCalendarEvent(
                    id = json.optString("id"),
                    label = json.optString("label"),
                    typeLabel = json.optString("typeLabel"),
                    startTs = json.optLong("startTs"),
                    endTs = json.optLong("endTs"),
                    isUnavailability = json.optBoolean("isUnavailability"),
                    isAssignment = json.optBoolean("isAssignment"),
                    rowKey = json.optString("rowKey"),
                    rowLabel = json.optString("rowLabel"),
                    backgroundColor = json.optString("backgroundColor"),
                    textColor = json.optString("textColor")
                )
            }
        )
    }

    /**
     * limit goes into the query unencoded as an integer; rows are read by parsePlanningRun with
     * empty-text fallbacks.
     */
    fun getPlanningRuns(token: String, limit: Int): List<PlanningRunItem> =
        items(execute("GET", "/planning/runs?limit=$limit", token)).map(::parsePlanningRun)

    /**
     * Same shape as the runs list: limit in the query, rows from items, each read with empty-text
     * fallbacks.
     */
    fun getPlanningExports(token: String, limit: Int): List<PlanningExportItem> =
        items(execute("GET", "/planning/exports?limit=$limit", token)).map(::parsePlanningExport)

    /**
     * Starts an export on the backend and returns its message for the user.
     */
    fun triggerPlanningExport(token: String): String =
        JSONObject(execute("POST", "/planning/exports", token, JSONObject())).optString("message")

    /**
     * No request is made here: the screen hands the URL to the download.
     */
    fun planningExportDownloadUrl(fileName: String): String =
        "$apiBase/planning/exports/${encodePathSegment(fileName)}"

    /**
     * Services, messages, subscriptions and access are free-form Sigma4 JSON, turned into
     * readable lines (see sigma4Lines).
     */
    fun getSigma4LiftsOverview(token: String, refresh: Boolean): Sigma4LiftsOverview {
        // Any of the four free-form blocks may be absent: opt then returns null and sigma4Lines
        // turns null into an empty list. Lift rows are read with empty-text fallbacks, and the raw
        // text is kept.
        val payload = execute("GET", "/sigma4lifts/overview?refresh=$refresh", token)
        val root = JSONObject(payload)
        return Sigma4LiftsOverview(
            lifts = objectsAt(root, "lifts").map { json ->
                SigmaLiftSummary(
                    id = json.optString("id"),
                    label = json.optString("label"),
                    status = json.optString("status"),
                    description = json.optString("description")
                )
            },
            services = sigma4Lines(root.opt("services")),
            messages = sigma4Lines(root.opt("messages")),
            subscriptions = sigma4Lines(root.opt("subscriptions")),
            access = sigma4Lines(root.opt("access")),
            rawJson = payload
        )
    }

    fun getSigma4LiftReadOnly(token: String, liftId: String, messagesLimit: Int): Sigma4LiftsLiftReadOnly {
        // liftId is a path segment, so it is encoded with "%20" for spaces rather than "+".
        // messagesLimit goes into the query as an integer.
        val payload = execute("GET", "/sigma4lifts/lifts/${encodePathSegment(liftId)}?messagesLimit=$messagesLimit", token)
        val root = JSONObject(payload)
        return Sigma4LiftsLiftReadOnly(
            statusLines = sigma4Lines(root.opt("status")),
            services = sigma4Lines(root.opt("services")),
            messages = sigma4Lines(root.opt("messages")),
            subscriptions = sigma4Lines(root.opt("subscriptions")),
            access = sigma4Lines(root.opt("access")),
            rawJson = payload
        )
    }

    /**
     * refresh asks the backend to poll the lift now instead of giving its last known state.
     */
    fun getSigma4LiftStatus(token: String, liftId: String, refresh: Boolean): Sigma4LiftsLiftStatus {
        // Only the "status" block is flattened; the raw answer is kept alongside for display or
        // debugging.
        val payload = execute("GET", "/sigma4lifts/lifts/${encodePathSegment(liftId)}/status?refresh=$refresh", token)
        return Sigma4LiftsLiftStatus(lines = sigma4Lines(JSONObject(payload).opt("status")), rawJson = payload)
    }

    fun getStatisticsOverview(token: String, year: Int): StatisticsOverview {
        // Counts fall back to 0 and hours to 0.0 when a key is missing. The permissions block is
        // handed to the session's reader as JSON text, or null when absent.
        val json = JSONObject(execute("GET", "/stats/overview?year=$year", token))
        return StatisticsOverview(
            totalReports = json.optInt("totalReports"),
            totalMaterials = json.optDouble("totalMaterials", 0.0),
            totalMaintenanceReports = json.optInt("totalMaintenanceReports"),
            totalInterventionReports = json.optInt("totalInterventionReports"),
            totalWorkOrderReports = json.optInt("totalWorkOrderReports"),
            totalIsolatedReports = json.optInt("totalIsolatedReports"),
            totalSafetyStudyReports = json.optInt("totalSafetyStudyReports"),
            totalReportHours = json.optDouble("totalReportHours", 0.0),
            totalMaintenanceHours = json.optDouble("totalMaintenanceHours", 0.0),
            totalInterventionHours = json.optDouble("totalInterventionHours", 0.0),
            totalWorkOrderHours = json.optDouble("totalWorkOrderHours", 0.0),
            totalIsolatedHours = json.optDouble("totalIsolatedHours", 0.0),
            totalSafetyStudyHours = json.optDouble("totalSafetyStudyHours", 0.0),
            totalMainHours = json.optDouble("totalMainHours", 0.0),
            totalPiquetHours = json.optDouble("totalPiquetHours", 0.0),
            totalNightHours = json.optDouble("totalNightHours", 0.0),
            totalLaborHours = json.optDouble("totalLaborHours", 0.0),
            totalDatabases = json.optInt("totalDatabases"),
            permissions = SessionManager.statisticsAccessFromJson("", json.optJSONObject("permissions")?.toString())
        )
    }

    /**
     * One row per technician database (folder) for the year.
     */
    fun getStatisticsDatabases(token: String, year: Int): List<StatisticsDatabaseItem> =
        items(execute("GET", "/stats/databases?year=$year", token)).map { json ->
            StatisticsDatabaseItem(
                technicien = json.optString("technicien"),
                folder = json.optString("folder"),
                reports = json.optInt("reports"),
                materials = json.optDouble("materials", 0.0),
                maintenanceReports = json.optInt("maintenanceReports"),
                interventionReports = json.optInt("interventionReports"),
                workOrderReports = json.optInt("workOrderReports"),
                isolatedReports = json.optInt("isolatedReports"),
                safetyStudyReports = json.optInt("safetyStudyReports"),
                reportHours = json.optDouble("reportHours", 0.0),
                maintenanceHours = json.optDouble("maintenanceHours", 0.0),
                interventionHours = json.optDouble("interventionHours", 0.0),
                workOrderHours = json.optDouble("workOrderHours", 0.0),
                isolatedHours = json.optDouble("isolatedHours", 0.0),
                safetyStudyHours = json.optDouble("safetyStudyHours", 0.0),
                mainHours = json.optDouble("mainHours", 0.0),
                piquetHours = json.optDouble("piquetHours", 0.0),
                nightHours = json.optDouble("nightHours", 0.0),
                totalHours = json.optDouble("totalHours", 0.0)
            )
        }

    /**
     * The labor and report detail routes take the same three query parameters and answer in the
     * same shape, so both use parseStatisticsDetails. Folder and category are URL-encoded by
     * query.
     */
    fun getStatisticsLaborDetails(token: String, folder: String, year: Int, category: String): StatisticsLaborDetails =
        parseStatisticsDetails(
            execute("GET", "/stats/labor-details" + query("folder" to folder, "year" to year, "category" to category), token)
        )

    /**
     * Same parameters and parser as the labor details; only the route differs.
     */
    fun getStatisticsReportDetails(token: String, folder: String, year: Int, category: String): StatisticsLaborDetails =
        parseStatisticsDetails(
            execute("GET", "/stats/report-details" + query("folder" to folder, "year" to year, "category" to category), token)
        )

    /**
     * The report is found by whichever of id, number and date are given; null ones are left out.
     */
    fun getStatisticsReportSheet(
        token: String,
        folder: String,
        year: Int,
        reportId: String?,
        reportNumero: String?,
        reportDate: String?
    ): StatisticsReportSheet {
        // query drops null identifiers, so with only reportNumero known the path carries folder,
        // year and reportNumero and nothing else.
        val path = "/stats/report-sheet" + query(
            "folder" to folder,
            "year" to year,
            "reportId" to reportId,
            "reportNumero" to reportNumero,
            "reportDate" to reportDate
        )
        val json = JSONObject(execute("GET", path, token))
        return StatisticsReportSheet(
            reportId = json.optString("reportId"),
            reportNumero = json.optString("reportNumero"),
            reportDate = json.optString("reportDate"),
            resolution = json.optString("resolution")
        )
    }

    /**
     * Reads the state of the export job; running falls back to false and message to "".
     */
    fun getAdminStatsExportBinsaStatus(token: String): StatisticsBinsaExportStatus =
        parseBinsaExportStatus(JSONObject(execute("GET", "/admin/stats/export-binsa", token)))

    /**
     * Starting an export for the year answers in the same status shape as polling, so the caller
     * can show both the same way.
     */
    fun triggerAdminStatsExportBinsa(token: String, year: Int): StatisticsBinsaExportStatus =
        parseBinsaExportStatus(JSONObject(execute("POST", "/admin/stats/export-binsa", token, JSONObject().put("year", year))))

    fun getInstallationTechnicalData(token: String, installationId: Long): TechnicalData {
        val root = JSONObject(execute("GET", "/installations/$installationId/technical-data", token))
        // A missing installation block becomes an empty object, which reads as id 0 and empty
        // texts rather than failing.
        val installation = root.optJSONObject("installation") ?: JSONObject()
        // Templates and fields carry the same variable columns. variableChoices is an empty list
        // when absent and variableMaxLength reads 0. liveBinsaAccess is false when either the
        // source block or its flag is missing.
        return TechnicalData(
            installation = TechnicalDataInstallation(
                id = installation.optLong("id"),
                code = installation.optString("code"),
                name = installation.optString("name"),
                address = installation.optString("address"),
                postalCode = installation.optString("postalCode"),
                city = installation.optString("city")
            ),
            summary = parseTechnicalDataSummary(root.optJSONObject("summary") ?: JSONObject()),
            templates = objectsAt(root, "templates").map { template ->
                TechnicalDataTemplate(
                    code = template.optString("code"),
                    lines = objectsAt(template, "lines").map { line ->
                        TechnicalDataTemplateLine(
                            lineType = line.optString("lineType"),
                            name = line.optString("name"),
                            variableCode = line.optString("variableCode"),
                            variableDescription = line.optString("variableDescription"),
                            valueText = line.optString("valueText"),
                            valueObservations = line.optString("valueObservations"),
                            variableType = line.optString("variableType"),
                            variableChoices = stringsAt(line, "variableChoices"),
                            variableMaxLength = line.optInt("variableMaxLength"),
                            valueSourceSystem = line.optString("valueSourceSystem"),
                            valueBinsaRecordId = line.optString("valueBinsaRecordId"),
                            valueUpdatedAt = line.optString("valueUpdatedAt")
                        )
                    }
                )
            },
            fields = objectsAt(root, "fields").map { field ->
                TechnicalDataField(
                    name = field.optString("name"),
                    variableCode = field.optString("variableCode"),
                    variableDescription = field.optString("variableDescription"),
                    valueText = field.optString("valueText"),
                    valueObservations = field.optString("valueObservations"),
                    variableType = field.optString("variableType"),
                    variableChoices = stringsAt(field, "variableChoices"),
                    variableMaxLength = field.optInt("variableMaxLength"),
                    valueSourceSystem = field.optString("valueSourceSystem"),
                    valueBinsaRecordId = field.optString("valueBinsaRecordId"),
                    valueUpdatedAt = field.optString("valueUpdatedAt")
                )
            },
            source = TechnicalDataSource(
                liveBinsaAccess = root.optJSONObject("source")?.optBoolean("liveBinsaAccess") ?: false
            )
        )
    }

    /**
     * sync tells whether the value also reached BINSA; success covers the app's own copy.
     */
    fun updateInstallationTechnicalDataVariable(
        token: String,
        installationId: Long,
        variableCode: String,
        valueText: String,
        observations: String
    ): TechnicalDataMutationResult {
        // Both the text and the observations are always sent, so the body describes the whole
        // value rather than one part of it.
        val body = JSONObject().put("valueText", valueText).put("observations", observations)
        // variableCode is encoded as a path segment: a space becomes "%20" and a "/" becomes
        // "%2F", so the code stays one segment.
        val path = "/installations/$installationId/technical-data/${encodePathSegment(variableCode)}"
        val root = JSONObject(execute("PUT", path, token, body))
        // A missing value block reads as empty texts. The sync block is read by
        // parseTechnicalDataSync, which treats its absence as a success.
        val value = root.optJSONObject("value") ?: JSONObject()
        return TechnicalDataMutationResult(
            success = root.optBoolean("success"),
            value = TechnicalDataValue(
                text = value.optString("text"),
                observations = value.optString("observations"),
                sourceSystem = value.optString("sourceSystem"),
                binsaRecordId = value.optString("binsaRecordId"),
                updatedAt = value.optString("updatedAt")
            ),
            sync = parseTechnicalDataSync(root.optJSONObject("sync"))
        )
    }

    /**
     * Adds a choice to a list field; choices is the field's whole list afterwards.
     */
    fun addInstallationTechnicalDataChoice(
        token: String,
        installationId: Long,
        variableCode: String,
        choice: String
    ): TechnicalDataChoiceResult {
        val path = "/installations/$installationId/technical-data/${encodePathSegment(variableCode)}/choices"
        // The choice is sent as given. success and alreadyExists read false when absent, and
        // choices reads as an empty list when the answer has none.
        val root = JSONObject(execute("POST", path, token, JSONObject().put("choice", choice)))
        return TechnicalDataChoiceResult(
            success = root.optBoolean("success"),
            alreadyExists = root.optBoolean("alreadyExists"),
            choice = root.optString("choice"),
            choices = stringsAt(root, "choices"),
            sync = parseTechnicalDataSync(root.optJSONObject("sync"))
        )
    }

    fun getAuditDashboard(token: String, days: Int, limit: Int): AuditDashboard {
        // days and limit echo the requested values when the answer leaves them out. KPI values are
        // kept as text, and every list is empty when its array is missing.
        val root = JSONObject(execute("GET", "/admin/audit/dashboard?days=$days&limit=$limit", token))
        return AuditDashboard(
            days = root.optInt("days", days),
            limit = root.optInt("limit", limit),
            kpis = objectsAt(root, "kpis").map { AuditKpiItem(label = it.optString("label"), value = it.optString("value")) },
            daily = objectsAt(root, "daily").map { AuditDailyItem(day = it.optString("day"), events = it.optInt("events")) },
            topActions = objectsAt(root, "topActions").map { json ->
                AuditTopActionItem(
                    action = json.optString("action"),
                    count = json.optInt("count"),
                    successCount = json.optInt("successCount"),
                    failureCount = json.optInt("failureCount"),
                    lastAt = json.optString("lastAt")
                )
            },
            topUsers = objectsAt(root, "topUsers").map { json ->
                AuditTopUserItem(
                    user = json.optString("user"),
                    count = json.optInt("count"),
                    successCount = json.optInt("successCount"),
                    failureCount = json.optInt("failureCount"),
                    lastAt = json.optString("lastAt")
                )
            },
            recentEvents = objectsAt(root, "recentEvents").map { json ->
                AuditEventItem(
                    timestamp = json.optString("timestamp"),
                    user = json.optString("user"),
                    action = json.optString("action"),
                    status = json.optString("status"),
                    http = json.optString("http"),
                    ipAddress = json.optString("ipAddress"),
                    duration = json.optString("duration"),
                    details = json.optString("details")
                )
            }
        )
    }

    /**
     * Returns null when the backend rejects the credentials (401 or 403); any other failure
     * throws.
     */
    fun login(username: String, password: String): LoginResult? {
        // The credentials go in the JSON body; no token is passed, so execute adds no
        // Authorization header.
        val body = JSONObject()
            .put("username", username)
            .put("password", password)
        val payload = try {
            execute("POST", "/auth/login", token = null, body = body)
        } catch (e: ApiHttpException) {
            // Only 401 and 403 count as rejected credentials. Any other status, and any
            // IOException, reaches the caller; for example, a 500 is rethrown with "Erreur API
            // (500)" in its message.
            if (e.statusCode == 401 || e.statusCode == 403) return null
            throw e
        }
        // A success answer must hold a user object with a numeric id and a token string. Without
        // them getJSONObject or getString throws JSONException.
        val root = JSONObject(payload)
        return LoginResult(
            user = parseUser(root.getJSONObject("user")),
            token = root.getString("token")
        )
    }

    fun getCurrentUser(token: String): AppUser? {
        // A 2xx answer without a user object reads as null, while a rejected or blank token throws
        // ApiHttpException from execute.
        val root = JSONObject(execute("GET", "/auth/me", token))
        return root.optJSONObject("user")?.let(::parseUser)
    }

    /**
     * Each pending row carries the installation as it is now and the requested changes.
     * parseSnapshot and parseRequestedChanges both accept a missing block, and requestId is
     * required.
     */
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

    /**
     * limit goes into the query as an integer. reviewedAt is null when absent or 0, and
     * adminComment and reviewerFullName read "" when missing.
     */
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
        // Approval carries no data, but an empty object is still sent because a POST needs a body.
        execute("POST", "/change-requests/$requestId/approve", token, JSONObject())
    }

    fun rejectChangeRequest(token: String, requestId: Long, comment: String) {
        // The comment is always sent, even when empty, as the only body field.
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
        /**
         * installationId comes from the draft, then from the current installation, else it is sent
         * as JSON null. JSONObject.NULL is used because put with a Kotlin null would drop the key.
         * Example: a CREATE with no id and no current sends "installationId": null and "current":
         * null.
         */
        val body = JSONObject()
            .put("requestType", requestType)
            .put("installationId", draft.id ?: current?.id ?: JSONObject.NULL)
            .put("draft", installationDraftJson(draft))
            .put("current", current?.let(::installationSnapshotJson) ?: JSONObject.NULL)
        /**
         * requestId is required. The three binsaSync flags use isNull, so an absent or null flag
         * stays null and is kept apart from false; targetInstallationId 0 becomes null.
         */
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
        // A missing requests array gives an empty list. A missing config block gives the app
        // defaults through parseLeaveRequestConfig, and each request row needs requestId.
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
        // The instants are sent as given, in the body. The answer is read by parseLeaveSubmission:
        // requestId 0 becomes null and mailSent reads true when absent.
        return parseLeaveSubmission(JSONObject(execute("POST", "/leave-requests", token, body)))
    }

    /**
     * Cancelling answers in the submission shape, so requestId, mailSent and mailError are read
     * the same way.
     */
    fun cancelLeaveRequest(token: String, requestId: Long): LeaveRequestSubmissionResult =
        parseLeaveSubmission(JSONObject(execute("POST", "/leave-requests/$requestId/cancel", token, JSONObject())))

    fun updateLeaveRequestConfig(token: String, config: LeaveRequestConfig): LeaveRequestConfig {
        // All six settings are sent each time. The answer is read back with the built-in templates
        // for any it omits.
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
        // Each of the three arrays may be absent and then reads as empty. Request rows need
        // requestId, while catalogue rows need nothing and read "" for a missing code or label.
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
        // All six settings are sent. Unlike the leave settings, missing vehicle templates read
        // back as "" rather than as built-in text.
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
        // The vehicle code and both instants are URL-encoded, since an ISO offset's "+" would
        // otherwise arrive as a space. Example: "+01:00" is sent as "%2B01%3A00".
        val path = "/vehicle-requests/availability?vehicleCode=${encode(vehicleCode)}" +
            "&startAt=${encode(startAtIso)}&endAt=${encode(endAtIso)}"
        val json = JSONObject(execute("GET", path, token))
        // available reads true when absent, so a missing flag alone never reports a conflict.
        // Conflict rows need requestId and read their status as "PENDING" when absent.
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
        // The three values go in the body as given.
        val body = JSONObject()
            .put("vehicleCode", vehicleCode)
            .put("startAt", startAtIso)
            .put("endAt", endAtIso)
        // requestId absent or 0 becomes null; status and message read "" when missing.
        return parseVehicleAction(JSONObject(execute("POST", "/vehicle-requests", token, body)))
    }

    fun reviewVehicleRequest(token: String, requestId: Long, approve: Boolean, comment: String): VehicleRequestActionResult {
        // Approval and refusal share this route, told apart by the approve flag. The comment is
        // sent either way.
        val body = JSONObject().put("approve", approve).put("comment", comment)
        return parseVehicleAction(JSONObject(execute("POST", "/vehicle-requests/$requestId/review", token, body)))
    }

    /**
     * An empty body is sent, as for other POSTs without data; the answer is read like a
     * submission.
     */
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
            // Only 404 maps to null. Other statuses and network errors propagate to the caller.
            execute("GET", "/installations/$installationId", token)
        } catch (e: ApiHttpException) {
            if (e.statusCode == 404) return null
            throw e
        }
        // The single installation is one object, not an items list, and it needs its id.
        return parseInstallationItem(JSONObject(payload))
    }

    /**
     * One page of the installations changed or deleted since the cursor.
     */
    fun getInstallationsSyncDelta(token: String, since: String, limit: Int): InstallationSyncDelta {
        // since is URL-encoded; limit is the page size, written as an integer.
        val json = JSONObject(execute("GET", "/installations/sync/delta?since=${encode(since)}&limit=$limit", token))
        // deletedIds is read element by element with getLong, so a non-numeric entry throws
        // JSONException. key falls back to "installations" when the answer omits it.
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
        // Each change is sent back with the fields it was listed with. A null serviceReportId is
        // sent as JSON null, so the key stays present.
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
        // Each answer row's detail may be missing and then parses as an empty sheet with empty
        // texts and lists. serviceReportId 0 becomes null.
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
        // The note is sent as given; an empty string is sent too. The answer is not read.
        execute("PUT", "/installations/$installationId/personal-note", token, JSONObject().put("note", note))
    }

    /**
     * One page of the year's report index with the filter choices it offers. Null filters are
     * left out of the query; includeCount asks for reportsCount, totalHours and totalMaterials.
     * The technician, sector and city choices come back sorted by name, whatever the case.
     */
    fun getAllInstallationReports(
        token: String,
        year: Int,
        installationId: Long?,
        technician: String?,
        category: String?,
        sector: String?,
        city: String?,
        page: Int,
        pageSize: Int,
        sort: String,
        includeCount: Boolean
    ): InstallationAllReportsData {
        // Blank texts are turned into null before query, so a blank filter is left out just like a
        // null one. Example: technician "  " is omitted, while year, page, pageSize, sort and
        // includeCount are always sent.
        val path = "/installations/reports" + query(
            "year" to year,
            "installationId" to installationId,
            "technician" to technician?.takeIf { it.isNotBlank() },
            "category" to category?.takeIf { it.isNotBlank() },
            "sector" to sector?.takeIf { it.isNotBlank() },
            "city" to city?.takeIf { it.isNotBlank() },
            "page" to page,
            "pageSize" to pageSize,
            "sort" to sort,
            "includeCount" to includeCount
        )
        val json = JSONObject(execute("GET", path, token))
        // A missing filters block gives empty choice lists rather than an error.
        val filters = json.optJSONObject("filters") ?: JSONObject()
        // The rows are parsed first because both the pagination fallback and the reportsCount
        // fallback use their number.
        val reports = objectsAt(json, "items").map(::parseAllReportItem)
        // reportsCount falls back to the number of rows on this page when absent. totalHours falls
        // back to 0.0, and totalMaterials is read as an integer.
        return InstallationAllReportsData(
            filters = InstallationAllReportsFilters(
                technicians = stringsAt(filters, "technicians").sortedWith(InstallationReportPayloadNameComparatorFirst()),
                categories = objectsAt(filters, "categories").map { option ->
                    InstallationAllReportsCategoryOption(value = option.optString("value"), label = option.optString("label"))
                },
                installations = objectsAt(filters, "installations").map { option ->
                    InstallationAllReportsInstallationOption(
                        id = option.optLong("id"),
                        code = option.optString("code"),
                        name = option.optString("name"),
                        sector = option.optString("sector"),
                        city = option.optString("city"),
                        label = option.optString("label")
                    )
                },
                sectors = stringsAt(filters, "sectors").sortedWith(InstallationReportPayloadNameComparatorSecond()),
                cities = stringsAt(filters, "cities").sortedWith(InstallationReportPayloadNameComparatorThird())
            ),
            reports = reports,
            pagination = parsePagination(json.optJSONObject("pagination"), reports.size),
            reportsCount = json.optInt("reportsCount", reports.size),
            totalHours = json.optDouble("totalHours", 0.0),
            totalMaterials = json.optInt("totalMaterials")
        )
    }

    /**
     * The activity lines (hours, materials) of one installation's reports of a year, for one
     * report type.
     */
    fun getInstallationReportActivities(
        token: String,
        installationId: Long,
        year: Int,
        type: String
    ): List<InstallationReportActivityItem> =
        items(execute("GET", "/installations/$installationId/reports/activities" + query("year" to year, "type" to type), token)).map { json ->
            InstallationReportActivityItem(
                reportId = json.optString("reportId"),
                reportNumero = json.optString("reportNumero"),
                reportDate = json.optString("reportDate"),
                technician = json.optString("technician"),
                folder = json.optString("folder"),
                hours = json.optDouble("hours", 0.0),
                materialsLabel = json.optString("materialsLabel"),
                resolution = json.optString("resolution"),
                materialLines = objectsAt(json, "materialLines").map(::parseMaterialLine)
            )
        }

    /**
     * The full sheet of one report of the index, named by its folder and whichever identifiers
     * are known.
     */
    fun getAllInstallationReportSheetDetail(
        token: String,
        folder: String,
        year: Int,
        reportId: String?,
        reportNumero: String?,
        reportDate: String?
    ): InstallationReportSheetDetail {
        // Folder and year are always sent, and query omits each null identifier.
        val path = "/installations/reports/sheet" + query(
            "folder" to folder,
            "year" to year,
            "reportId" to reportId,
            "reportNumero" to reportNumero,
            "reportDate" to reportDate
        )
        // The sheet shares parseReportSheetDetail with the batch route, so both give the same
        // model.
        return parseReportSheetDetail(JSONObject(execute("GET", path, token)))
    }

    /**
     * One page of the report sheets changed since the cursor; pageCursor is null for the first
     * page and then the one the previous page returned.
     */
    fun getInstallationReportSheetChanges(
        token: String,
        year: Int,
        cursor: String,
        pageCursor: String?,
        limit: Int
    ): InstallationReportSheetChanges {
        // A null pageCursor is left out, which is how the first page is asked for; cursor is
        // always sent.
        val path = "/installations/reports/sheets/changes" + query(
            "year" to year,
            "cursor" to cursor,
            "pageCursor" to pageCursor,
            "limit" to limit
        )
        val json = JSONObject(execute("GET", path, token))
        // year echoes the requested year when absent, and pageCursor reads "" when the answer has
        // none. Each item's serviceReportId of 0 becomes null.
        return InstallationReportSheetChanges(
            key = json.optString("key"),
            year = json.optInt("year", year),
            cursor = json.optString("cursor"),
            pageCursor = json.optString("pageCursor"),
            version = json.optString("version"),
            currentCount = json.optInt("currentCount"),
            items = objectsAt(json, "items").map { change ->
                InstallationReportSheetChange(
                    key = change.optString("key"),
                    serviceReportId = change.optLong("serviceReportId").takeIf { it > 0L },
                    folder = change.optString("folder"),
                    reportId = change.optString("reportId"),
                    reportNumero = change.optString("reportNumero"),
                    reportDate = change.optString("reportDate"),
                    version = change.optString("version"),
                    updatedAt = change.optString("updatedAt")
                )
            },
            hasMore = json.optBoolean("hasMore"),
            requiresFullRefresh = json.optBoolean("requiresFullRefresh")
        )
    }

    /**
     * One page of the report index rows of a category changed or deleted since the cursor.
     */
    fun getInstallationReportsSyncDelta(
        token: String,
        year: Int,
        category: String,
        cursor: String,
        pageCursor: String?,
        limit: Int
    ): InstallationReportsSyncDelta {
        // Same paging scheme as the sheet changes: a null pageCursor is left out, and category and
        // cursor are URL-encoded.
        val path = "/installations/reports/sync/delta" + query(
            "year" to year,
            "category" to category,
            "cursor" to cursor,
            "pageCursor" to pageCursor,
            "limit" to limit
        )
        val json = JSONObject(execute("GET", path, token))
        // year and category echo the request when absent. deletedKeys is a list of texts, unlike
        // the numeric deletedIds of the installation delta.
        return InstallationReportsSyncDelta(
            key = json.optString("key"),
            year = json.optInt("year", year),
            category = json.optString("category", category),
            cursor = json.optString("cursor"),
            pageCursor = json.optString("pageCursor"),
            version = json.optString("version"),
            currentCount = json.optInt("currentCount"),
            items = objectsAt(json, "items").map(::parseAllReportItem),
            deletedKeys = stringsAt(json, "deletedKeys"),
            hasMore = json.optBoolean("hasMore"),
            requiresFullRefresh = json.optBoolean("requiresFullRefresh")
        )
    }

    /**
     * The installation's theoretical maintenance dates for the reference year.
     */
    fun getInstallationMaintenanceTheoreticalPlan(
        token: String,
        installationId: Long,
        referenceYear: Int
    ): InstallationMaintenanceTheoreticalPlan = parseInstallationTheoreticalPlan(
        JSONObject(execute("GET", "/installations/$installationId/maintenance/theoretical-plan?referenceYear=$referenceYear", token))
    )

    /**
     * Saves the fixed dates set by hand (a full date, or a day and month that repeat each year);
     * the backend answers with the plan recomputed from them.
     */
    fun saveInstallationMaintenanceTheoreticalPlan(
        token: String,
        installationId: Long,
        referenceYear: Int,
        dates: List<InstallationMaintenanceTheoreticalDate>
    ): InstallationMaintenanceTheoreticalPlan {
        // manualDay and manualMonth go out as JSON null when unset, keeping the keys present;
        // manualDate is put as it is.
        val body = JSONObject()
            .put("referenceYear", referenceYear)
            .put("dates", JSONArray(dates.map { date ->
                JSONObject()
                    .put("visitIndex", date.visitIndex)
                    .put("manualDate", date.manualDate)
                    .put("manualDay", date.manualDay ?: JSONObject.NULL)
                    .put("manualMonth", date.manualMonth ?: JSONObject.NULL)
            }))
        // The answer is the recomputed plan, read by the same parser as the GET.
        return parseInstallationTheoreticalPlan(
            JSONObject(execute("PUT", "/installations/$installationId/maintenance/theoretical-plan", token, body))
        )
    }

    /**
     * Saves the maintenance contract of the installation and returns the installation as the
     * backend now holds it. A null start date or start mode is sent as null (cleared).
     */
    fun saveInstallationMaintenanceProfile(
        token: String,
        installationId: Long,
        contractType: String,
        contractStatus: String,
        contractStartDate: String?,
        theoreticalPlanStartMode: String?,
        contractActive: Boolean
    ): InstallationListItem {
        // A null start date or start mode becomes JSON null so the key is still sent.
        // contractActive is always sent as a boolean.
        val body = JSONObject()
            .put("contractType", contractType)
            .put("contractStatus", contractStatus)
            .put("contractStartDate", contractStartDate ?: JSONObject.NULL)
            .put("theoreticalPlanStartMode", theoreticalPlanStartMode ?: JSONObject.NULL)
            .put("contractActive", contractActive)
        // The answer is a whole installation object, parsed like a list row.
        return parseInstallationItem(JSONObject(execute("PUT", "/installations/$installationId/maintenance-profile", token, body)))
    }

    /**
     * What the backend holds for the given years, so a full sync can skip modules that have not
     * changed.
     */
    fun getAppSyncManifest(token: String, years: List<Int>): AppSyncManifest {
        // The years are joined with commas into one unencoded parameter: three years give three
        // numbers separated by commas, and an empty list sends "years=" with nothing after it.
        val json = JSONObject(execute("GET", "/app-sync/manifest?years=${years.joinToString(",")}", token))
        // A missing modules array reads as empty. Each module's requiresFullRefresh reads false
        // and count 0 when absent.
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
        // clientSyncId names this sync run to acquire, heartbeat and release alike, so the same
        // value has to be passed to all three.
        val body = JSONObject().put("clientSyncId", clientSyncId).put("deviceLabel", deviceLabel)
        // canStart reads false and pollAfterMs 0 when absent; position and queueLength read 0.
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
        // Only the sync id is sent, and the answer is ignored.
        execute("POST", "/app-sync/queue/heartbeat", authToken, JSONObject().put("clientSyncId", clientSyncId))
    }

    /**
     * Frees the slot; status is completed, failed or cancelled.
     */
    fun releaseAppSyncQueueSlot(authToken: String, clientSyncId: String, status: String, message: String) {
        // The three values are sent as given; the answer is ignored.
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
        // The push token travels in the body under "token", separate from the bearer token sent in
        // the header.
        val body = JSONObject()
            .put("token", fcmToken)
            .put("platform", platform)
            .put("appVersion", appVersion)
            .put("deviceLabel", deviceLabel)
        execute("POST", "/push/tokens", authToken, body)
    }

    /**
     * status and scope are URL-encoded and limit is an integer. Reading the answer is left to
     * TechnicianReminderRemoteParser.
     */
    fun getTechnicianReminders(token: String, status: String, scope: String, limit: Int): List<TechnicianReminderItem> =
        TechnicianReminderRemoteParser.parseList(
            execute("GET", "/technician/reminders?status=${encode(status)}&scope=${encode(scope)}&limit=$limit", token)
        )

    /**
     * The same parser object builds the PATCH body and reads the answer.
     */
    fun updateTechnicianReminderStatus(token: String, reminderId: Long, status: String): TechnicianReminderUpdateResult =
        TechnicianReminderRemoteParser.parseUpdateResult(
            execute("PATCH", "/technician/reminders/$reminderId/status", token, TechnicianReminderRemoteParser.statusPatchJson(status))
        )

    /**
     * The answer text is handed whole to TechnicianInterventionRemoteParser.
     */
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

    /**
     * The work order id is a number in the path; the detail is read by the intervention parser.
     */
    fun getTechnicianInterventionDetail(token: String, workOrderId: Long): TechnicianInterventionDetail =
        TechnicianInterventionRemoteParser.parseDetail(execute("GET", "/technician/interventions/$workOrderId", token))

    /**
     * The intervention parser object both builds the request body from the payload and reads the
     * answer.
     */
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

    /**
     * targetOperatorCode is the only body field, sent as given.
     */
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

    /**
     * The detail is read by TechnicianWorkOrderRemoteParser from the whole answer text.
     */
    fun getTechnicianWorkOrderDetail(token: String, workOrderId: Long): TechnicianWorkOrderDetail =
        TechnicianWorkOrderRemoteParser.parseDetail(execute("GET", "/technician/work-orders/$workOrderId", token))

    /**
     * The options that the create form offers come from this route and are read by the work-order
     * parser.
     */
    fun getTechnicianWorkOrderCreateOptions(token: String): TechnicianWorkOrderCreateOptions =
        TechnicianWorkOrderRemoteParser.parseCreateOptions(execute("GET", "/technician/work-orders/create-options", token))

    /**
     * As with interventions, the work-order parser builds the body and reads the answer.
     */
    fun createTechnicianWorkOrder(token: String, payload: TechnicianWorkOrderCreatePayload): TechnicianWorkOrderCreateResult =
        TechnicianWorkOrderRemoteParser.parseCreateResult(
            execute("POST", "/technician/work-orders", token, TechnicianWorkOrderRemoteParser.createPayloadToJson(payload))
        )

    /**
     * Because rawJson is a String, this call goes through the raw-text execute, which sends the
     * stored text unchanged.
     */
    fun submitTechnicianWorkOrderReportRaw(token: String, workOrderId: Long, rawJson: String): TechnicianWorkOrderSubmitResult =
        TechnicianWorkOrderRemoteParser.parseSubmitResult(
            execute("POST", "/technician/work-orders/$workOrderId/report", token, rawJson)
        )

    /**
     * The answer text is handed whole to TechnicianIsolatedReportRemoteParser.
     */
    fun getTechnicianIsolatedReportOptions(token: String): TechnicianIsolatedReportOptions =
        TechnicianIsolatedReportRemoteParser.parseOptions(execute("GET", "/technician/isolated-reports/options", token))

    /**
     * limit goes into the query as an integer.
     */
    fun getTechnicianIsolatedReportHistory(token: String, limit: Int): List<TechnicianIsolatedReportHistoryItem> =
        TechnicianIsolatedReportRemoteParser.parseHistory(execute("GET", "/technician/isolated-reports?limit=$limit", token))

    /**
     * The isolated-report parser turns the payload into the body and reads the answer.
     */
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

    /**
     * The study id is a number in the path.
     */
    fun getTechnicianSafetyStudyDetail(token: String, studyId: Long): TechnicianSafetyStudyDetail =
        TechnicianSafetyStudyRemoteParser.parseDetail(execute("GET", "/technician/safety-studies/$studyId", token))

    /**
     * rawJson holds the schedule id, start time and observations of the study to open.
     */
    fun createTechnicianSafetyStudyRaw(token: String, rawJson: String): TechnicianSafetyStudyMutationResult =
        TechnicianSafetyStudyRemoteParser.parseMutationResult(execute("POST", "/technician/safety-studies", token, rawJson))

    /**
     * The stored text is sent unchanged through the raw-text execute, with PATCH as the method.
     */
    fun patchTechnicianSafetyStudyRaw(token: String, studyId: Long, rawJson: String): TechnicianSafetyStudyMutationResult =
        TechnicianSafetyStudyRemoteParser.parseMutationResult(
            execute("PATCH", "/technician/safety-studies/$studyId", token, rawJson)
        )

    /**
     * Completion posts the stored text to the study's complete route; the answer is read like the
     * other study changes.
     */
    fun completeTechnicianSafetyStudyRaw(token: String, studyId: Long, rawJson: String): TechnicianSafetyStudyMutationResult =
        TechnicianSafetyStudyRemoteParser.parseMutationResult(
            execute("POST", "/technician/safety-studies/$studyId/complete", token, rawJson)
        )

    /**
     * source is URL-encoded and externalAccess is written as "true" or "false".
     */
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
        // With a reportId the parameter is appended after externalAccess; without one nothing is
        // added. Example: reportId 42 adds "&reportId=42".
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

    /**
     * As with the other raw routes, the stored text goes out byte for byte.
     */
    fun submitTechnicianMaintenanceReportRaw(token: String, rawJson: String): MaintenanceSubmitResult =
        TechnicianMaintenanceRemoteParser.parseSubmitResult(execute("POST", "/technician/maintenance/reports", token, rawJson))

    /**
     * The batch goes out as stored text; the answer comes back whole, unlike the streaming
     * variant.
     */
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
        // The request is built by rawRequest, so the blank-token rule and the bearer header match
        // the other routes; only the Accept header is set on top.
        val request = rawRequest("POST", "/technician/maintenance/reports/batch/stream", token, rawJson)
            .newBuilder()
            .header("Accept", "application/x-ndjson")
            .build()
        // use closes the response after the loop ends, or when onLine throws, which also stops the
        // reading.
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                // The error body is read whole before throwing, so its message reaches
                // extractError as on any other failure.
                throw ApiHttpException(response.code, extractError(response.body?.string().orEmpty(), response.code))
            }
            // A response without a body ends the call without calling onLine.
            val source = response.body?.source() ?: return
            // Lines are read one at a time as they arrive, so onLine runs on this thread between
            // reads and a slow onLine slows the reading. readUtf8Line returns null at the end of
            // the stream, which ends the loop.
            while (true) {
                val line = source.readUtf8Line() ?: break
                // Blank lines are skipped; every other line is passed as raw text for the caller
                // to parse.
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
            // details entries are read with optString, so numbers or other scalars become their
            // text. count reads 0 when absent.
            MaintenanceOpeningAlert(
                type = json.optString("type"),
                label = json.optString("label"),
                count = json.optInt("count"),
                details = (0 until details.length()).map { details.optString(it) }
            )
        }

    /**
     * limit goes into the query as an integer; TechnicianMaintenanceRemoteParser reads the done
     * list.
     */
    fun getTechnicianMaintenanceDone(token: String, limit: Int): List<MaintenanceDoneItem> =
        TechnicianMaintenanceRemoteParser.parseDoneItems(execute("GET", "/technician/maintenance/done?limit=$limit", token))

    /**
     * Each user row needs id; permissions are read with the row's own role.
     */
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
        // The new account is returned as the backend stored it, read by parseAdminUser.
        val body = JSONObject()
            .put("username", username)
            .put("password", password)
            .put("fullName", fullName)
            .put("email", email)
            .put("role", role)
        return parseAdminUser(JSONObject(execute("POST", "/admin/users", token, body)))
    }

    fun updateAdminUser(token: String, userId: Long, fullName: String, email: String, role: String): AdminUserAccount {
        // The username is not sent, and the password has its own route.
        val body = JSONObject().put("fullName", fullName).put("email", email).put("role", role)
        return parseAdminUser(JSONObject(execute("PUT", "/admin/users/$userId", token, body)))
    }

    fun resetAdminUserPassword(token: String, userId: Long, newPassword: String) {
        // The new password goes in the body; the answer is not read.
        execute("POST", "/admin/users/$userId/reset-password", token, JSONObject().put("password", newPassword))
    }

    fun deleteAdminUser(token: String, userId: Long) {
        // The user id is a number in the path; the answer is ignored.
        execute("DELETE", "/admin/users/$userId", token)
    }

    /**
     * Role rows read their permissions from "defaultPermissions", not "permissions".
     */
    fun getAdminRoles(token: String): List<AdminRoleItem> =
        items(execute("GET", "/admin/roles", token)).map(::parseAdminRole)

    fun createAdminRole(token: String, role: String, defaultPermissions: UserPermissions?): AdminRoleItem {
        val body = JSONObject().put("role", role)
        // defaultPermissions is added only when given, converted by the session's own writer;
        // without it the key is absent.
        defaultPermissions?.let { body.put("defaultPermissions", JSONObject(SessionManager.permissionsToJson(it))) }
        return parseAdminRole(JSONObject(execute("POST", "/admin/roles", token, body)))
    }

    fun updateAdminRoleDefaultPermissions(token: String, role: String, permissions: UserPermissions): AdminRoleItem {
        val body = JSONObject().put("defaultPermissions", JSONObject(SessionManager.permissionsToJson(permissions)))
        // The role name is a path segment, encoded with "%20" for spaces.
        return parseAdminRole(JSONObject(execute("PUT", "/admin/roles/${encodePathSegment(role)}/default-permissions", token, body)))
    }

    fun getAdminUserPermissions(token: String): List<UserPermissionItem> =
        items(execute("GET", "/admin/user-permissions", token)).map(::parseUserPermissionItem)

    fun updateAdminUserPermissions(token: String, item: UserPermissionItem): UserPermissionItem {
        // The user is named by userId in the path; only the permissions are sent.
        val body = JSONObject().put("permissions", JSONObject(SessionManager.permissionsToJson(item.permissions)))
        return parseUserPermissionItem(JSONObject(execute("PUT", "/admin/user-permissions/${item.userId}", token, body)))
    }

    /**
     * The answer is read by parseMaintenanceConfig, the same reader as after an update.
     */
    fun getMaintenanceConfig(token: String): MaintenanceConfig =
        parseMaintenanceConfig(JSONObject(execute("GET", "/admin/maintenance/config", token)))

    fun updateMaintenanceConfig(token: String, config: MaintenanceConfig): MaintenanceConfig {
        // All e-mail and schedule settings and the manual rows go in one body, so this replaces
        // the whole config. manualRowToJson writes each row with the keys parseMaintenanceConfig
        // reads.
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

    /**
     * Each technician row is read by parseMaintenanceTechnician, where enabled reads true when
     * absent.
     */
    fun getMaintenanceTechnicians(token: String): List<MaintenanceTechnician> =
        items(execute("GET", "/admin/maintenance/technicians", token)).map(::parseMaintenanceTechnician)

    fun updateMaintenanceTechnicians(token: String, technicians: List<MaintenanceTechnician>): List<MaintenanceTechnician> {
        // The whole technician list is sent under "items" and the answer is read back as an items
        // list, so the result is the list as the backend kept it.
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
        // Only the manual rows are sent, written by manualRowToJson.
        val body = JSONObject().put("manualRows", JSONArray(manualRows.map(::manualRowToJson)))
        return parseRunTrigger(JSONObject(execute("POST", "/admin/maintenance/run", token, body)))
    }

    /**
     * An empty body is sent; the answer is read like a run trigger.
     */
    fun syncMaintenanceBinsa(token: String): MaintenanceRunTriggerResult =
        parseRunTrigger(JSONObject(execute("POST", "/admin/maintenance/sync-binsa", token, JSONObject())))

    /**
     * limit goes into the query as an integer; each run's log is kept as one text.
     */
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
        // The role is read once and passed to all three session readers, which take the permission
        // blocks as JSON text or null.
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
        // A missing snapshot reads as all-empty strings rather than null.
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
        // Example: {"city": ""} gives city "" while {"city": null} and a missing city both give
        // null, because the isNull test also covers an absent key.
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

    /**
     * key lets role rows read "defaultPermissions" while users read "permissions"; the role always
     * comes from the same object.
     */
    private fun parsePermissions(json: JSONObject, key: String = "permissions"): UserPermissions =
        SessionManager.permissionsFromJson(json.optString("role"), json.optJSONObject(key)?.toString())

    /**
     * The id is required; the other texts read "" when missing.
     */
    private fun parseAdminUser(json: JSONObject) = AdminUserAccount(
        id = json.getLong("id"),
        username = json.optString("username"),
        fullName = json.optString("fullName"),
        email = json.optString("email"),
        role = json.optString("role"),
        permissions = parsePermissions(json)
    )

    /**
     * userCount reads 0 when absent.
     */
    private fun parseAdminRole(json: JSONObject) = AdminRoleItem(
        role = json.optString("role"),
        defaultPermissions = parsePermissions(json, "defaultPermissions"),
        userCount = json.optInt("userCount")
    )

    /**
     * userId is required; the permissions are read with the row's own role.
     */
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
            // The body is read before the status check, so a failing answer's text can feed
            // extractError; use closes the response either way.
            if (!response.isSuccessful) {
                throw ApiHttpException(response.code, extractError(payload, response.code))
            }
            payload
        }

    /**
     * Building is kept apart from running so the streaming route can add headers to the same
     * request before executing it.
     */
    private fun rawRequest(method: String, path: String, token: String?, rawBody: String): Request {
        val builder = Request.Builder().url("$apiBase$path")
        if (token != null) {
            // Same rule as execute: a blank token fails as a 401 before any network call.
            if (token.isBlank()) throw ApiHttpException(401, "Erreur API (401) : session invalide.")
            builder.header("Authorization", "Bearer ${token.trim()}")
        }
        // The body is attached whatever the method. Its callers here use POST and PATCH, methods
        // OkHttp accepts with a body.
        return builder.method(method, rawBody.toRequestBody(jsonMediaType)).build()
    }

    /**
     * manualRows active reads true when absent, and the other row flags read false.
     */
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

    /**
     * Writes the same seven keys parseMaintenanceConfig reads, so a row survives a save and
     * reload.
     */
    private fun manualRowToJson(row: MaintenanceManualRow): JSONObject = JSONObject()
        .put("technician", row.technician)
        .put("active", row.active)
        .put("excel", row.excel)
        .put("pdf", row.pdf)
        .put("email", row.email)
        .put("emailAddress", row.emailAddress)
        .put("sort", row.sort)

    /**
     * enabled reads true when absent; excel, pdf and emailEnabled read false.
     */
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

    /**
     * Texts read "" when missing.
     */
    private fun parseRunTrigger(json: JSONObject) = MaintenanceRunTriggerResult(
        runId = json.optString("runId"),
        status = json.optString("status"),
        message = json.optString("message")
    )

    /**
     * requestId is required; requesterId and the time stamps of 0 become null.
     */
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
        // emailTo and emailCc have no defaults and read "" when missing; updatedAt of 0 becomes
        // null.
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

    /**
     * requestId of 0 becomes null; mailSent reads true when absent.
     */
    private fun parseLeaveSubmission(json: JSONObject) = LeaveRequestSubmissionResult(
        requestId = json.optLong("requestId").takeIf { it > 0L },
        mailSent = json.optBoolean("mailSent", true),
        mailError = json.optString("mailError")
    )

    /**
     * status falls back to "PENDING" when absent; time stamps of 0 become null.
     */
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

    /**
     * No fallbacks here: a missing setting reads as "".
     */
    private fun parseVehicleRequestConfig(json: JSONObject) = VehicleRequestConfig(
        emailTo = json.optString("emailTo"),
        emailCc = json.optString("emailCc"),
        emailSubject = json.optString("emailSubject"),
        emailBody = json.optString("emailBody"),
        cancelEmailSubject = json.optString("cancelEmailSubject"),
        cancelEmailBody = json.optString("cancelEmailBody")
    )

    /**
     * requestId of 0 becomes null.
     */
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

    /**
     * Unlike the snapshot, the draft carries id (JSON null for a new installation) and
     * personalNote.
     */
    internal fun installationDraftJson(draft: InstallationDraft): JSONObject = JSONObject()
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

    /**
     * firstDueVisitIndex and nextVisitIndex stay null when absent, so an index of 0 remains a real
     * value.
     */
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
            // manualDay and manualMonth keep null apart from 0 in the same way; historyYears
            // entries are read as text.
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

    /**
     * serviceReportId and installationId of 0 become null; totalHours falls back to 0.0.
     */
    private fun parseAllReportItem(json: JSONObject) = InstallationAllReportItem(
        serviceReportId = json.optLong("serviceReportId").takeIf { it > 0L },
        folder = json.optString("folder"),
        reportId = json.optString("reportId"),
        reportNumero = json.optString("reportNumero"),
        reportDate = json.optString("reportDate"),
        reportCategory = json.optString("reportCategory"),
        reportCategoryLabel = json.optString("reportCategoryLabel"),
        reportType = json.optString("reportType"),
        totalHours = json.optDouble("totalHours", 0.0),
        technicien = json.optString("technicien"),
        installationId = json.optLong("installationId").takeIf { it > 0L },
        installationCode = json.optString("installationCode"),
        installationName = json.optString("installationName"),
        installationLabel = json.optString("installationLabel"),
        sector = json.optString("sector"),
        city = json.optString("city"),
        preview = json.optString("preview")
    )

    /**
     * A missing pagination block reads as one page holding the rows received.
     */
    private fun parsePagination(json: JSONObject?, rows: Int): PaginationInfo {
        if (json == null) return PaginationInfo.singlePage(rows)
        // Missing keys give page 1, pageSize and totalRows equal to the row count, totalPages 1,
        // offset 0 and both flags false. Example: 25 rows and a block holding only page 2 give
        // page 2, pageSize 25, totalPages 1, totalRows 25.
        return PaginationInfo(
            page = json.optInt("page", 1),
            pageSize = json.optInt("pageSize", rows),
            totalPages = json.optInt("totalPages", 1),
            totalRows = json.optInt("totalRows", rows),
            offset = json.optInt("offset"),
            hasNextPage = json.optBoolean("hasNextPage"),
            hasPreviousPage = json.optBoolean("hasPreviousPage")
        )
    }

    /**
     * Quantity and prices keep null apart from 0, so a blank cell is not shown as zero.
     */
    private fun parseMaterialLine(line: JSONObject) = InstallationReportMaterialLine(
        articleNumber = line.optString("articleNumber"),
        description = line.optString("description"),
        quantity = if (line.isNull("quantity")) null else line.optDouble("quantity"),
        unitPrice = if (line.isNull("unitPrice")) null else line.optDouble("unitPrice"),
        totalPrice = if (line.isNull("totalPrice")) null else line.optDouble("totalPrice")
    )

    private fun parseReportSheetDetail(json: JSONObject): InstallationReportSheetDetail {
        // fields and materials are local helpers, so the two field arrays share one reader and the
        // two material arrays share another.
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
        // serviceReportId is read as text here, while index rows read it as a number. Checklist
        // checked and correct stay null when absent, and help is null when the item has none.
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

    /**
     * getJSONObject throws when an element is not an object, so a stray scalar in a list fails the
     * whole call.
     */
    private fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

    /**
     * URLEncoder uses form encoding: a space becomes "+" and "&" becomes "%26", which suits query
     * values; encodePathSegment adapts it for paths.
     */
    private fun encode(value: String): String = URLEncoder.encode(value, StandardCharsets.UTF_8.toString())

    private fun execute(method: String, path: String, token: String?, body: JSONObject? = null): String {
        val builder = Request.Builder().url("$apiBase$path")
        // A null token means an unauthenticated route. A non-null token is trimmed, so surrounding
        // whitespace never reaches the header.
        if (token != null) {
            // A blank token fails as a 401 before any network call is made.
            if (token.isBlank()) throw ApiHttpException(401, "Erreur API (401) : session invalide.")
            builder.header("Authorization", "Bearer ${token.trim()}")
        }
        // GET and DELETE pass no body, which gives null. Writes pass a JSONObject, at least an
        // empty one, since OkHttp requires a body for POST, PUT and PATCH.
        builder.method(method, body?.toString()?.toRequestBody(jsonMediaType))
        // use closes the response once it is read; string() loads the whole body into memory.
        client.newCall(builder.build()).execute().use { response ->
            val payload = response.body?.string().orEmpty()
            // The body has already been read, so the failure message can quote the backend's own
            // text.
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
        // runCatching covers a body that is not a JSON object, such as an HTML error page or an
        // empty body; the detail is then "".
        val detail = runCatching {
            val root = JSONObject(payload)
            // The first non-blank of message, error and detail wins. Example: 409 with
            // {"error":"conflict"} gives "Erreur API (409) : conflict", and a 502 with an HTML
            // page gives "Erreur API (502)".
            root.optString("message").ifBlank { root.optString("error") }.ifBlank { root.optString("detail") }
        }.getOrDefault("")
        return if (detail.isBlank()) "Erreur API ($code)" else "Erreur API ($code) : $detail"
    }

    /**
     * The id is required; the sender of every message goes through here too.
     */
    private fun parseCommunicationUser(json: JSONObject) = CommunicationUser(
        id = json.getLong("id"),
        username = json.optString("username"),
        fullName = json.optString("fullName"),
        role = json.optString("role")
    )

    /**
     * userId is required, and canWrite reads true when absent.
     */
    private fun parseCommunicationThreadMember(json: JSONObject) = CommunicationThreadMember(
        userId = json.getLong("userId"),
        username = json.optString("username"),
        fullName = json.optString("fullName"),
        role = json.optString("role"),
        canWrite = json.optBoolean("canWrite", true)
    )

    /**
     * A thread without a name (a direct one) is named after its members.
     */
    private fun parseCommunicationThread(json: JSONObject): CommunicationThread {
        // Members are parsed first so the name fallback can use them.
        val members = objectsAt(json, "members").map(::parseCommunicationThreadMember)
        // threadType is mapped from its raw text by fromRaw. canWrite reads true when absent, and
        // lastMessage is null when the thread has none.
        return CommunicationThread(
            id = json.getLong("id"),
            threadType = CommunicationThreadType.fromRaw(json.optString("threadType")),
            name = json.optString("name").ifBlank { members.joinToString(", ", transform = CommunicationThreadMemberNameLambda) },
            createdBy = json.optLong("createdBy"),
            createdAt = json.optString("createdAt"),
            createdAtTs = json.optLong("createdAtTs"),
            updatedAt = json.optString("updatedAt"),
            updatedAtTs = json.optLong("updatedAtTs"),
            canWrite = json.optBoolean("canWrite", true),
            isGroupAdmin = json.optBoolean("isGroupAdmin"),
            isArchived = json.optBoolean("isArchived"),
            members = members,
            lastMessage = json.optJSONObject("lastMessage")?.let(::parseCommunicationMessage),
            unreadCount = json.optInt("unreadCount")
        )
    }

    private fun parseCommunicationMessage(json: JSONObject): CommunicationMessage {
        // A missing delivery block reads as zero counts and false flags.
        val delivery = json.optJSONObject("delivery") ?: JSONObject()
        // The sender object is required and so is every attachment id; a message missing either
        // fails the call.
        return CommunicationMessage(
            id = json.getLong("id"),
            threadId = json.optLong("threadId"),
            body = json.optString("body"),
            createdAt = json.optString("createdAt"),
            createdAtTs = json.optLong("createdAtTs"),
            editedAt = json.optString("editedAt"),
            editedAtTs = json.optLong("editedAtTs"),
            deletedAt = json.optString("deletedAt"),
            deletedAtTs = json.optLong("deletedAtTs"),
            sender = parseCommunicationUser(json.getJSONObject("sender")),
            attachments = objectsAt(json, "attachments").map { attachment ->
                CommunicationAttachment(
                    id = attachment.getLong("id"),
                    fileName = attachment.optString("fileName"),
                    mimeType = attachment.optString("mimeType"),
                    sizeBytes = attachment.optLong("sizeBytes")
                )
            },
            delivery = CommunicationDelivery(
                recipientCount = delivery.optInt("recipientCount"),
                seenCount = delivery.optInt("seenCount"),
                isSeenByAny = delivery.optBoolean("isSeenByAny"),
                isSeenByAll = delivery.optBoolean("isSeenByAll")
            )
        )
    }

    /**
     * A template the backend leaves out keeps the built-in text.
     */
    private fun parseIdeaBoxConfig(json: JSONObject): IdeaBoxMailConfig {
        val defaults = IdeaBoxMailConfig()
        // updatedAt of 0 becomes null.
        return IdeaBoxMailConfig(
            submitSubjectTemplate = json.optString("submitSubjectTemplate", defaults.submitSubjectTemplate),
            submitBodyTemplate = json.optString("submitBodyTemplate", defaults.submitBodyTemplate),
            acceptedSubjectTemplate = json.optString("acceptedSubjectTemplate", defaults.acceptedSubjectTemplate),
            acceptedBodyTemplate = json.optString("acceptedBodyTemplate", defaults.acceptedBodyTemplate),
            implementedSubjectTemplate = json.optString("implementedSubjectTemplate", defaults.implementedSubjectTemplate),
            implementedBodyTemplate = json.optString("implementedBodyTemplate", defaults.implementedBodyTemplate),
            updatedAt = json.optLong("updatedAt").takeIf { it > 0L }
        )
    }

    /**
     * ideaId is required; time stamps of 0 become null, and canAccept and canImplement read false
     * when absent.
     */
    private fun parseIdeaBoxIdea(json: JSONObject) = IdeaBoxIdeaItem(
        ideaId = json.getLong("ideaId"),
        title = json.optString("title"),
        message = json.optString("message"),
        status = json.optString("status"),
        authorId = json.optLong("authorId").takeIf { it > 0L },
        authorName = json.optString("authorName"),
        authorUsername = json.optString("authorUsername"),
        createdAt = json.optLong("createdAt"),
        updatedAt = json.optLong("updatedAt").takeIf { it > 0L },
        reviewedAt = json.optLong("reviewedAt").takeIf { it > 0L },
        implementedAt = json.optLong("implementedAt").takeIf { it > 0L },
        canAccept = json.optBoolean("canAccept"),
        canImplement = json.optBoolean("canImplement")
    )

    /**
     * Texts read "" when missing.
     */
    private fun parsePlanningRun(json: JSONObject) = PlanningRunItem(
        runId = json.optString("runId"),
        status = json.optString("status"),
        startedAt = json.optString("startedAt"),
        finishedAt = json.optString("finishedAt"),
        message = json.optString("message")
    )

    /**
     * sizeLabel is kept as the backend formats it.
     */
    private fun parsePlanningExport(json: JSONObject) = PlanningExportItem(
        fileName = json.optString("fileName"),
        createdAt = json.optString("createdAt"),
        sizeLabel = json.optString("sizeLabel")
    )

    /**
     * Sigma4 answers are free-form JSON. An object becomes one "key: value" line per leaf (nested
     * keys joined with "."), sorted by key whatever the case; an array gives one line per entry,
     * in the backend's order, an object entry's own lines joined with " | ".
     */
    private fun sigma4Lines(value: Any?): List<String> = when (value) {
        // JSON null and Kotlin null both give no lines. Example: {"a":{"b":1},"c":null} gives the
        // lines "a.b: 1" and "c: -"; the array [1, {"x":2}] gives "1" and "x: 2"; a bare 5 gives
        // "5".
        null, JSONObject.NULL -> emptyList()
        is JSONObject -> sigma4Leaves(value, "").sortedWith(PrettyKeyValueLineComparator())
        is JSONArray -> (0 until value.length()).map { index ->
            val entry = value.opt(index)
            // Nested entries are flattened by recursion and joined with " | ", so each array entry
            // stays one line.
            if (entry is JSONObject || entry is JSONArray) sigma4Lines(entry).joinToString(" | ") else entry.toString()
        }
        else -> listOf(value.toString())
    }

    /**
     * Keys are taken in the object's own order; the sorting happens only in sigma4Lines, after all
     * leaves are collected.
     */
    private fun sigma4Leaves(json: JSONObject, prefix: String): List<String> =
        json.keys().asSequence().toList().flatMap { key ->
            val path = if (prefix.isEmpty()) key else "$prefix.$key"
            // Nested objects add their key to the path and recurse. An array under a key becomes
            // one line with its entries joined by ", "; for example {"tags":["a","b"]} gives
            // "tags: a, b".
            when (val child = json.opt(key)) {
                is JSONObject -> sigma4Leaves(child, path)
                is JSONArray -> listOf("$path: ${sigma4Lines(child).joinToString(", ")}")
                // JSON null is printed as "-" so the key still appears.
                JSONObject.NULL -> listOf("$path: -")
                else -> listOf("$path: $child")
            }
        }

    private fun parseStatisticsDetails(payload: String): StatisticsLaborDetails {
        // Counts fall back to 0 and hours to 0.0; each report row reads "" for missing texts.
        val json = JSONObject(payload)
        return StatisticsLaborDetails(
            year = json.optInt("year"),
            technicien = json.optString("technicien"),
            folder = json.optString("folder"),
            category = json.optString("category"),
            categoryLabel = json.optString("categoryLabel"),
            reportsCount = json.optInt("reportsCount"),
            totalHours = json.optDouble("totalHours", 0.0),
            reports = objectsAt(json, "reports").map { report ->
                StatisticsLaborReportItem(
                    reportId = report.optString("reportId"),
                    reportDate = report.optString("reportDate"),
                    reportNumero = report.optString("reportNumero"),
                    reportType = report.optString("reportType"),
                    clientNom = report.optString("clientNom"),
                    appareilNom = report.optString("appareilNom"),
                    sector = report.optString("sector"),
                    totalHours = report.optDouble("totalHours", 0.0),
                    materialsHours = report.optDouble("materialsHours", 0.0)
                )
            }
        )
    }

    /**
     * running reads false and message "" when absent.
     */
    private fun parseBinsaExportStatus(json: JSONObject) = StatisticsBinsaExportStatus(
        running = json.optBoolean("running"),
        message = json.optString("message")
    )

    /**
     * All fields are texts read with "" for missing keys, except is24Hours, which reads false.
     */
    private fun parseTechnicalDataSummary(json: JSONObject) = TechnicalDataSummary(
        specId = json.optString("specId"),
        sourceApparatusId = json.optString("sourceApparatusId"),
        apparatusCode = json.optString("apparatusCode"),
        apparatusName = json.optString("apparatusName"),
        apparatusType = json.optString("apparatusType"),
        brand = json.optString("brand"),
        model = json.optString("model"),
        clientCode = json.optString("clientCode"),
        contractCode = json.optString("contractCode"),
        contractNumber = json.optString("contractNumber"),
        contractType = json.optString("contractType"),
        delegationCode = json.optString("delegationCode"),
        zoneCode = json.optString("zoneCode"),
        zoneLabel = json.optString("zoneLabel"),
        maintenanceZoneCode = json.optString("maintenanceZoneCode"),
        maintenanceZoneLabel = json.optString("maintenanceZoneLabel"),
        typeCode = json.optString("typeCode"),
        typeLabel = json.optString("typeLabel"),
        typeLabelSource = json.optString("typeLabelSource"),
        safetyTypeCode = json.optString("safetyTypeCode"),
        numRae = json.optString("numRae"),
        statusLabel = json.optString("statusLabel"),
        is24Hours = json.optBoolean("is24Hours"),
        emergencyPhone = json.optString("emergencyPhone"),
        emergencyPhoneShort = json.optString("emergencyPhoneShort"),
        securityCode = json.optString("securityCode"),
        accessLocation = json.optString("accessLocation"),
        accessNotes = json.optString("accessNotes"),
        pdaObservation = json.optString("pdaObservation"),
        technicianObservation = json.optString("technicianObservation"),
        sourceSystem = json.optString("sourceSystem"),
        sourceRecordKey = json.optString("sourceRecordKey"),
        sourceSyncedAt = json.optString("sourceSyncedAt"),
        updatedAt = json.optString("updatedAt")
    )

    /**
     * No sync block means there was nothing to push, which counts as a success.
     */
    private fun parseTechnicalDataSync(json: JSONObject?): TechnicalDataSyncResult {
        val source = json ?: return TechnicalDataSyncResult()
        // Inside a present block, success reads true when absent, so only an explicit false
        // reports a failed push.
        return TechnicalDataSyncResult(
            success = source.optBoolean("success", true),
            status = source.optString("status"),
            message = source.optString("message")
        )
    }

    /**
     * A missing array gives an empty list; each element must be an object.
     */
    private fun objectsAt(json: JSONObject, key: String): List<JSONObject> =
        (json.optJSONArray(key) ?: JSONArray()).objects()

    private fun stringsAt(json: JSONObject, key: String): List<String> {
        // Unlike objectsAt, elements are read with optString, so a non-string element becomes its
        // text instead of failing.
        val array = json.optJSONArray(key) ?: return emptyList()
        return (0 until array.length()).map { array.optString(it) }
    }

    /**
     * "?a=1&b=x" from the pairs whose value is not null, each value URL-encoded; "" when none is
     * left.
     */
    private fun query(vararg params: Pair<String, Any?>): String {
        // Pairs whose value is null are dropped before encoding, and other values go through
        // toString, so numbers and booleans print as written. Example: ("folder" to "a b",
        // "pageCursor" to null, "limit" to 50) gives "?folder=a+b&limit=50".
        val parts = params.mapNotNull { (name, value) -> value?.let { "$name=${encode(it.toString())}" } }
        return if (parts.isEmpty()) "" else parts.joinToString("&", prefix = "?")
    }

    /**
     * URLEncoder writes a space as "+", which only means a space in a query string.
     */
    private fun encodePathSegment(value: String): String = encode(value).replace("+", "%20")
}

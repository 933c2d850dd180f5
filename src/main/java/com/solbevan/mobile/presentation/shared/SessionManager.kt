/*
 * Keeps the signed-in user's identity, permission sets, planning filters and muted chat threads in
 * a private SharedPreferences file, while the auth token goes through SecureTokenStore under the
 * same file name. saveSession writes the token and the user fields, with each permission group
 * serialized to JSON. getCurrentUser reads them back and rebuilds permissions through the
 * companion's parsers. Those parsers accept several alternative key names and value types, and
 * fall back to role-based or empty defaults when data is missing or cannot be parsed. getAuthToken
 * prefers the secure store and moves any token still in plain preferences into it on first read,
 * and clear wipes both stores.
 */
package com.solbevan.mobile.presentation.shared

import android.content.Context
import com.solbevan.mobile.domain.model.AdminAccessPermissions
import com.solbevan.mobile.domain.model.AppUser
import com.solbevan.mobile.domain.model.CommunicationAccess
import com.solbevan.mobile.domain.model.IdeaBoxAccessOptions
import com.solbevan.mobile.domain.model.InstallationSheetTabs
import com.solbevan.mobile.domain.model.LeaveRequestAccessOptions
import com.solbevan.mobile.domain.model.MaintenanceAccessOptions
import com.solbevan.mobile.domain.model.MaintenanceManualOverrides
import com.solbevan.mobile.domain.model.StatisticsAccess
import com.solbevan.mobile.domain.model.StockAccessOptions
import com.solbevan.mobile.domain.model.TechnicianMaintenanceOptions
import com.solbevan.mobile.domain.model.TechnicianMenuOptions
import com.solbevan.mobile.domain.model.TechnicianSectionOptions
import com.solbevan.mobile.domain.model.UserEditableFields
import com.solbevan.mobile.domain.model.UserPermissions
import com.solbevan.mobile.domain.model.VehicleRequestAccessOptions
import com.solbevan.mobile.util.AppDebugLogger
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no cached state of its own, so every getter reads preferences afresh and several instances
 * built on the same context see the same data.
 */
class SessionManager(context: Context) {

    /**
     * Every value except the token lives here, under the key constants defined in the companion;
     * MODE_PRIVATE limits the file to this app.
     */
    private val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    /**
     * Receives the application context instead of the caller's context, plus the same PREF_NAME
     * that prefs uses.
     */
    private val secureTokenStore = SecureTokenStore(context.applicationContext, PREF_NAME)

    /**
     * Writes a complete session in one call. The token goes to the secure store, the user fields
     * and three JSON blobs go to prefs, and any plain-preferences token is removed so that
     * getAuthToken's fallback cannot return an older value later. The statistics access is written
     * twice: once inside the permissions JSON and once under its own key.
     */
    fun saveSession(
        user: AppUser,
        authToken: String
    ) {
        // Saved before the preferences edit, so a crash between the two steps leaves a token
        // without a user, and getCurrentUser then still returns null.
        secureTokenStore.save(authToken)
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a getCurrentUser call right after this sees the new user.
        prefs.edit()
            .putLong(KEY_USER_ID, user.id)
            .putString(KEY_USER_NAME, user.fullName)
            .putString(KEY_USER_USERNAME, user.username)
            .putString(KEY_USER_ROLE, user.role)
            .putString(KEY_USER_PERMISSIONS, permissionsToJson(user.permissions))
            .putString(KEY_USER_COMMUNICATION_ACCESS, communicationAccessToJson(user.communicationAccess))
            .putString(KEY_USER_STATISTICS_ACCESS, statisticsAccessToJson(user.statisticsAccess))
            .remove(KEY_AUTH_TOKEN)
            .apply()
        // Logs the id, role and stock flag only; the token is not part of the message.
        AppDebugLogger.i(
            TAG,
            "session saved | userId=${user.id} | role=${user.role} | stock=${user.permissions.adminAccess.stock}"
        )
    }

    /**
     * Returns null unless a positive id, a non-blank name and a non-blank role are all stored, for
     * example right after clear(), when the id reads back as -1. A blank username does not make
     * the result null; the user is returned with an empty username.
     */
    fun getCurrentUser(): AppUser? {
        // -1 is the "absent" marker, which the check below rejects together with 0 and any
        // negative id.
        val userId = prefs.getLong(KEY_USER_ID, -1L)
        val fullName = prefs.getString(KEY_USER_NAME, null)
        // The token comes from getAuthToken, so the secure store is read first and a plain
        // token is only a fallback; when neither holds one, the username fallback gives "".
        val username = prefs.getString(KEY_USER_USERNAME, null).orEmpty()
            .ifBlank { decodeUsernameFromToken(getAuthToken()) }
        val role = prefs.getString(KEY_USER_ROLE, null)
        // The three raw JSON strings may be null; each parser below turns null into its default
        // object instead of failing.
        val permissionsRaw = prefs.getString(KEY_USER_PERMISSIONS, null)
        val communicationAccessRaw = prefs.getString(KEY_USER_COMMUNICATION_ACCESS, null)
        val statisticsAccessRaw = prefs.getString(KEY_USER_STATISTICS_ACCESS, null)

        // Username, permissions and access blobs are not part of this check, so a session saved
        // with damaged JSON still yields a user with default permissions.
        if (userId <= 0L || fullName.isNullOrBlank() || role.isNullOrBlank()) {
            return null
        }
        // The role is passed to each parser; permissionsFromJson hands it to
        // UserPermissions.normalizeForRole, so the stored role can change the permissions that are
        // returned.
        return AppUser(
            id = userId,
            fullName = fullName,
            username = username,
            role = role,
            permissions = permissionsFromJson(role, permissionsRaw),
            communicationAccess = communicationAccessFromJson(role, communicationAccessRaw),
            statisticsAccess = statisticsAccessFromJson(role, statisticsAccessRaw)
        )
    }

    /**
     * Returns "" when neither store holds a token. Whitespace is trimmed only from the
     * plain-preferences value, since the secure value is returned as the store gives it.
     */
    fun getAuthToken(): String {
        val secureToken = secureTokenStore.get()
        if (secureToken.isNotBlank()) return secureToken

        // Token still kept in plain preferences: move it into the secure store.
        val legacyToken = prefs.getString(KEY_AUTH_TOKEN, "").orEmpty().trim()
        if (legacyToken.isNotBlank()) {
            // Migration errors are logged and swallowed so that reading the token never throws; if
            // it fails, the plain copy stays and the migration is tried again on the next call.
            runCatching {
                secureTokenStore.save(legacyToken)
                // Runs only when save did not throw, because both calls share one runCatching
                // block, so a failed save never deletes the only copy of the token.
                prefs.edit().remove(KEY_AUTH_TOKEN).apply()
            }.onFailure { error ->
                AppDebugLogger.w(TAG, "legacy token migration failed", error)
            }
        }
        // Returned whether or not the migration succeeded, so callers keep a working token either
        // way.
        return legacyToken
    }

    /**
     * Both parts are required, so a stored user without a token, or a token without a complete
     * user record, counts as signed out.
     */
    fun hasSession(): Boolean {
        return getCurrentUser() != null && getAuthToken().isNotBlank()
    }

    /**
     * The DEFINED flag lets getPlanningResourceFilter tell "never saved" (null) apart from a saved
     * selection that has no keys.
     */
    fun savePlanningResourceFilter(selection: PlanningFilterSelection) {
        // All three keys go in one editor, so they are applied together.
        prefs.edit()
            .putBoolean(KEY_PLANNING_RESOURCE_FILTER_DEFINED, true)
            .putBoolean(KEY_PLANNING_RESOURCE_FILTER_ALL_SELECTED, selection.allSelected)
            .putStringSet(KEY_PLANNING_RESOURCE_FILTER_KEYS, selection.selectedKeys.toSet())
            .apply()
    }

    /**
     * Returns null until the first save. After that, allSelected defaults to true and the keys
     * default to empty if an entry is missing. The set from prefs is copied with toSet, so callers
     * never hold the instance that SharedPreferences returned.
     */
    fun getPlanningResourceFilter(): PlanningFilterSelection? {
        // The null return lets callers apply their own default selection on first use.
        if (!prefs.getBoolean(KEY_PLANNING_RESOURCE_FILTER_DEFINED, false)) return null
        return PlanningFilterSelection(
            allSelected = prefs.getBoolean(KEY_PLANNING_RESOURCE_FILTER_ALL_SELECTED, true),
            selectedKeys = prefs.getStringSet(KEY_PLANNING_RESOURCE_FILTER_KEYS, emptySet())
                ?.toSet()
                ?: emptySet()
        )
    }

    /**
     * Same scheme as the resource filter, stored under a separate group of keys so the two filters
     * are saved and restored independently.
     */
    fun savePlanningEventTypeFilter(selection: PlanningFilterSelection) {
        prefs.edit()
            .putBoolean(KEY_PLANNING_EVENT_TYPE_FILTER_DEFINED, true)
            .putBoolean(KEY_PLANNING_EVENT_TYPE_FILTER_ALL_SELECTED, selection.allSelected)
            .putStringSet(KEY_PLANNING_EVENT_TYPE_FILTER_KEYS, selection.selectedKeys.toSet())
            .apply()
    }

    /**
     * Null until savePlanningEventTypeFilter has been called once; the field defaults match
     * getPlanningResourceFilter.
     */
    fun getPlanningEventTypeFilter(): PlanningFilterSelection? {
        if (!prefs.getBoolean(KEY_PLANNING_EVENT_TYPE_FILTER_DEFINED, false)) return null
        return PlanningFilterSelection(
            allSelected = prefs.getBoolean(KEY_PLANNING_EVENT_TYPE_FILTER_ALL_SELECTED, true),
            selectedKeys = prefs.getStringSet(KEY_PLANNING_EVENT_TYPE_FILTER_KEYS, emptySet())
                ?.toSet()
                ?: emptySet()
        )
    }

    /**
     * Removes only the six planning keys; the session, the token and the muted threads stay as
     * they are.
     */
    fun clearPlanningFilters() {
        prefs.edit()
            .remove(KEY_PLANNING_RESOURCE_FILTER_DEFINED)
            .remove(KEY_PLANNING_RESOURCE_FILTER_ALL_SELECTED)
            .remove(KEY_PLANNING_RESOURCE_FILTER_KEYS)
            .remove(KEY_PLANNING_EVENT_TYPE_FILTER_DEFINED)
            .remove(KEY_PLANNING_EVENT_TYPE_FILTER_ALL_SELECTED)
            .remove(KEY_PLANNING_EVENT_TYPE_FILTER_KEYS)
            .apply()
    }

    /**
     * Thread ids are stored as strings because SharedPreferences only keeps string sets; entries
     * that do not parse as Long are dropped, so a stored {"12", "abc"} reads back as {12}.
     */
    fun getMutedCommunicationThreadIds(): Set<Long> {
        return prefs.getStringSet(KEY_COMMUNICATION_MUTED_THREAD_IDS, emptySet())
            ?.mapNotNull { raw -> raw.toLongOrNull() }
            ?.toSet()
            ?: emptySet()
    }

    /**
     * Ids of zero or below are never reported as muted, which matches the guard in
     * setCommunicationThreadMuted.
     */
    fun isCommunicationThreadMuted(threadId: Long): Boolean {
        if (threadId <= 0L) return false
        return getMutedCommunicationThreadIds().contains(threadId)
    }

    /**
     * Read-modify-write on the whole set: it loads the current ids, adds or removes one, and
     * writes the complete set back. Muting an id that is already muted, or unmuting one that is
     * absent, leaves the set unchanged. Ids of zero or below are ignored.
     */
    fun setCommunicationThreadMuted(threadId: Long, muted: Boolean) {
        if (threadId <= 0L) return
        // A mutable copy is edited rather than the set read from prefs.
        val current = getMutedCommunicationThreadIds().toMutableSet()
        if (muted) {
            current.add(threadId)
        } else {
            current.remove(threadId)
        }
        // Writes back a new set of strings, replacing the earlier stored set under the same key.
        prefs.edit()
            .putStringSet(KEY_COMMUNICATION_MUTED_THREAD_IDS, current.map { it.toString() }.toSet())
            .apply()
    }

    /**
     * Signs the user out and also resets everything else in this preferences file, including
     * planning filters and muted threads, since clear() removes every key and not only the session
     * keys.
     */
    fun clear() {
        // The token is removed first, so hasSession is already false even before the asynchronous
        // apply of the preferences clear reaches disk.
        secureTokenStore.clear()
        prefs.edit().clear().apply()
        AppDebugLogger.i(TAG, "session cleared")
    }

    /**
     * Used only when no username was stored. It reads the token as dot-separated segments whose
     * second segment is a base64url-encoded JSON object, and returns its trimmed "username" value.
     * A blank token, fewer than two segments, a decoding error or a JSON error each give "".
     */
    private fun decodeUsernameFromToken(token: String): String {
        if (token.isBlank()) return ""
        // Any exception from decoding or parsing is turned into "" by getOrDefault, so this helper
        // never throws.
        return runCatching {
            val parts = token.split('.')
            // runCatching is inline, so this return leaves decodeUsernameFromToken itself; for
            // example, a token with no dot returns "" here.
            if (parts.size < 2) return ""
            // The URL-safe decoder is used because it accepts '-' and '_'; a segment that is not
            // valid base64url throws here and ends up as "".
            val payload = String(Base64.getUrlDecoder().decode(parts[1]), Charsets.UTF_8)
            // optString yields "" when the key is missing, and trim removes surrounding spaces, so
            // a payload of {"username":" jdoe "} gives "jdoe".
            JSONObject(payload).optString("username").trim()
        }.getOrDefault("")
    }

    /**
     * The readers and writers of the stored JSON use no instance state, so RemoteApiService reads
     * and writes the backend's users and permissions with the same code.
     */
    companion object {
        /**
         * Writes every permission field under its first-choice key. permissionsFromJson checks
         * these same keys before any alias, so a saved object reads back field for field before
         * normalizeForRole is applied. Adding a field to UserPermissions requires a matching put
         * here and a read there, or the value resets to its parser default after a restart.
         */
        internal fun permissionsToJson(permissions: UserPermissions): String {
            // Editable fields are nested as one object, and each maps directly to a constructor
            // argument on the read side.
            val editableFieldsJson = JSONObject()
                .put("code", permissions.editableFields.code)
                .put("name", permissions.editableFields.name)
                .put("sector", permissions.editableFields.sector)
                .put("address", permissions.editableFields.address)
                .put("postalCode", permissions.editableFields.postalCode)
                .put("city", permissions.editableFields.city)
                .put("accessInfo", permissions.editableFields.accessInfo)
                .put("observationPda", permissions.editableFields.observationPda)
                .put("accesBatiment", permissions.editableFields.accesBatiment)
                .put("digicode", permissions.editableFields.digicode)
                .put("personalNote", permissions.editableFields.personalNote)

            // manualOverrides is nested inside maintenanceOptions, and its technician list is
            // stored as a JSON array built from the list.
            val maintenanceOptionsJson = JSONObject()
                .put("manageTechnicians", permissions.adminAccess.maintenanceOptions.manageTechnicians)
                .put("manageConfig", permissions.adminAccess.maintenanceOptions.manageConfig)
                .put("syncBinsa", permissions.adminAccess.maintenanceOptions.syncBinsa)
                .put("runNow", permissions.adminAccess.maintenanceOptions.runNow)
                .put("viewRuns", permissions.adminAccess.maintenanceOptions.viewRuns)
                .put(
                    "manualOverrides",
                    JSONObject()
                        .put("editTechnician", permissions.adminAccess.maintenanceOptions.manualOverrides.editTechnician)
                        .put("editActive", permissions.adminAccess.maintenanceOptions.manualOverrides.editActive)
                        .put("editExcel", permissions.adminAccess.maintenanceOptions.manualOverrides.editExcel)
                        .put("editPdf", permissions.adminAccess.maintenanceOptions.manualOverrides.editPdf)
                        .put("editEmail", permissions.adminAccess.maintenanceOptions.manualOverrides.editEmail)
                        .put("editEmailAddress", permissions.adminAccess.maintenanceOptions.manualOverrides.editEmailAddress)
                        .put("editSort", permissions.adminAccess.maintenanceOptions.manualOverrides.editSort)
                        .put("addRemoveRows", permissions.adminAccess.maintenanceOptions.manualOverrides.addRemoveRows)
                        .put("allowedTechnicians", JSONArray(permissions.adminAccess.maintenanceOptions.manualOverrides.allowedTechnicians))
                )

            // Module flags sit at the top level of adminAccess, and each module's sub-options are
            // a nested object under a "...Options" key. The parser also accepts older names for
            // these nested objects.
            val adminAccessJson = JSONObject()
                .put("pendingRequests", permissions.adminAccess.pendingRequests)
                .put("maintenance", permissions.adminAccess.maintenance)
                .put("planning", permissions.adminAccess.planning)
                .put("technicianMenu", permissions.adminAccess.technicianMenu)
                .put("globalStats", permissions.adminAccess.globalStats)
                .put("stock", permissions.adminAccess.stock)
                .put("sigma4lifts", permissions.adminAccess.sigma4lifts)
                .put("oneDrive", permissions.adminAccess.oneDrive)
                .put("leaveRequest", permissions.adminAccess.leaveRequest)
                .put("vehicleRequest", permissions.adminAccess.vehicleRequest)
                .put("ideaBox", permissions.adminAccess.ideaBox)
                .put("upcomingUpdates", permissions.adminAccess.upcomingUpdates)
                .put(
                    "stockOptions",
                    JSONObject()
                        .put("editArticles", permissions.adminAccess.stockOptions.editArticles)
                        .put("createArticles", permissions.adminAccess.stockOptions.createArticles)
                        .put("errors", permissions.adminAccess.stockOptions.errors)
                        .put("downloadQr", permissions.adminAccess.stockOptions.downloadQr)
                )
                .put(
                    "leaveRequestOptions",
                    JSONObject()
                        .put("manageConfig", permissions.adminAccess.leaveRequestOptions.manageConfig)
                        .put("reviewVehicleRequests", permissions.adminAccess.leaveRequestOptions.reviewVehicleRequests)
                )
                .put(
                    "vehicleRequestOptions",
                    JSONObject()
                        .put("manageConfig", permissions.adminAccess.vehicleRequestOptions.manageConfig)
                        .put("reviewRequests", permissions.adminAccess.vehicleRequestOptions.reviewRequests)
                )
                .put(
                    "ideaBoxOptions",
                    JSONObject()
                        .put("reviewIdeas", permissions.adminAccess.ideaBoxOptions.reviewIdeas)
                        .put("manageConfig", permissions.adminAccess.ideaBoxOptions.manageConfig)
                )
                .put("technicianMenuOptions", technicianMenuOptionsToJson(permissions.adminAccess.technicianMenuOptions))
                .put("maintenanceOptions", maintenanceOptionsJson)

            // The same three fields that statisticsAccessToJson writes for the separate statistics
            // key.
            val statisticsAccessJson = JSONObject()
                .put("mode", permissions.statisticsAccess.mode)
                .put("allowedTechnicians", JSONArray(permissions.statisticsAccess.allowedTechnicians))
                .put("manageTotalsAdjustments", permissions.statisticsAccess.manageTotalsAdjustments)

            // The root combines the nested objects and is returned as compact JSON text, ready for
            // putString.
            return JSONObject()
                .put("aiAccess", permissions.aiAccess)
                .put("autoApproveGlobalChanges", permissions.autoApproveGlobalChanges)
                .put("editableFields", editableFieldsJson)
                .put(
                    "installationSheetTabs",
                    JSONObject()
                        .put("editSummary", permissions.installationSheetTabs.editSummary)
                        .put("editTechnical", permissions.installationSheetTabs.editTechnical)
                        .put("editMaintenance", permissions.installationSheetTabs.editMaintenance)
                        .put("editIntervention", permissions.installationSheetTabs.editIntervention)
                        .put("createInstallation", permissions.installationSheetTabs.createInstallation)
                )
                .put("statisticsAccess", statisticsAccessJson)
                .put("adminAccess", adminAccessJson)
                .toString()
        }

        /**
         * Turns stored or backend JSON into UserPermissions. A null or blank input, or any
         * exception during parsing, gives the role's default from normalizeForRole(role, null).
         * Otherwise every value is read tolerantly, with alternative key names and missing keys
         * treated as false, and the assembled object is passed through normalizeForRole.
         */
        internal fun permissionsFromJson(
            role: String,
            raw: String?
        ): UserPermissions {
            // Covers a missing preference entry, for example a session written before permissions
            // were stored.
            if (raw.isNullOrBlank()) {
                return UserPermissions.normalizeForRole(role, null)
            }
            return runCatching {
                // Throws JSONException when raw is not a JSON object, for example an array or
                // plain text, which the getOrElse below turns into the role default.
                val root = JSONObject(raw)
                val editableFieldsJson = root.optJSONObject("editableFields") ?: JSONObject()
                // Left nullable on purpose: "no tabs object at all" leads to a different
                // editSummary result than an empty tabs object.
                val tabsJson =
                    root.optJSONObject("installationSheetTabs")
                        ?: root.optJSONObject("installationTabs")
                        ?: root.optJSONObject("sheetTabs")
                val adminJson = root.optJSONObject("adminAccess") ?: JSONObject()
                // optJSONObject returns null when "stock" holds a boolean, so a boolean stock flag
                // and a stock options object under the same name do not clash.
                val stockOptionsJson =
                    adminJson.optJSONObject("stockOptions")
                        ?: adminJson.optJSONObject("stock")
                        ?: JSONObject()
                // Maintenance options and manual overrides have no alternative names; when either
                // is absent, every flag in it reads as false.
                val maintenanceOptionsRootJson = adminJson.optJSONObject("maintenanceOptions") ?: JSONObject()
                val technicianMenuOptionsJson = adminJson.optJSONObject("technicianMenuOptions") ?: JSONObject()
                // Accepts the options object under "leaveRequestOptions" or "leaveRequest"; a
                // boolean "leaveRequest" is not an object and is skipped.
                val leaveRequestOptionsJson =
                    adminJson.optJSONObject("leaveRequestOptions")
                        ?: adminJson.optJSONObject("leaveRequest")
                        ?: JSONObject()
                // The first of three names that holds an object wins; otherwise an empty object
                // makes every vehicle option false.
                val vehicleRequestOptionsJson =
                    adminJson.optJSONObject("vehicleRequestOptions")
                        ?: adminJson.optJSONObject("vehicleRequestsOptions")
                        ?: adminJson.optJSONObject("vehicleRequest")
                        ?: JSONObject()
                // Checked in the order ideaBoxOptions, ideaBox, ideas; a boolean under any of
                // these names is not an object and is skipped.
                val ideaBoxOptionsJson =
                    adminJson.optJSONObject("ideaBoxOptions")
                        ?: adminJson.optJSONObject("ideaBox")
                        ?: adminJson.optJSONObject("ideas")
                        ?: JSONObject()
                val manualOverridesJson = maintenanceOptionsRootJson.optJSONObject("manualOverrides") ?: JSONObject()
                val statisticsAccessJson = root.optJSONObject("statisticsAccess") ?: JSONObject()
                // Entries are trimmed and blank ones dropped, so [" A ", "", "B"] becomes ["A",
                // "B"]; a missing array gives an empty list.
                val allowedTechniciansJson = manualOverridesJson.optJSONArray("allowedTechnicians")
                val allowedTechnicians = if (allowedTechniciansJson != null) {
                    buildList {
                        for (i in 0 until allowedTechniciansJson.length()) {
                            val value = allowedTechniciansJson.optString(i).trim()
                            if (value.isNotBlank()) {
                                add(value)
                            }
                        }
                    }
                } else {
                    emptyList()
                }
                // Same cleanup as the manual-override list, applied to the technician list inside
                // statisticsAccess.
                val allowedStatisticsTechniciansJson = statisticsAccessJson.optJSONArray("allowedTechnicians")
                val allowedStatisticsTechnicians = if (allowedStatisticsTechniciansJson != null) {
                    buildList {
                        for (i in 0 until allowedStatisticsTechniciansJson.length()) {
                            val value = allowedStatisticsTechniciansJson.optString(i).trim()
                            if (value.isNotBlank()) {
                                add(value)
                            }
                        }
                    }
                } else {
                    emptyList()
                }
                // Three fields accept a second spelling, which is read only when the first key is
                // absent, since it serves as the fallback of the outer optBoolean.
                val editableFields = UserEditableFields(
                    code = editableFieldsJson.optBoolean("code", false),
                    name = editableFieldsJson.optBoolean("name", false),
                    sector = editableFieldsJson.optBoolean("sector", false),
                    address = editableFieldsJson.optBoolean("address", false),
                    postalCode = editableFieldsJson.optBoolean("postalCode", false),
                    city = editableFieldsJson.optBoolean("city", false),
                    accessInfo = editableFieldsJson.optBoolean("accessInfo", false),
                    observationPda = editableFieldsJson.optBoolean(
                        "observationPda",
                        editableFieldsJson.optBoolean("observationPDA", false)
                    ),
                    accesBatiment = editableFieldsJson.optBoolean(
                        "accesBatiment",
                        editableFieldsJson.optBoolean("accessBatiment", false)
                    ),
                    digicode = editableFieldsJson.optBoolean(
                        "digicode",
                        editableFieldsJson.optBoolean("digiCode", false)
                    ),
                    personalNote = editableFieldsJson.optBoolean("personalNote", false)
                )
                // True when at least one client field is editable, and used only when the payload
                // has no tabs object.
                val inferredEditAny = editableFields.code ||
                    editableFields.name ||
                    editableFields.sector ||
                    editableFields.address ||
                    editableFields.postalCode ||
                    editableFields.city ||
                    editableFields.accessInfo ||
                    editableFields.observationPda ||
                    editableFields.accesBatiment ||
                    editableFields.digicode ||
                    editableFields.personalNote
                // Without any tabs object, summary editing follows the editable fields.
                val editSummary = if (tabsJson != null) {
                    // With a tabs object, the first recognised key decides and none gives false.
                    // For example, an empty tabs object with code=true gives false, while no tabs
                    // object with code=true gives true.
                    tabsJson.optAnyBoolean(
                        "editSummary",
                        "summary",
                        "resume",
                        "general",
                        "generale"
                    ) ?: false
                } else {
                    inferredEditAny
                }
                // The other four tab flags have no inference from the editable fields: without a
                // tabs object, or without a matching key, they are false.
                val editTechnical = tabsJson?.optAnyBoolean(
                    "editTechnical",
                    "technical",
                    "technique",
                    "canEditTechnical"
                ) ?: false
                val editMaintenance = tabsJson?.optAnyBoolean(
                    "editMaintenance",
                    "maintenance",
                    "canEditMaintenance"
                ) ?: false
                val editIntervention = tabsJson?.optAnyBoolean(
                    "editIntervention",
                    "intervention",
                    "canEditIntervention"
                ) ?: false
                val createInstallation = tabsJson?.optAnyBoolean(
                    "createInstallation",
                    "create",
                    "creation",
                    "canCreateInstallation"
                ) ?: false
                // Assembled from the parsed values and then normalized for the role. The stock
                // flag comes from "stock" or "inventory" on adminAccess, and otherwise from
                // enabled/access/module/canAccess inside the stock options object. For example,
                // {"stock":{"enabled":true}} skips the object under "stock" and yields true from
                // the options. ideaBox follows the same pattern with its own names. The statistics
                // mode defaults to "NONE".
                UserPermissions.normalizeForRole(
                    role,
                    UserPermissions(
                        aiAccess = root.optBoolean("aiAccess", false),
                        autoApproveGlobalChanges = root.optBoolean("autoApproveGlobalChanges", false),
                        editableFields = editableFields,
                        installationSheetTabs = InstallationSheetTabs(
                            editSummary = editSummary,
                            editTechnical = editTechnical,
                            editMaintenance = editMaintenance,
                            editIntervention = editIntervention,
                            createInstallation = createInstallation
                        ),
                        statisticsAccess = StatisticsAccess(
                            mode = statisticsAccessJson.optString("mode", "NONE"),
                            allowedTechnicians = allowedStatisticsTechnicians,
                            manageTotalsAdjustments = statisticsAccessJson.optBoolean("manageTotalsAdjustments", false)
                        ),
                        adminAccess = AdminAccessPermissions(
                            pendingRequests = adminJson.optBoolean("pendingRequests", false),
                            maintenance = adminJson.optBoolean("maintenance", false),
                            planning = adminJson.optBoolean("planning", false),
                            technicianMenu = adminJson.optBoolean("technicianMenu", false),
                            globalStats = adminJson.optAnyBoolean(
                                "globalStats",
                                "globalStatistics",
                                "globalAnalytics"
                            ) ?: false,
                            stock = adminJson.optAnyBoolean("stock", "inventory")
                                ?: stockOptionsJson.optAnyBoolean("enabled", "access", "module", "canAccess")
                                    .let { it ?: false },
                            sigma4lifts = adminJson.optAnyBoolean("sigma4lifts", "sigma4Lifts", "sigmaLifts") ?: false,
                            oneDrive = adminJson.optAnyBoolean("oneDrive", "onedrive") ?: false,
                            leaveRequest = adminJson.optBoolean("leaveRequest", false),
                            vehicleRequest = adminJson.optAnyBoolean(
                                "vehicleRequest",
                                "vehicleRequests"
                            ) ?: false,
                            ideaBox = adminJson.optAnyBoolean(
                                "ideaBox",
                                "ideas",
                                "suggestions"
                            ) ?: ideaBoxOptionsJson.optAnyBoolean(
                                "enabled",
                                "access",
                                "module",
                                "canAccess"
                            ).let { it ?: false },
                            upcomingUpdates = adminJson.optBoolean("upcomingUpdates", false),
                            stockOptions = StockAccessOptions(
                                editArticles = stockOptionsJson.optAnyBoolean(
                                    "editArticles",
                                    "editArticle",
                                    "canEditArticles"
                                ) ?: false,
                                createArticles = stockOptionsJson.optAnyBoolean(
                                    "createArticles",
                                    "createArticle",
                                    "canCreateArticles"
                                ) ?: false,
                                errors = stockOptionsJson.optAnyBoolean(
                                    "errors",
                                    "manageErrors",
                                    "canManageErrors"
                                ) ?: false,
                                downloadQr = stockOptionsJson.optAnyBoolean(
                                    "downloadQr",
                                    "downloadQR",
                                    "canDownloadQr"
                                ) ?: false
                            ),
                            maintenanceOptions = MaintenanceAccessOptions(
                                manageTechnicians = maintenanceOptionsRootJson.optBoolean("manageTechnicians", false),
                                manageConfig = maintenanceOptionsRootJson.optBoolean("manageConfig", false),
                                syncBinsa = maintenanceOptionsRootJson.optBoolean("syncBinsa", false),
                                runNow = maintenanceOptionsRootJson.optBoolean("runNow", false),
                                viewRuns = maintenanceOptionsRootJson.optBoolean("viewRuns", false),
                                manualOverrides = MaintenanceManualOverrides(
                                    editTechnician = manualOverridesJson.optBoolean("editTechnician", false),
                                    editActive = manualOverridesJson.optBoolean("editActive", false),
                                    editExcel = manualOverridesJson.optBoolean("editExcel", false),
                                    editPdf = manualOverridesJson.optBoolean("editPdf", false),
                                    editEmail = manualOverridesJson.optBoolean("editEmail", false),
                                    editEmailAddress = manualOverridesJson.optBoolean("editEmailAddress", false),
                                    editSort = manualOverridesJson.optBoolean("editSort", false),
                                    addRemoveRows = manualOverridesJson.optBoolean("addRemoveRows", false),
                                    allowedTechnicians = allowedTechnicians
                                )
                            ),
                            technicianMenuOptions = parseTechnicianMenuOptions(technicianMenuOptionsJson),
                            leaveRequestOptions = LeaveRequestAccessOptions(
                                manageConfig = leaveRequestOptionsJson.optBoolean("manageConfig", false),
                                reviewVehicleRequests = leaveRequestOptionsJson.optAnyBoolean(
                                    "reviewVehicleRequests",
                                    "reviewVehicles",
                                    "canReviewVehicleRequests"
                                ) ?: false
                            ),
                            vehicleRequestOptions = VehicleRequestAccessOptions(
                                manageConfig = vehicleRequestOptionsJson.optAnyBoolean(
                                    "manageConfig",
                                    "editConfig",
                                    "canManageConfig"
                                ) ?: false,
                                reviewRequests = vehicleRequestOptionsJson.optAnyBoolean(
                                    "reviewRequests",
                                    "reviewVehicleRequests",
                                    "reviewVehicles",
                                    "canReviewRequests",
                                    "canReviewVehicleRequests"
                                ) ?: false
                            ),
                            ideaBoxOptions = IdeaBoxAccessOptions(
                                reviewIdeas = ideaBoxOptionsJson.optAnyBoolean(
                                    "reviewIdeas",
                                    "review",
                                    "canReview"
                                ) ?: false,
                                manageConfig = ideaBoxOptionsJson.optAnyBoolean(
                                    "manageConfig",
                                    "editConfig",
                                    "canManageConfig"
                                ) ?: false
                            )
                        )
                    )
                )
            }.getOrElse {
                // A parse failure is treated like missing data, so a damaged stored blob still
                // gives the role's baseline permissions instead of an error.
                UserPermissions.normalizeForRole(role, null)
            }
        }

        /**
         * Mirror of parseTechnicianMenuOptions. Maintenance has its own shape with
         * multiMaintenance and without pending or create, and the five other sections share one
         * helper.
         */
        private fun technicianMenuOptionsToJson(options: TechnicianMenuOptions): JSONObject {
            return JSONObject()
                .put("allowedSectors", JSONArray(options.allowedSectors))
                .put(
                    "maintenance",
                    JSONObject()
                        .put("access", options.maintenance.access)
                        .put("todo", options.maintenance.todo)
                        .put("history", options.maintenance.history)
                        .put("multiMaintenance", options.maintenance.multiMaintenance)
                )
                .put("intervention", technicianSectionOptionsToJson(options.intervention))
                .put("reminders", technicianSectionOptionsToJson(options.reminders))
                .put("isolatedReport", technicianSectionOptionsToJson(options.isolatedReport))
                .put("safetyStudy", technicianSectionOptionsToJson(options.safetyStudy))
                .put("workOrder", technicianSectionOptionsToJson(options.workOrder))
        }

        /**
         * Writes the five flags that parseTechnicianSectionOptions reads back under the same
         * names.
         */
        private fun technicianSectionOptionsToJson(options: TechnicianSectionOptions): JSONObject {
            return JSONObject()
                .put("access", options.access)
                .put("todo", options.todo)
                .put("pending", options.pending)
                .put("create", options.create)
                .put("history", options.history)
        }

        /**
         * Missing sections default to full access through the section parsers, except reminders,
         * which gives no access when its key is absent. The assembled options pass through
         * TechnicianMenuOptions.normalize before being returned. Sector names are trimmed and
         * blank ones dropped.
         */
        private fun parseTechnicianMenuOptions(source: JSONObject): TechnicianMenuOptions {
            val allowedSectorsJson = source.optJSONArray("allowedSectors")
            val allowedSectors = if (allowedSectorsJson != null) {
                buildList {
                    for (i in 0 until allowedSectorsJson.length()) {
                        val value = allowedSectorsJson.optString(i).trim()
                        if (value.isNotBlank()) add(value)
                    }
                }
            } else {
                emptyList()
            }
            return TechnicianMenuOptions.normalize(
                TechnicianMenuOptions(
                    allowedSectors = allowedSectors,
                    maintenance = parseTechnicianMaintenanceOptions(source.optJSONObject("maintenance")),
                    intervention = parseTechnicianSectionOptions(source.optJSONObject("intervention")),
                    reminders = if (source.has("reminders")) {
                        // The key exists but may hold something other than an object, such as
                        // "reminders": true; optJSONObject then returns null and the section gets
                        // the all-true defaults.
                        parseTechnicianSectionOptions(source.optJSONObject("reminders"))
                    } else {
                        // An absent key is the only case that yields no reminder access here.
                        TechnicianSectionOptions.noAccess()
                    },
                    isolatedReport = parseTechnicianSectionOptions(source.optJSONObject("isolatedReport")),
                    safetyStudy = parseTechnicianSectionOptions(source.optJSONObject("safetyStudy")),
                    workOrder = parseTechnicianSectionOptions(source.optJSONObject("workOrder"))
                )
            )
        }

        private fun parseTechnicianMaintenanceOptions(source: JSONObject?): TechnicianMaintenanceOptions {
            val raw = source ?: JSONObject()
            return TechnicianMaintenanceOptions(
                access = raw.optBoolean("access", true),
                todo = raw.optBoolean("todo", true),
                history = raw.optBoolean("history", true),
                multiMaintenance = raw.optBoolean("multiMaintenance", false)
            )
        }

        /**
         * Every flag defaults to true, so an empty or missing section object grants the whole
         * section.
         */
        private fun parseTechnicianSectionOptions(source: JSONObject?): TechnicianSectionOptions {
            val raw = source ?: JSONObject()
            return TechnicianSectionOptions(
                access = raw.optBoolean("access", true),
                todo = raw.optBoolean("todo", true),
                pending = raw.optBoolean("pending", true),
                create = raw.optBoolean("create", true),
                history = raw.optBoolean("history", true)
            )
        }

        /**
         * Each flag is written under the first name that communicationAccessFromJson checks for
         * it, so a saved object reads back before the fallbacks and role normalization run.
         */
        private fun communicationAccessToJson(access: CommunicationAccess): String {
            return JSONObject()
                .put("module", access.module)
                .put("directory", access.directory)
                .put("chat", access.chat)
                .put("groups", access.groups)
                .put("documents", access.documents)
                .put("archives", access.archives)
                .put("createDirect", access.createDirect)
                .put("createGroup", access.createGroup)
                .put("manageGroupMembers", access.manageGroupMembers)
                .put("manageGroupWrite", access.manageGroupWrite)
                .put("editOwnMessages", access.editOwnMessages)
                .put("deleteOwnMessages", access.deleteOwnMessages)
                .put("deleteAnyMessage", access.deleteAnyMessage)
                .put("forwardMessages", access.forwardMessages)
                .put("multiSelectMessages", access.multiSelectMessages)
                .put("archiveThreads", access.archiveThreads)
                .put("deleteThreads", access.deleteThreads)
                .toString()
        }

        /**
         * Accepts three shapes: null or blank gives the default object, a boolean-like string
         * gives module-only access, and otherwise a JSON object is parsed, either directly or
         * nested under a wrapper key. A parse error returns the default object. Both non-default
         * paths finish with normalizedForUserRole(isAdmin = false).
         */
        internal fun communicationAccessFromJson(
            role: String,
            raw: String?
        ): CommunicationAccess {
            // The same default that getOrElse returns on a parse error.
            if (raw.isNullOrBlank()) return CommunicationAccess()
            return runCatching {
                val normalized = raw.trim()
                when {
                    // A bare flag grants the module alone; what the sub-permissions end up as is
                    // decided by normalizedForUserRole.
                    normalized.equals("true", ignoreCase = true) || normalized == "1" ->
                        CommunicationAccess(module = true).normalizedForUserRole(isAdmin = false)
                    // "false" or "0" means no communication access, returned without
                    // normalization.
                    normalized.equals("false", ignoreCase = true) || normalized == "0" ->
                        CommunicationAccess()
                    else -> {
                        val root = JSONObject(normalized)
                        // The first of the five wrapper names that holds an object is used;
                        // otherwise the flags are read from the root itself.
                        val nested = root.optJSONObject("communication")
                            ?: root.optJSONObject("communicationAccess")
                            ?: root.optJSONObject("communicationPermissions")
                            ?: root.optJSONObject("discussion")
                            ?: root.optJSONObject("discussionAccess")
                        val source = nested ?: root
                        // The first of these names holding a recognised value decides, and false
                        // is the default when none matches. The module flag then serves as the
                        // default for the five area flags below.
                        val module = source.communicationFlag(
                            "module",
                            "enabled",
                            "canAccess",
                            "access",
                            "canView",
                            "communication",
                            "communicationAccess",
                            "communicationEnabled",
                            "discussion",
                            "discussionEnabled"
                        )
                        // Area flags inherit the module flag when absent: {"module":true} enables
                        // directory, chat, groups, documents and archives, while
                        // {"module":true,"chat":false} disables chat only.
                        val directory = source.communicationFlag(
                            "directory",
                            "repertoire",
                            "canViewDirectory",
                            "users",
                            fallback = module
                        )
                        // Chat also drives the defaults of createDirect, the message actions and
                        // archiveThreads below, so chat=false switches those off unless they are
                        // set explicitly.
                        val chat = source.communicationFlag(
                            "chat",
                            "threads",
                            "conversations",
                            "canChat",
                            "discussion",
                            "discussions",
                            fallback = module
                        )
                        // Groups is the default for createGroup.
                        val groups = source.communicationFlag(
                            "groups",
                            "group",
                            "canViewGroups",
                            fallback = module
                        )
                        // Documents has no dependent flags.
                        val documents = source.communicationFlag(
                            "documents",
                            "mesDocuments",
                            "canViewDocuments",
                            fallback = module
                        )
                        // Archives is the last of the five area flags that feed the module flag
                        // below.
                        val archives = source.communicationFlag(
                            "archives",
                            "canViewArchives",
                            fallback = module
                        )

                        // module is recomputed as an OR, so {"chat":true} gives module=true even
                        // though the module keys were absent. Member and write management,
                        // deleting any message and deleting threads never inherit a default and
                        // are false unless set.
                        CommunicationAccess(
                            module = module || directory || chat || groups || documents || archives,
                            directory = directory,
                            chat = chat,
                            groups = groups,
                            documents = documents,
                            archives = archives,
                            createDirect = source.communicationFlag("createDirect", "canCreateDirect", "direct", fallback = chat),
                            createGroup = source.communicationFlag("createGroup", "canCreateGroup", "groupCreate", fallback = groups),
                            manageGroupMembers = source.communicationFlag("manageGroupMembers", "manageMembers", "canManageMembers", fallback = false),
                            manageGroupWrite = source.communicationFlag("manageGroupWrite", "manageWrite", "canManageWrite", fallback = false),
                            editOwnMessages = source.communicationFlag("editOwnMessages", "canEditOwnMessages", "editOwnMessage", fallback = chat),
                            deleteOwnMessages = source.communicationFlag("deleteOwnMessages", "canDeleteOwnMessages", "deleteOwnMessage", fallback = chat),
                            deleteAnyMessage = source.communicationFlag("deleteAnyMessage", "canDeleteAnyMessages", fallback = false),
                            forwardMessages = source.communicationFlag("forwardMessages", "canForwardMessages", "forwardMessage", fallback = chat),
                            multiSelectMessages = source.communicationFlag("multiSelectMessages", "canMultiSelect", fallback = chat),
                            archiveThreads = source.communicationFlag("archiveThreads", "canArchiveThreads", "archiveThread", fallback = chat),
                            deleteThreads = source.communicationFlag("deleteThreads", "canDeleteThreads", "deleteThread", fallback = false)
                        ).normalizedForUserRole(isAdmin = false)
                    }
                }
            }.getOrElse {
                // Any exception, including invalid JSON, gives no communication access.
                CommunicationAccess()
            }
        }

        /**
         * Adds a default to optAnyBoolean: the fallback is used only when none of the names holds
         * a recognised value.
         */
        private fun JSONObject.communicationFlag(vararg names: String, fallback: Boolean = false): Boolean {
            return optAnyBoolean(*names) ?: fallback
        }

        // First key holding a boolean, a number or a "true"/"false"/numeric string wins.
        private fun JSONObject.optAnyBoolean(vararg names: String): Boolean? {
            // Missing keys and JSON nulls are skipped. So are values of other types, such as
            // objects, arrays or strings like "yes". With names a, b and {"a":"yes","b":2}, "a" is
            // skipped and the result is true; null is returned only when no name matches.
            names.forEach { name ->
                if (!has(name) || isNull(name)) return@forEach
                val value = opt(name)
                // Numbers are truncated with toInt before the zero test, so 0.5 gives false and 2
                // gives true.
                when (value) {
                    is Boolean -> return value
                    is Number -> return value.toInt() != 0
                    is String -> {
                        // Trimmed first, so " TRUE " counts as true.
                        val normalized = value.trim()
                        when {
                            normalized.equals("true", ignoreCase = true) -> return true
                            normalized.equals("false", ignoreCase = true) -> return false
                            // Integer strings compare against zero, so "0" gives false and "2"
                            // gives true; "1.5" is not an Int and falls through to the next name.
                            normalized.toIntOrNull() != null -> return normalized.toInt() != 0
                        }
                    }
                }
            }
            // Null means "not present", which lets callers choose between an alias chain and their
            // own default.
            return null
        }

        /**
         * Written under its own preference key in saveSession and read back by
         * statisticsAccessFromJson.
         */
        private fun statisticsAccessToJson(access: StatisticsAccess): String {
            return JSONObject()
                .put("mode", access.mode)
                .put("allowedTechnicians", JSONArray(access.allowedTechnicians))
                .put("manageTotalsAdjustments", access.manageTotalsAdjustments)
                .toString()
        }

        /**
         * Null or blank input, or any parse error, gives StatisticsAccess(). Unlike
         * permissionsFromJson, nothing is normalized for the role. The mode defaults to "NONE",
         * and the technician list is trimmed with blank entries dropped.
         */
        internal fun statisticsAccessFromJson(
            role: String,
            raw: String?
        ): StatisticsAccess {
            if (raw.isNullOrBlank()) return StatisticsAccess()
            return runCatching {
                // Throws on text that is not a JSON object, which the getOrElse below absorbs.
                val root = JSONObject(raw)
                val allowedTechniciansJson = root.optJSONArray("allowedTechnicians")
                val allowedTechnicians = if (allowedTechniciansJson != null) {
                    buildList {
                        for (i in 0 until allowedTechniciansJson.length()) {
                            val value = allowedTechniciansJson.optString(i).trim()
                            if (value.isNotBlank()) add(value)
                        }
                    }
                } else {
                    emptyList()
                }
                // manageTotalsAdjustments is false unless the key holds true.
                StatisticsAccess(
                    mode = root.optString("mode", "NONE"),
                    allowedTechnicians = allowedTechnicians,
                    manageTotalsAdjustments = root.optBoolean("manageTotalsAdjustments", false)
                )
            }.getOrElse {
                // The same default as the null or blank case.
                StatisticsAccess()
            }
        }

        /**
         * Also passed to SecureTokenStore. Renaming it would leave every saved session, filter and
         * muted thread in the old file, out of reach.
         */
        private const val PREF_NAME = "maintenance_session"
        /**
         * Read and removed only by the migration path in getAuthToken and by saveSession; new
         * tokens are never written under this key.
         */
        private const val KEY_AUTH_TOKEN = "auth_token"
        /**
         * Every key string below is a storage format: changing one makes existing stored values
         * unreadable after an update.
         */
        private const val KEY_USER_ID = "user_id"
        private const val KEY_USER_NAME = "user_name"
        private const val KEY_USER_USERNAME = "user_username"
        private const val KEY_USER_ROLE = "user_role"
        /**
         * Holds the JSON from permissionsToJson, which is parsed on every getCurrentUser call.
         */
        private const val KEY_USER_PERMISSIONS = "user_permissions"
        private const val KEY_USER_COMMUNICATION_ACCESS = "user_communication_access"
        private const val KEY_USER_STATISTICS_ACCESS = "user_statistics_access"
        /**
         * Each planning filter uses a DEFINED flag, an all-selected flag and a key set, and all
         * three are removed together by clearPlanningFilters.
         */
        private const val KEY_PLANNING_RESOURCE_FILTER_DEFINED = "planning_resource_filter_defined"
        private const val KEY_PLANNING_RESOURCE_FILTER_ALL_SELECTED = "planning_resource_filter_all_selected"
        private const val KEY_PLANNING_RESOURCE_FILTER_KEYS = "planning_resource_filter_keys"
        /**
         * The stored strings say "event" while the constant names say "event_type"; the strings
         * are what is on disk.
         */
        private const val KEY_PLANNING_EVENT_TYPE_FILTER_DEFINED = "planning_event_filter_defined"
        private const val KEY_PLANNING_EVENT_TYPE_FILTER_ALL_SELECTED = "planning_event_filter_all_selected"
        private const val KEY_PLANNING_EVENT_TYPE_FILTER_KEYS = "planning_event_filter_keys"
        /**
         * Holds thread ids as decimal strings, as written by setCommunicationThreadMuted.
         */
        private const val KEY_COMMUNICATION_MUTED_THREAD_IDS = "communication_muted_thread_ids"
        /**
         * Log tag for the save, clear and migration messages.
         */
        private const val TAG = "SessionManager"
    }
}

/*
 * Persists app-wide settings, here the auto-refresh flag, in a private SharedPreferences file.
 */
package com.solbevan.mobile.presentation.shared

import android.content.Context
import android.content.SharedPreferences

/**
 * Gestionnaire des préférences globales de l'application (Auto-Refresh).
 */
class AppSettingsManager(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    /**
     * Reads return true until the key is first written. Writes go through apply(), which saves to
     * disk asynchronously, but later reads see the new value at once.
     */
    var isAutoRefreshEnabled: Boolean
        get() = prefs.getBoolean(KEY_AUTO_REFRESH, true)
        set(value) = prefs.edit().putBoolean(KEY_AUTO_REFRESH, value).apply()

    companion object {
        private const val PREF_NAME = "maintenance_app_settings"
        private const val KEY_AUTO_REFRESH = "auto_refresh_enabled"
    }
}

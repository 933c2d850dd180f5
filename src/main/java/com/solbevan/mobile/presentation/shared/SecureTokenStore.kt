package com.solbevan.mobile.presentation.shared

import android.content.Context

/**
 * Keeps the session token apart from the other session preferences, in its own private
 * preference file named after prefName. get() gives "" when no token is stored.
 */
class SecureTokenStore(context: Context, prefName: String) {

    private val prefs = context.getSharedPreferences("${prefName}_token", Context.MODE_PRIVATE)

    fun save(token: String) {
        prefs.edit().putString(KEY_TOKEN, token).apply()
    }

    fun get(): String = prefs.getString(KEY_TOKEN, "").orEmpty()

    fun clear() {
        prefs.edit().clear().apply()
    }

    private companion object {
        private const val KEY_TOKEN = "auth_token"
    }
}

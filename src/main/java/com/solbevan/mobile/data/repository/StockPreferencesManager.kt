/*
 * Keeps the stock screen's UI state (scope, tab, sort order and movement filters) in a private
 * SharedPreferences file and rebuilds it with defaults. getPreferences and savePreferences
 * round-trip over the same keys. The search query and movement offset are never stored: a read
 * always yields an empty query and offset 0, and a save deletes the search, report and query keys.
 * A stored enum name that no longer parses falls back to its default instead of throwing.
 */
package com.solbevan.mobile.data.repository

import android.content.Context
import android.content.SharedPreferences

import com.solbevan.mobile.domain.model.StockItemSortOption
import com.solbevan.mobile.domain.model.StockMovementFilters
import com.solbevan.mobile.domain.model.StockSortDirection
import com.solbevan.mobile.domain.model.StockTab

class StockPreferencesManager(
    context: Context
) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    /**
     * Each absent value takes a default: scope "__global__", tab OVERVIEW, sort ARTICLE_NUMBER
     * ascending, limit 50, and empty strings for the movement text filters, which are trimmed on
     * read. For example, a stored tab name that StockTab no longer contains makes valueOf throw,
     * runCatching turns that into null, and OVERVIEW is used.
     */
    fun getPreferences(): StockUiPreferences {
        return StockUiPreferences(
            selectedScopeKey = prefs.getString(KEY_SCOPE, "__global__") ?: "__global__",
            selectedTab = prefs.getString(KEY_TAB, null)
                ?.let { runCatching { StockTab.valueOf(it) }.getOrNull() }
                ?: StockTab.OVERVIEW,
            searchQuery = "",
            sortOption = prefs.getString(KEY_SORT_OPTION, null)
                ?.let { runCatching { StockItemSortOption.valueOf(it) }.getOrNull() }
                ?: StockItemSortOption.ARTICLE_NUMBER,
            sortDirection = prefs.getString(KEY_SORT_DIRECTION, null)
                ?.let { runCatching { StockSortDirection.valueOf(it) }.getOrNull() }
                ?: StockSortDirection.ASC,
            movementFilters = StockMovementFilters(
                limit = prefs.getInt(KEY_MOVEMENT_LIMIT, 50),
                offset = 0,
                date = prefs.getString(KEY_MOVEMENT_DATE, "")?.trim().orEmpty(),
                type = prefs.getString(KEY_MOVEMENT_TYPE, "")?.trim().orEmpty(),
                store = prefs.getString(KEY_MOVEMENT_STORE, "")?.trim().orEmpty(),
                technician = prefs.getString(KEY_MOVEMENT_TECHNICIAN, "")?.trim().orEmpty(),
                ""
            )
        )
    }

    /**
     * The text filters are written as given and trimmed only when read back. apply() updates the
     * in-memory values at once and writes to disk in the background, so a getPreferences call made
     * right after this already sees the new state.
     */
    fun savePreferences(preferences: StockUiPreferences) {
        prefs.edit()
            .putString(KEY_SCOPE, preferences.selectedScopeKey)
            .putString(KEY_TAB, preferences.selectedTab.name)
            .remove(KEY_SEARCH)
            .putString(KEY_SORT_OPTION, preferences.sortOption.name)
            .putString(KEY_SORT_DIRECTION, preferences.sortDirection.name)
            .putInt(KEY_MOVEMENT_LIMIT, preferences.movementFilters.limit)
            .putString(KEY_MOVEMENT_DATE, preferences.movementFilters.date)
            .putString(KEY_MOVEMENT_TYPE, preferences.movementFilters.type)
            .putString(KEY_MOVEMENT_STORE, preferences.movementFilters.store)
            .putString(KEY_MOVEMENT_TECHNICIAN, preferences.movementFilters.technician)
            .remove(KEY_MOVEMENT_REPORT)
            .remove(KEY_MOVEMENT_QUERY)
            .apply()
    }

    /**
     * These strings are the stored identity of each setting. Renaming one leaves existing values
     * unread, so they fall back to their defaults.
     */
    companion object {
        private const val PREF_NAME = "stock_ui_preferences"
        private const val KEY_SCOPE = "scope"
        private const val KEY_TAB = "tab"
        private const val KEY_SEARCH = "search"
        private const val KEY_SORT_OPTION = "sort_option"
        private const val KEY_SORT_DIRECTION = "sort_direction"
        private const val KEY_MOVEMENT_LIMIT = "movement_limit"
        private const val KEY_MOVEMENT_DATE = "movement_date"
        private const val KEY_MOVEMENT_TYPE = "movement_type"
        private const val KEY_MOVEMENT_STORE = "movement_store"
        private const val KEY_MOVEMENT_TECHNICIAN = "movement_technician"
        private const val KEY_MOVEMENT_REPORT = "movement_report"
        private const val KEY_MOVEMENT_QUERY = "movement_query"
    }
}

/*
 * Holds one immutable snapshot of the audit view: loading, refresh, access and error flags, the
 * chosen day range and row limit, and lists of KPIs, daily figures, top actions, top users and
 * recent events.
 */
package com.solbevan.mobile.presentation.audit

import com.solbevan.mobile.domain.model.AuditDailyItem
import com.solbevan.mobile.domain.model.AuditEventItem
import com.solbevan.mobile.domain.model.AuditKpiItem
import com.solbevan.mobile.domain.model.AuditTopActionItem
import com.solbevan.mobile.domain.model.AuditTopUserItem

data class AuditUiState(
    val isLoading: Boolean = true,
    val isRefreshing: Boolean = false,
    val accessDenied: Boolean = false,
    val errorMessage: String? = null,
    val selectedDays: Int = 30,
    val selectedLimit: Int = 50,
    val kpis: List<AuditKpiItem> = emptyList(),
    val daily: List<AuditDailyItem> = emptyList(),
    val topActions: List<AuditTopActionItem> = emptyList(),
    val topUsers: List<AuditTopUserItem> = emptyList(),
    val recentEvents: List<AuditEventItem> = emptyList(),
    val emptyMessage: String? = null
)

/*
 * Bundles all audit dashboard data into one value; every field has a default, so AuditDashboard()
 * builds an empty dashboard.
 */
package com.solbevan.mobile.domain.model

data class AuditDashboard(
    val days: Int = 30,
    val limit: Int = 50,
    val kpis: List<AuditKpiItem> = emptyList(),
    val daily: List<AuditDailyItem> = emptyList(),
    val topActions: List<AuditTopActionItem> = emptyList(),
    val topUsers: List<AuditTopUserItem> = emptyList(),
    val recentEvents: List<AuditEventItem> = emptyList(),
)

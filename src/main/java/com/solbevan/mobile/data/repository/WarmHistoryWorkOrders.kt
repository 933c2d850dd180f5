/*
 * Fetches history work orders, passing 500, and discards the returned data.
 */
package com.solbevan.mobile.data.repository

internal suspend fun warmHistoryWorkOrders(repository: TechnicianWorkOrderRepository) {
    repository.getWorkOrders("history", 500)
}

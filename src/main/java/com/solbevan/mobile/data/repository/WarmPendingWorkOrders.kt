/*
 * Fetches pending work orders, passing 500, and discards the returned data.
 */
package com.solbevan.mobile.data.repository

internal suspend fun warmPendingWorkOrders(repository: TechnicianWorkOrderRepository) {
    repository.getWorkOrders("pending", 500)
}

/*
 * Fetches history interventions, passing 500, and discards the returned data.
 */
package com.solbevan.mobile.data.repository

internal suspend fun warmHistoryInterventions(repository: TechnicianInterventionRepository) {
    repository.getInterventions("history", 500)
}

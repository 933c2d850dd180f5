/*
 * Fetches pending interventions, passing 500, and discards the returned data.
 */
package com.solbevan.mobile.data.repository

internal suspend fun warmPendingInterventions(repository: TechnicianInterventionRepository) {
    repository.getInterventions("pending", 500)
}

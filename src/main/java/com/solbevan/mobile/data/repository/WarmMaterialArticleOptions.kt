/*
 * Loads global material article options, ignoring whatever the call returns.
 */
package com.solbevan.mobile.data.repository

internal suspend fun warmMaterialArticleOptions(repository: TechnicianMaintenanceRepository) {
    repository.loadGlobalMaterialArticleOptions()
}

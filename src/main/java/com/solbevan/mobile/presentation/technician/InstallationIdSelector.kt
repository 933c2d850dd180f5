/*
 * Singleton key selector that returns an installation's id, so each row is keyed by that id.
 */
package com.solbevan.mobile.presentation.technician

import com.solbevan.mobile.domain.model.MaintenanceInstallation

private object InstallationIdSelector : (MaintenanceInstallation) -> Any {
    override fun invoke(installation: MaintenanceInstallation): Any {
        return installation.id
    }
}

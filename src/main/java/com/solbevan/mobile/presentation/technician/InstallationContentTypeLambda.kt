/*
 * Adapts a content-type function that takes an installation into an index-based one by looking up
 * the installation at that index.
 */
package com.solbevan.mobile.presentation.technician

import com.solbevan.mobile.domain.model.MaintenanceInstallation

private class InstallationContentTypeLambda(
    private val contentType: (MaintenanceInstallation) -> Any?,
    private val items: List<MaintenanceInstallation>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // An index outside items throws.
        return contentType(items[index])
    }
}

/*
 * Turns a key function that takes an installation into an index-based one by looking up
 * items[index]. An out-of-range index throws.
 */
package com.solbevan.mobile.presentation.technician

import com.solbevan.mobile.domain.model.MaintenanceInstallation

private class InstallationKeyLambda(
    private val key: (MaintenanceInstallation) -> Any?,
    private val items: List<MaintenanceInstallation>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}

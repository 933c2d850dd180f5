/*
 * No-argument click handler bound to one installation, so a row can pass a plain callback that
 * forwards that installation to onCreate.
 */
package com.solbevan.mobile.presentation.technician

import com.solbevan.mobile.domain.model.InstallationListItem

/** Triggers the create callback for the installation. */
internal class InstallationCreateAction(
    private val onCreate: (InstallationListItem) -> Unit,
    private val installation: InstallationListItem,
) : () -> Unit {
    override fun invoke() {
        onCreate(installation)
    }
}

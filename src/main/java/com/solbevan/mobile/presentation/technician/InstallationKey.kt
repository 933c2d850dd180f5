package com.solbevan.mobile.presentation.technician

import com.solbevan.mobile.domain.model.InstallationListItem

/** Stable lazy list key for an installation. */
internal class InstallationKey : (InstallationListItem) -> Any {
    /**
     * The prefix keeps these keys apart from other rows' keys. For example, id 42 gives
     * create-installation-42.
     */
    override fun invoke(it: InstallationListItem): Any =
        "create-installation-${it.id}"
}

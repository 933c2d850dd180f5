/*
 * Holds one user's flags for the communication module, its five sections and the message and
 * thread actions, all false by default. normalizedForUserRole reconciles the module flag with the
 * section flags, and fullAccess builds a value with every flag set.
 */
package com.solbevan.mobile.domain.model

data class CommunicationAccess(
    val module: Boolean = false,
    val directory: Boolean = false,
    val chat: Boolean = false,
    val groups: Boolean = false,
    val documents: Boolean = false,
    val archives: Boolean = false,
    val createDirect: Boolean = false,
    val createGroup: Boolean = false,
    val manageGroupMembers: Boolean = false,
    val manageGroupWrite: Boolean = false,
    val editOwnMessages: Boolean = false,
    val deleteOwnMessages: Boolean = false,
    val deleteAnyMessage: Boolean = false,
    val forwardMessages: Boolean = false,
    val multiSelectMessages: Boolean = false,
    val archiveThreads: Boolean = false,
    val deleteThreads: Boolean = false,
) {
    /**
     * True when at least one of the five section flags is set; action flags such as createGroup
     * are not counted.
     */
    fun hasAnySectionAccess(): Boolean =
        directory || chat || groups || documents || archives

    fun normalizedForUserRole(isAdmin: Boolean): CommunicationAccess {
        // With neither the module nor any section on, every flag resets to false, action flags
        // included; for example, createGroup alone still yields an all-false value.
        if (!module && !hasAnySectionAccess()) return CommunicationAccess()

        // Module enabled without any section: open all sections
        val withSections = if (!hasAnySectionAccess()) {
            copy(
                directory = true,
                chat = true,
                groups = true,
                documents = true,
                archives = true,
            )
        } else {
            this
        }

        // Any section on forces module on; for example, chat alone returns module and chat true,
        // with the action flags kept as given.
        return withSections.copy(module = true)
    }

    companion object {
        fun fullAccess(): CommunicationAccess = CommunicationAccess(
            module = true,
            directory = true,
            chat = true,
            groups = true,
            documents = true,
            archives = true,
            createDirect = true,
            createGroup = true,
            manageGroupMembers = true,
            manageGroupWrite = true,
            editOwnMessages = true,
            deleteOwnMessages = true,
            deleteAnyMessage = true,
            forwardMessages = true,
            multiSelectMessages = true,
            archiveThreads = true,
            deleteThreads = true,
        )
    }
}

/*
 * Carries a technician section's access flag plus four sub-section visibility flags, all
 * defaulting to false.
 */
package com.solbevan.mobile.domain.model

data class TechnicianSectionOptions(
    val access: Boolean = false,
    val todo: Boolean = false,
    val pending: Boolean = false,
    val create: Boolean = false,
    val history: Boolean = false
) {
    fun hasAnyVisibleSubSection(): Boolean {
        // The access flag is not read here, so access true with every sub-flag false still returns
        // false.
        return todo || pending || create || history
    }

    companion object {
        fun noAccess(): TechnicianSectionOptions {
            return TechnicianSectionOptions()
        }
    }
}

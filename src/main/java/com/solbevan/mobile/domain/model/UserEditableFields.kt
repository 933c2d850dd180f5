/*
 * Holds one flag for each field a user may edit. Every flag defaults to false, so a bare instance
 * grants no edit rights, and fullAccess builds the opposite case.
 */
package com.solbevan.mobile.domain.model

data class UserEditableFields(
    val code: Boolean = false,
    val name: Boolean = false,
    val sector: Boolean = false,
    val address: Boolean = false,
    val postalCode: Boolean = false,
    val city: Boolean = false,
    val accessInfo: Boolean = false,
    val observationPda: Boolean = false,
    val accesBatiment: Boolean = false,
    val digicode: Boolean = false,
    val personalNote: Boolean = false,
) {
    companion object {
        /**
         * Sets all eleven flags to true. A new field added to the class must also be listed here,
         * or it keeps its false default even under full access.
         */
        fun fullAccess() = UserEditableFields(
            code = true,
            name = true,
            sector = true,
            address = true,
            postalCode = true,
            city = true,
            accessInfo = true,
            observationPda = true,
            accesBatiment = true,
            digicode = true,
            personalNote = true
        )
    }
}

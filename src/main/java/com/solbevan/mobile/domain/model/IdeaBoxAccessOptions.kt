/*
 * Two idea-box permission flags, both false unless set.
 */
package com.solbevan.mobile.domain.model

data class IdeaBoxAccessOptions(
    val reviewIdeas: Boolean = false,
    val manageConfig: Boolean = false
) {
    companion object {
        /**
         * Turns on both review and configuration management.
         */
        fun fullAccess(): IdeaBoxAccessOptions = IdeaBoxAccessOptions(
            reviewIdeas = true,
            manageConfig = true
        )

        /**
         * Equals the default constructor, so both flags stay false.
         */
        fun noAccess(): IdeaBoxAccessOptions = IdeaBoxAccessOptions()
    }
}

package com.solbevan.mobile.presentation.technical

import com.solbevan.mobile.data.repository.TechnicalDataRepository
import com.solbevan.mobile.domain.model.AppUser
import com.solbevan.mobile.domain.model.TechnicalDataChoiceResult
import com.solbevan.mobile.domain.model.TechnicalDataMutationResult

/**
 * Both are suspend callbacks, so they must be invoked from a coroutine.
 */
class TechnicalDataWriteActions(
    val updateVariable: suspend (Long, String, String, String) -> TechnicalDataMutationResult,
    val addChoice: suspend (Long, String, String) -> TechnicalDataChoiceResult
) {
    companion object {
        /**
         * The repository's write actions, or null when there is no user, no tab permissions, or no
         * technical edit right: a screen given null shows the technical data read-only.
         */
        fun forUser(user: AppUser?, repository: TechnicalDataRepository): TechnicalDataWriteActions? =
            if (user?.permissions?.installationSheetTabs?.canEditTechnical() == true) {
                TechnicalDataWriteActions(
                    updateVariable = repository::updateTechnicalDataVariable,
                    addChoice = repository::addTechnicalDataChoice,
                )
            } else {
                null
            }
    }
}

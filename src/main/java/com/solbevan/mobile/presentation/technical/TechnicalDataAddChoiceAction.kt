/*
 * Wraps the write actions' addChoice call as a two-string suspend function bound to one
 * installation id.
 */
package com.solbevan.mobile.presentation.technical

import com.solbevan.mobile.domain.model.TechnicalDataChoiceResult

internal class TechnicalDataAddChoiceAction(
    private val actions: TechnicalDataWriteActions,
    private val installationId: Long
) : suspend (String, String) -> TechnicalDataChoiceResult {
    /**
     * Forwards the variable name and choice unchanged, after the stored installation id.
     */
    override suspend operator fun invoke(variableName: String, choice: String): TechnicalDataChoiceResult =
        actions.addChoice(
            installationId,
            variableName,
            choice
        )
}

/*
 * Binds the write actions' updateVariable call to one installation id as a three-string suspend
 * function returning the mutation result.
 */
package com.solbevan.mobile.presentation.technical

import com.solbevan.mobile.domain.model.TechnicalDataMutationResult

internal class TechnicalDataUpdateAction(
    private val actions: TechnicalDataWriteActions,
    private val installationId: Long
) : suspend (String, String, String) -> TechnicalDataMutationResult {
    /**
     * Command, variable and value are forwarded in order, after the installation id.
     */
    override suspend operator fun invoke(
        command: String,
        variable: String,
        value: String
    ): TechnicalDataMutationResult = actions.updateVariable(
        installationId,
        command,
        variable,
        value
    )
}

package com.solbevan.mobile.presentation.technical

import com.solbevan.mobile.domain.model.TechnicalDataChoiceResult
import com.solbevan.mobile.domain.model.TechnicalDataMutationResult

/**
 * Both are suspend callbacks, so they must be invoked from a coroutine.
 */
class TechnicalDataWriteActions(
    val updateVariable: suspend (Long, String, String, String) -> TechnicalDataMutationResult,
    val addChoice: suspend (Long, String, String) -> TechnicalDataChoiceResult
)

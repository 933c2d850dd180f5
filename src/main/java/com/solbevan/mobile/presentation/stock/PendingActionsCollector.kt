package com.solbevan.mobile.presentation.stock

import com.solbevan.mobile.domain.model.PendingStockAction
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/**
 * Collects a flow of pending stock actions. Each emitted list replaces the pending actions in the
 * UI state as a whole, with no merging.
 */
internal class PendingActionsCollector(
    private val model: StockViewModel,
) : FlowCollector<List<PendingStockAction>> {
    override suspend fun emit(value: List<PendingStockAction>) {
        model._uiState.update { it.copy(pendingActions = value) }
    }
}

/*
 * Wraps a flow of entity lists so that collecting it maps every emission to pending actions
 * through PendingActionsMapCollector.
 */
package com.solbevan.mobile.data.repository

import com.solbevan.mobile.data.local.stock.PendingStockActionEntity
import com.solbevan.mobile.domain.model.PendingStockAction

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PendingActionsMapFlow(
    private val upstream: Flow<List<PendingStockActionEntity>>,
    private val repository: StockRepository
) : Flow<List<PendingStockAction>> {

    override suspend fun collect(collector: FlowCollector<List<PendingStockAction>>) {
        // Nothing runs until collect is called, and each collection starts its own upstream
        // collection with a new collector.
        upstream.collect(PendingActionsMapCollector(collector, repository))
    }

}

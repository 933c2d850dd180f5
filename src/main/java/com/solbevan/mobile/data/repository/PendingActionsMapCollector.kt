/*
 * Turns each emitted list of stored pending-action entities into domain PendingStockAction values
 * and forwards the mapped list to the downstream collector. PendingActionsMapFlow passes it every
 * upstream emission. The repository is used only to build each payload summary.
 */
package com.solbevan.mobile.data.repository

import com.solbevan.mobile.data.local.stock.PendingStockActionEntity
import com.solbevan.mobile.domain.model.PendingStockAction
import com.solbevan.mobile.domain.model.PendingStockActionStatus
import com.solbevan.mobile.domain.model.PendingStockActionType

import kotlinx.coroutines.flow.FlowCollector

class PendingActionsMapCollector(
    private val collector: FlowCollector<List<PendingStockAction>>,
    private val repository: StockRepository
) : FlowCollector<List<PendingStockActionEntity>> {

    override suspend fun emit(value: List<PendingStockActionEntity>) {
        // Each upstream list produces exactly one downstream emission, even when it is empty. An
        // action type or status string that matches no enum constant does not throw: it falls back
        // to MOVEMENT_CREATE or PENDING.
        collector.emit(
            value.map { entity ->
                PendingStockAction(
                    id = entity.id,
                    actionType = runCatching { PendingStockActionType.valueOf(entity.actionType) }
                        .getOrDefault(PendingStockActionType.MOVEMENT_CREATE),
                    status = runCatching { PendingStockActionStatus.valueOf(entity.status) }
                        .getOrDefault(PendingStockActionStatus.PENDING),
                    createdAt = entity.createdAt,
                    updatedAt = entity.updatedAt,
                    errorMessage = entity.errorMessage,
                    payloadSummary = repository.summarizePendingPayload(entity)
                )
            }
        )
    }

}

/*
 * Builds the per-index lazy-list item that renders a done maintenance as a card.
 */
package com.solbevan.mobile.presentation.technician

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.solbevan.mobile.domain.model.MaintenanceDoneItem
import com.solbevan.mobile.domain.model.TechnicalData

/**
 * Entries must be MaintenanceDoneItem or the cast throws; the open action is remembered per onOpen
 * and item, so recompositions reuse the same callback.
 */
internal fun doneMaintenanceItemContent(
    items: List<Any?>,
    onOpen: (MaintenanceDoneItem) -> Unit,
    onLoadTechnicalData: suspend (Long) -> TechnicalData?
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val item = items[index] as MaintenanceDoneItem
    DoneMaintenanceCard(
        item = item,
        onOpen = remember(onOpen, item) { DoneMaintenanceOpenAction(onOpen, item) },
        onLoadTechnicalData = onLoadTechnicalData
    )
}

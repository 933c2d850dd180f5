/*
 * Renders one row of a lazy list of installations as a preview card whose action creates a work
 * order for that installation. The index supplied by the list selects the item, so it must lie
 * within items, and a click reaches onCreate through an InstallationCreateAction built with that
 * item.
 */
package com.solbevan.mobile.presentation.technician

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.solbevan.mobile.domain.model.InstallationListItem
import com.solbevan.mobile.domain.model.TechnicalData
import com.solbevan.mobile.presentation.shared.toInstallationLocationTarget

internal class CreateWorkOrderItemContent(
    private val items: List<InstallationListItem>,
    private val uiState: TechnicianWorkOrderUiState,
    private val isCreating: Boolean,
    private val onLoadTechnicalData: suspend (Long) -> TechnicalData?,
    private val onCreate: (InstallationListItem) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Every card is disabled while isCreating is true, but only the card whose id equals
        // createSubmittingInstallationId shows "Creation..."; the others keep "Creer OT".
        TechnicianInstallationPreviewCard(
            title = item.previewTitle(),
            subtitle = "Secteur: ${item.previewSectorLine()}",
            address = item.previewAddress(),
            actionLabel = if (uiState.createSubmittingInstallationId == item.id) "Creation..." else "Creer OT",
            isActionEnabled = !isCreating,
            onActionClick = InstallationCreateAction(onCreate, item),
            locationTarget = item.toInstallationLocationTarget(),
            installationId = item.id,
            onLoadTechnicalData = onLoadTechnicalData,
        )
    }
}

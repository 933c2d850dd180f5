package com.solbevan.mobile.presentation.technician

import com.solbevan.mobile.domain.model.MaintenanceDoneItem

// Lazy list key: event id, else report id, else installation, date and report number combined.
internal object DoneMaintenanceKey : (MaintenanceDoneItem) -> Any {
    /**
     * Lazy list keys must be unique, so two items sharing the combined fallback would clash.
     */
    override fun invoke(item: MaintenanceDoneItem): Any =
        item.eventId.ifBlank { item.reportId.ifBlank { "${item.installationId}:${item.eventDate}:${item.reportNumber}" } }
}

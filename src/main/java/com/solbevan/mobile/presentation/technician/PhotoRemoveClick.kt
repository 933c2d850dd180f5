/*
 * Adapts a remove-photo callback into a no-argument click handler that passes the captured photo's
 * id.
 */
package com.solbevan.mobile.presentation.technician

import com.solbevan.mobile.domain.model.MaintenancePhotoItem

internal class PhotoRemoveClick(
    private val onRemovePhoto: (String) -> Unit,
    private val photo: MaintenancePhotoItem,
) : () -> Unit {
    override fun invoke() = onRemovePhoto(photo.id)
}

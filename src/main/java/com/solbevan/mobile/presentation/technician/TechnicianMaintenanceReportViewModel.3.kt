package com.solbevan.mobile.presentation.technician

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.solbevan.mobile.domain.model.MaintenanceMaterialLine
import com.solbevan.mobile.domain.model.MaintenanceReminderItem
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class TechnicianMaintenanceReportViewModel(
    private val photoProcessor: TechnicianMaintenancePhotoProcessor,
    private val _uiState: MutableStateFlow<TechnicianMaintenanceReportUiState>,
    private val _events: Channel<TechnicianMaintenanceReportUiEvent>
) : ViewModel() {

    fun handleMaterialScannerResult(articleNumber: String) {
        val snapshot = _uiState.value
        val targetLineId = snapshot.pendingMaterialScanLineId
        // The pending id is cleared before the blank check, so an empty or unusable scan still
        // ends the pending state. The snapshot above keeps the id for this call.
        _uiState.update {
            it.copy(pendingMaterialScanLineId = null)
        }
        if (articleNumber.isBlank() || targetLineId.isNullOrBlank()) return
        // The scan was started from the new-material form, not from an existing line
        if (targetLineId == "__new_material__") {
            val placeholderLine = TechnicianMaintenanceReportLogic.applyMaterialArticleQuery(
                line = MaintenanceMaterialLine(articleId = snapshot.materialArticle, label = snapshot.materialLabel),
                query = articleNumber,
                options = snapshot.materialArticleOptions
            )
            _uiState.update {
                it.copy(
                    materialArticle = placeholderLine.articleId,
                    materialLabel = placeholderLine.label.ifBlank { snapshot.materialLabel },
                    materialQuantity = snapshot.materialQuantity.ifBlank { "1" }
                )
            }
            return
        }

        replaceMaterials(
            snapshot.fields.materials.map { line ->
                if (line.id == targetLineId) {
                    TechnicianMaintenanceReportLogic.applyMaterialArticleQuery(
                        line = line,
                        query = articleNumber,
                        options = snapshot.materialArticleOptions
                    )
                } else {
                    line
                }
            }
        )
    }

    fun replaceReminders(items: List<MaintenanceReminderItem>) {
        updateFields { fields ->
            fields.copy(reminders = items.mapIndexed { index, item ->
                if (item.id.isBlank()) item.copy(id = "manual_${index}_${System.currentTimeMillis()}") else item
            })
        }
    }

    fun addReminder() {
        // No reminder can be added until a draft payload is loaded.
        val draftPayload = _uiState.value.draftPayload ?: return
        updateFields { fields ->
            fields.copy(reminders = fields.reminders + TechnicianMaintenanceReportLogic.buildManualReminderTemplate(draftPayload))
        }
    }

    fun removePhoto(photoId: String) {
        // Removes every photo with this id; an unknown id leaves the list unchanged.
        updateFields { fields -> fields.copy(photos = fields.photos.filterNot { it.id == photoId }) }
    }

    fun toggleAllChecklist(checked: Boolean) {
        updateFields { fields ->
            fields.copy(
                reminders = fields.reminders.map { reminder ->
                    reminder.copy(checklistChecked = checked)
                }
            )
        }
    }

    fun processPhotoUris(uris: List<Uri>) {
        if (uris.isEmpty()) return
        // Capped at 4 photos per report. Example: with 3 attached and 3 picked there is 1 slot, so
        // only the first URI is processed and the limit toast is sent afterwards.
        val remainingSlots = 4 - _uiState.value.fields.photos.size
        if (remainingSlots <= 0) {
            viewModelScope.launch {
                _events.send(TechnicianMaintenanceReportUiEvent.ToastMessage("Maximum 4 photos par rapport."))
            }
            return
        }
        val freshAttachments = uris.take(remainingSlots)
        if (freshAttachments.isEmpty()) return

        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    isProcessingPhotos = true,
                    photoProcessingMessage = "Traitement des photos..."
                )
            }
            try {
                // Photos are processed one at a time. If any of them throws, none of this batch is
                // added, because the fields update below is skipped.
                val newPhotos = freshAttachments.mapIndexed { index, uri ->
                    _uiState.update {
                        it.copy(photoProcessingMessage = "Traitement photo ${index + 1}/${freshAttachments.size}...")
                    }
                    photoProcessor.process(uri)
                }
                updateFields { fields -> fields.copy(photos = fields.photos + newPhotos) }
                if (uris.size > remainingSlots) {
                    _events.send(TechnicianMaintenanceReportUiEvent.ToastMessage("Maximum 4 photos par rapport."))
                }
            } catch (throwable: Exception) {
                _events.send(
                    TechnicianMaintenanceReportUiEvent.ToastMessage(
                        throwable.message.orEmpty().ifBlank { "Traitement photo impossible." }
                    )
                )
            } finally {
                // Runs on success and failure, so the busy flag and message never stay set.
                _uiState.update { it.copy(isProcessingPhotos = false, photoProcessingMessage = "") }
            }
        }
    }

    fun dismissErrorMessage() {
        _uiState.update { it.copy(errorMessage = null) }
    }

    fun acknowledgeOpeningAlerts() {
        _uiState.update { it.copy(openingAlertsAcknowledged = true) }
    }
}

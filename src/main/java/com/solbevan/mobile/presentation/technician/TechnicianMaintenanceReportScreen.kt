/*
 * Draws the maintenance report as a fixed column: the header, status lines and messages, the
 * opening alerts, the batch selector and progress, then a tab row over a lazy list and a submit
 * button pinned at the bottom. The list shows only the selected tab, whose index is taken from the
 * enum ordinal. Edits go back either as transforms on MaintenanceDraftFields or as whole
 * replacement lists for the checklist and reminders. The editable flag, computed once from
 * readOnly and isSubmitting, enables or disables every input.
 */
package com.solbevan.mobile.presentation.technician

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.solbevan.mobile.domain.model.MaintenanceChecklistItem
import com.solbevan.mobile.domain.model.MaintenanceDraftFields
import com.solbevan.mobile.domain.model.TechnicalData
import com.solbevan.mobile.domain.model.MaintenanceReportTab

/**
 * The maintenance report: a header, the opening alerts to acknowledge, the batch selector and
 * progress, one tab per part of the report, and the submit button. Stateless: every change goes
 * back through the callbacks to the view model.
 */
@Composable
fun TechnicianMaintenanceReportScreen(
    uiState: TechnicianMaintenanceReportUiState,
    onBack: () -> Unit,
    onSelectTab: (MaintenanceReportTab) -> Unit,
    onSelectBatchInstallation: (Long) -> Unit,
    onLoadTechnicalData: suspend (Long) -> TechnicalData?,
    onUpdateFields: ((MaintenanceDraftFields) -> MaintenanceDraftFields) -> Unit,
    onReplaceChecklist: (List<MaintenanceChecklistItem>) -> Unit,
    onToggleAllChecklist: (Boolean) -> Unit,
    onMaterialArticleChange: (String) -> Unit,
    onMaterialLabelChange: (String) -> Unit,
    onMaterialQuantityChange: (String) -> Unit,
    onAddMaterial: () -> Unit,
    onScanMaterial: () -> Unit,
    onPickPhotos: () -> Unit,
    onTakePhoto: () -> Unit,
    onRemovePhoto: (String) -> Unit,
    onAddReminder: () -> Unit,
    onReplaceReminders: (List<com.solbevan.mobile.domain.model.MaintenanceReminderItem>) -> Unit,
    onAcknowledgeAlerts: () -> Unit,
    onDismissError: () -> Unit,
    onSubmit: () -> Unit,
) {
    val fields = uiState.fields
    // editable is false both in read-only mode and during a submit, so no field, button or
    // checkbox can change the draft while it is being sent.
    val editable = !uiState.readOnly && !uiState.isSubmitting
    // The outer Column does not scroll; only the tab list does, because it takes the remaining
    // height.
    Column(modifier = Modifier.fillMaxSize().padding(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { Text("Retour") }
            // The title joins the non-blank installation code and name with " - ", and falls back
            // to "Rapport maintenance" when there is no payload or both are blank. For example,
            // code "A12" and name "Pompe" give "A12 - Pompe".
            Text(
                text = uiState.draftPayload?.let { listOf(it.installationCode, it.installationName).filter(String::isNotBlank).joinToString(" - ") }
                    .orEmpty().ifBlank { "Rapport maintenance" },
                style = MaterialTheme.typography.titleMedium,
            )
        }
        if (uiState.readOnly) Text("Lecture seule")
        if (uiState.isLoading) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        uiState.errorMessage?.let { message ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(message, color = MaterialTheme.colorScheme.error, modifier = Modifier.weight(1f))
                TextButton(onClick = onDismissError) { Text("OK") }
            }
        }
        // Warnings are plain lines with no dismiss action.
        uiState.warnings.forEach { Text(it) }
        // The alerts card stays for as long as shouldShowOpeningAlerts is true; its only action is
        // onAcknowledgeAlerts.
        if (uiState.shouldShowOpeningAlerts) {
            Card(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                Column(modifier = Modifier.padding(8.dp)) {
                    Text("Alertes a l'ouverture", style = MaterialTheme.typography.titleSmall)
                    uiState.openingAlerts.forEach { alert ->
                        Text("${alert.displayLabel} (${alert.count})")
                        alert.details.forEach { Text("- $it") }
                    }
                    Button(onClick = onAcknowledgeAlerts) { Text("J'ai pris connaissance") }
                }
            }
        }
        if (uiState.isBatchMode) {
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // One button per batch installation, in batchInstallationIds order. The active one
                // is filled and the others are outlined.
                uiState.batchInstallationIds.forEach { id ->
                    val draft = uiState.batchDrafts[id]
                    // With no draft for the id, the label falls back to "Installation 42" for id
                    // 42.
                    val label = draft?.label ?: "Installation $id"
                    if (id == uiState.activeBatchInstallationId) {
                        Button(onClick = { onSelectBatchInstallation(id) }) { Text(label) }
                    } else {
                        OutlinedButton(onClick = { onSelectBatchInstallation(id) }) { Text(label) }
                    }
                }
            }
            // The summary shown is the one of the active batch draft, when there is one.
            uiState.activeBatchDraft?.let { Text(it.summary) }
        }
        val progress = uiState.batchProgress
        // The progress card appears only when batchProgress.visible is true, regardless of
        // isBatchMode.
        if (progress.visible) {
            Card(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                Column(modifier = Modifier.padding(8.dp)) {
                    Text("Lot ${progress.counterText} ${progress.currentInstallationLabel}")
                    // The lambda form of progress reads progressFraction when drawing.
                    LinearProgressIndicator(progress = { progress.progressFraction }, modifier = Modifier.fillMaxWidth())
                    if (progress.message.isNotBlank()) Text(progress.message)
                    // Each finished installation gets a line with "OK" or "Erreur" followed by its
                    // message.
                    progress.results.forEach { result ->
                        Text("${result.label}: ${if (result.success) "OK" else "Erreur"} ${result.message}")
                    }
                }
            }
        }
        // The selected index is the enum ordinal, and the tabs are emitted in entries order, so
        // the index always matches the right tab.
        ScrollableTabRow(selectedTabIndex = uiState.selectedTab.ordinal, edgePadding = 0.dp) {
            MaintenanceReportTab.entries.forEach { tab ->
                Tab(selected = tab == uiState.selectedTab, onClick = { onSelectTab(tab) }, text = { Text(tab.title()) })
            }
        }
        // weight(1f) makes the list take the space left between the header blocks and the submit
        // button, which keeps the button visible.
        LazyColumn(modifier = Modifier.weight(1f).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            when (uiState.selectedTab) {
                MaintenanceReportTab.INFO -> item {
                    Column {
                        uiState.draftPayload?.let { payload ->
                            InfoTabItemContent(payload.context.installation, payload, uiState, onLoadTechnicalData).Content()
                            ApparatusItemContent(payload.context.apparatus).Content()
                        }
                        InfoLine("Duree travail", uiState.metrics.workDurationLabel)
                        InfoLine("Duree deplacement", uiState.metrics.travelDurationLabel)
                    }
                }
                MaintenanceReportTab.REPORT -> item {
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        // Each field sends a copy transform instead of a full object, so the
                        // receiver applies it to the current fields and concurrent edits to other
                        // fields are kept.
                        ReportField("Date", fields.reportDate, editable) { v -> onUpdateFields { it.copy(reportDate = v) } }
                        ReportField("Depart", fields.travelStart, editable) { v -> onUpdateFields { it.copy(travelStart = v) } }
                        ReportField("Debut travail", fields.workStart, editable) { v -> onUpdateFields { it.copy(workStart = v) } }
                        ReportField("Fin travail", fields.workEnd, editable) { v -> onUpdateFields { it.copy(workEnd = v) } }
                        ReportField("Compteur depart", fields.startCount, editable) { v -> onUpdateFields { it.copy(startCount = v) } }
                        ReportField("Observations", fields.observations, editable) { v -> onUpdateFields { it.copy(observations = v) } }
                        ReportField("Signataire", fields.signer, editable) { v -> onUpdateFields { it.copy(signer = v) } }
                        ReportField("Email signataire", fields.signerEmail, editable) { v -> onUpdateFields { it.copy(signerEmail = v) } }
                    }
                }
                MaintenanceReportTab.CHECKLIST -> {
                    item {
                        // An empty checklist never counts as all checked; the checkbox sends the
                        // new value to onToggleAllChecklist.
                        val allChecked = fields.checklistItems.isNotEmpty() && fields.checklistItems.all { it.checked }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Checkbox(checked = allChecked, onCheckedChange = onToggleAllChecklist, enabled = editable, modifier = Modifier.testTag("maintenance_checklist_all"))
                            Text("Tout cocher")
                        }
                    }
                    // Items with a blank id fall back to an index-based key, such as
                    // "checklist_2", so that lazy keys stay present and distinct. The whole list
                    // and the index go to ChecklistItemContent.
                    itemsIndexed(fields.checklistItems, key = { index, item -> item.id.ifBlank { "checklist_$index" } }) { index, _ ->
                        ChecklistItemContent(fields.checklistItems, editable, uiState, onReplaceChecklist).Content(index)
                    }
                }
                MaintenanceReportTab.MATERIALS -> {
                    item {
                        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            // The material inputs are screen state apart from fields; only
                            // onAddMaterial turns them into a line.
                            ReportField("Article", uiState.materialArticle, editable, onMaterialArticleChange)
                            ReportField("Libelle", uiState.materialLabel, editable, onMaterialLabelChange)
                            ReportField("Quantite", uiState.materialQuantity, editable, onMaterialQuantityChange)
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                Button(onClick = onAddMaterial, enabled = editable) { Text("Ajouter materiel") }
                                OutlinedButton(onClick = onScanMaterial, enabled = editable) { Text("Scanner") }
                            }
                        }
                    }
                    // Material lines are read-only text here, and this tab offers no removal.
                    itemsIndexed(fields.materials, key = { index, line -> line.id.ifBlank { "material_$index" } }) { _, line ->
                        Text("${line.articleId} ${line.label} x ${line.quantity}")
                    }
                }
                MaintenanceReportTab.PHOTOS -> {
                    item {
                        Column {
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                // The photo buttons need editable and also no photo operation in
                                // progress.
                                Button(onClick = onPickPhotos, enabled = editable && !uiState.photoBusy) { Text("Galerie") }
                                OutlinedButton(onClick = onTakePhoto, enabled = editable && !uiState.photoBusy) { Text("Appareil photo") }
                            }
                            if (uiState.photoStatusText.isNotBlank()) Text(uiState.photoStatusText)
                        }
                    }
                    itemsIndexed(fields.photos, key = { index, photo -> photo.id.ifBlank { "photo_$index" } }) { _, photo ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(photo.filename, modifier = Modifier.weight(1f))
                            // Removal sends the photo id and is disabled when not editable.
                            TextButton(onClick = { onRemovePhoto(photo.id) }, enabled = editable) { Text("Retirer") }
                        }
                    }
                }
                MaintenanceReportTab.REMINDERS -> {
                    item { Button(onClick = onAddReminder, enabled = editable) { Text("Ajouter rappel") } }
                    // Each note edit rebuilds the whole list with only the item at index replaced.
                    // Editing index 1 of three reminders sends a new list of three, with item 1
                    // copied with the new note.
                    itemsIndexed(fields.reminders, key = { index, reminder -> reminder.id.ifBlank { "reminder_$index" } }) { index, reminder ->
                        ReportField("Rappel ${reminder.type}", reminder.note, editable) { value ->
                            onReplaceReminders(fields.reminders.mapIndexed { i, item -> if (i == index) item.copy(note = value) else item })
                        }
                    }
                }
            }
        }
        // In read-only mode there is no submit button at all; otherwise canSubmit enables it, and
        // its label changes while submitting.
        if (!uiState.readOnly) {
            Button(onClick = onSubmit, enabled = uiState.canSubmit, modifier = Modifier.fillMaxWidth().testTag("maintenance_report_submit")) {
                Text(if (uiState.isSubmitting) "Validation..." else "Valider et finaliser")
            }
        }
    }
}

/**
 * A full-width text field whose test tag carries the label, so "Date" gets
 * "maintenance_field_Date".
 */
@Composable
private fun ReportField(label: String, value: String, enabled: Boolean, onChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        enabled = enabled,
        label = { Text(label) },
        modifier = Modifier.fillMaxWidth().testTag("maintenance_field_$label"),
    )
}

/**
 * The when is exhaustive, so adding a MaintenanceReportTab entry forces a title here.
 */
private fun MaintenanceReportTab.title(): String = when (this) {
    MaintenanceReportTab.INFO -> "Infos"
    MaintenanceReportTab.REPORT -> "Rapport"
    MaintenanceReportTab.CHECKLIST -> "Checklist"
    MaintenanceReportTab.MATERIALS -> "Materiel"
    MaintenanceReportTab.PHOTOS -> "Photos"
    MaintenanceReportTab.REMINDERS -> "Rappels"
}

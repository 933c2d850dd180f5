/*
 * Draws the work-order screen, choosing one of four views in a fixed order of priority: access
 * denied, the creation panel, the loading or opened order, or the tabbed list. The list shows the
 * visible items for the selected tab and opens an order by id. The detail view shows the order
 * lines and, when allowed, the report form with checklist, materials, photos and submit. The
 * creation panel lists fields and installations, each built from the state and its callback. All
 * values come from uiState, and every change goes out through a callback.
 */
package com.solbevan.mobile.presentation.technician

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.solbevan.mobile.domain.model.InstallationListItem
import com.solbevan.mobile.domain.model.MaintenanceMaterialArticleOption
import com.solbevan.mobile.domain.model.MaintenancePhotoItem
import com.solbevan.mobile.domain.model.TechnicalData
import com.solbevan.mobile.domain.model.TechnicianWorkOrderDetail
import com.solbevan.mobile.domain.model.TechnicianWorkOrderOperator
import com.solbevan.mobile.domain.model.TechnicianWorkOrderReportDraft
import com.solbevan.mobile.domain.model.TechnicianWorkOrderTab

/**
 * The technician's work orders: the pending and history tabs, the opened order (its lines,
 * checklist and report form with materials and photos), and the creation panel that searches an
 * installation. Everything shown comes from [uiState]; every action goes out through a callback.
 */
@Composable
fun TechnicianWorkOrderScreen(
    uiState: TechnicianWorkOrderUiState,
    onBack: () -> Unit,
    loadTechnicalData: suspend (Long) -> TechnicalData?,
    onRefresh: () -> Unit,
    onSelectTab: (TechnicianWorkOrderTab) -> Unit,
    onOpenWorkOrder: (Long) -> Unit,
    onCloseDetail: () -> Unit,
    onUpdateReportDraft: ((TechnicianWorkOrderReportDraft) -> TechnicianWorkOrderReportDraft) -> Unit,
    onUpdateChecklistItem: (String, Boolean?, String?) -> Unit,
    onSubmitReport: () -> Unit,
    onOpenCreatePanel: () -> Unit,
    onCloseCreatePanel: () -> Unit,
    onCreateQueryChange: (String) -> Unit,
    onCreateReasonChange: (String) -> Unit,
    onCreateContactNameChange: (String) -> Unit,
    onCreateClientContactChange: (String) -> Unit,
    onCreateAssignedOperatorChange: (Long) -> Unit,
    onCreateWorkOrder: (InstallationListItem) -> Unit,
    onUpdateMaterialDraft: (String) -> Unit,
    onUpdateMaterialLabel: (String) -> Unit,
    onUpdateMaterialQuantity: (String) -> Unit,
    onSelectMaterialSuggestion: (MaintenanceMaterialArticleOption) -> Unit,
    onScanMaterialArticle: () -> Unit,
    onAddMaterial: () -> Unit,
    onRemoveMaterial: (String) -> Unit,
    onPickFromGallery: () -> Unit,
    onTakePhotoCamera: () -> Unit,
    onRemovePhoto: (String) -> Unit,
    onDismissError: () -> Unit,
    onDismissSuccess: () -> Unit,
) {
    // The header and the two message cards stay above whichever view is chosen.
    Surface(modifier = Modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(onClick = onBack) { Text("Retour") }
                Text("Ordres de travail", style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(top = 10.dp))
            }
            // Each message card has its own test tag and dismiss callback, so an error and a
            // success can both be shown and closed separately.
            uiState.errorMessage?.let { MessageCard(it, "OK", onDismissError, "work_order_error") }
            uiState.successMessage?.let { MessageCard(it, "OK", onDismissSuccess, "work_order_success") }
            val detail = uiState.selectedDetail
            // The order of branches matters: forbidden hides everything else, an open creation
            // panel takes precedence over a detail, and loadingDetail is tested before the detail
            // so a loading message replaces the previous order.
            when {
                uiState.forbidden -> Text("Acces aux ordres de travail non autorise.")
                uiState.showCreatePanel -> CreatePanel(uiState, onCloseCreatePanel, onCreateQueryChange, onCreateReasonChange,
                    onCreateContactNameChange, onCreateClientContactChange, onCreateAssignedOperatorChange, onCreateWorkOrder, loadTechnicalData)
                uiState.loadingDetail -> Text("Chargement de l'ordre de travail...")
                detail != null -> WorkOrderDetail(uiState, detail, onCloseDetail, onUpdateReportDraft, onUpdateChecklistItem,
                    onSubmitReport, onUpdateMaterialDraft, onUpdateMaterialLabel, onUpdateMaterialQuantity, onSelectMaterialSuggestion,
                    onScanMaterialArticle, onAddMaterial, onRemoveMaterial, onPickFromGallery, onTakePhotoCamera, onRemovePhoto)
                else -> WorkOrderList(uiState, onRefresh, onSelectTab, onOpenWorkOrder, onOpenCreatePanel)
            }
        }
    }
}

/**
 * The list view: refresh and create actions, tabs allowed by permission, the status lines and the
 * clickable cards.
 */
@Composable
private fun WorkOrderList(
    uiState: TechnicianWorkOrderUiState,
    onRefresh: () -> Unit,
    onSelectTab: (TechnicianWorkOrderTab) -> Unit,
    onOpenWorkOrder: (Long) -> Unit,
    onOpenCreatePanel: () -> Unit,
) {
    // A tab is shown only when its permission flag is true, so the row can hold zero, one or two
    // tabs.
    val tabs = listOfNotNull(
        (TechnicianWorkOrderTab.PENDING to "A faire").takeIf { uiState.canViewPending },
        (TechnicianWorkOrderTab.HISTORY to "Historique").takeIf { uiState.canViewHistory },
    )
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton(onClick = onRefresh) { Text("Actualiser") }
        if (uiState.canCreate) Button(onClick = onOpenCreatePanel) { Text("Nouvel OT") }
    }
    if (tabs.isNotEmpty()) {
        // If selectedTab is not among the shown tabs, indexOfFirst gives -1, which is raised to 0.
        // For example, with only HISTORY allowed and PENDING selected, index 0 is used.
        TabRow(selectedTabIndex = tabs.indexOfFirst { it.first == uiState.selectedTab }.coerceAtLeast(0)) {
            tabs.forEach { (tab, label) ->
                Tab(selected = uiState.selectedTab == tab, onClick = { onSelectTab(tab) }, text = { Text(label) })
            }
        }
    }
    // The list error is shown above the items and does not hide them.
    uiState.listErrorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    when {
        // Loading text shows only while the list is empty, and the empty text waits for
        // currentListLoaded; when neither holds, nothing is shown.
        uiState.loadingList && uiState.visibleItems.isEmpty() -> Text("Chargement...")
        uiState.currentListLoaded && uiState.visibleItems.isEmpty() -> Text("Aucun ordre de travail.")
    }
    LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        items(uiState.visibleItems, key = { it.id }) { item ->
            Card(modifier = Modifier.fillMaxWidth().clickable { onOpenWorkOrder(item.id) }) {
                Column(modifier = Modifier.padding(10.dp)) {
                    Text(item.displayNumber, fontWeight = FontWeight.Bold)
                    Text(item.displayTitle)
                    Text("${item.installation.code} ${item.installation.name}".trim())
                    Text("${item.date} · ${item.displayStatus}")
                }
            }
        }
    }
}

/**
 * The opened order: its header and lines, then the finalisation form when the detail allows it.
 */
@Composable
private fun WorkOrderDetail(
    uiState: TechnicianWorkOrderUiState,
    detail: TechnicianWorkOrderDetail,
    onCloseDetail: () -> Unit,
    onUpdateReportDraft: ((TechnicianWorkOrderReportDraft) -> TechnicianWorkOrderReportDraft) -> Unit,
    onUpdateChecklistItem: (String, Boolean?, String?) -> Unit,
    onSubmitReport: () -> Unit,
    onUpdateMaterialDraft: (String) -> Unit,
    onUpdateMaterialLabel: (String) -> Unit,
    onUpdateMaterialQuantity: (String) -> Unit,
    onSelectMaterialSuggestion: (MaintenanceMaterialArticleOption) -> Unit,
    onScanMaterialArticle: () -> Unit,
    onAddMaterial: () -> Unit,
    onRemoveMaterial: (String) -> Unit,
    onPickFromGallery: () -> Unit,
    onTakePhotoCamera: () -> Unit,
    onRemovePhoto: (String) -> Unit,
) {
    // The form reads the separate reportDraft in the state, not the detail.
    val draft = uiState.reportDraft
    // The Column is not lazy, so verticalScroll is what lets a long form scroll.
    Column(modifier = Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        TextButton(onClick = onCloseDetail) { Text("Fermer") }
        Text("${detail.number} ${detail.title}".trim(), fontWeight = FontWeight.Bold)
        Text("${detail.installation.code} ${detail.installation.name}".trim())
        Text(listOf(detail.installation.address, detail.installation.postalCode, detail.installation.city).filter { it.isNotBlank() }.joinToString(" "))
        Text("${detail.date} · ${detail.statusLabel}")
        uiState.detailErrorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        detail.lines.forEach { line ->
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(8.dp)) {
                    // A line with a blank title shows its type instead.
                    Text(line.title.ifBlank { line.type }, fontWeight = FontWeight.Bold)
                    Text("${line.startedAt} - ${line.finishedAt} · ${line.operatorName}")
                    if (line.resolution.isNotBlank()) Text(line.resolution)
                    if (line.observations.isNotBlank()) Text(line.observations)
                }
            }
        }
        // When canShowFinalizationForm is false the lambda returns here, leaving only the header
        // and lines; the report form, materials, photos and submit are not drawn.
        if (!detail.canShowFinalizationForm) return@Column
        Text("Rapport", fontWeight = FontWeight.Bold)
        // Text fields send copy transforms of the draft, so each edit touches only its own field.
        OutlinedTextField(value = draft.startedAt, onValueChange = { value -> onUpdateReportDraft { it.copy(startedAt = value) } },
            label = { Text("Debut") }, modifier = Modifier.fillMaxWidth())
        // The work-done field hands its changes to SummaryFieldHandler built on
        // onUpdateReportDraft instead of an inline copy.
        OutlinedTextField(value = draft.workDone, onValueChange = SummaryFieldHandler(onUpdateReportDraft),
            label = { Text("Travail effectue") }, minLines = 3, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(value = draft.signerName, onValueChange = { value -> onUpdateReportDraft { it.copy(signerName = value) } },
            label = { Text("Nom du signataire") }, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(value = draft.signatureIncident, onValueChange = { value -> onUpdateReportDraft { it.copy(signatureIncident = value) } },
            label = { Text("Incident de signature") }, modifier = Modifier.fillMaxWidth())
        if (draft.checklist.isNotEmpty()) Text("Checklist", fontWeight = FontWeight.Bold)
        draft.checklist.forEach { item ->
            Row {
                // A checklist change sends the new checked value with null for the comment, and a
                // comment change sends null for checked, so null marks the part left unchanged.
                Checkbox(checked = item.checked, onCheckedChange = { onUpdateChecklistItem(item.id, it, null) })
                Text(item.label, modifier = Modifier.padding(top = 12.dp))
            }
            OutlinedTextField(value = item.comment, onValueChange = { onUpdateChecklistItem(item.id, null, it) },
                label = { Text("Commentaire") }, modifier = Modifier.fillMaxWidth())
        }
        Text("Materiel", fontWeight = FontWeight.Bold)
        // The material rows follow the draft, and removal passes the line id.
        draft.materials.forEach { line ->
            Row {
                Text("${line.articleId} ${line.label} x ${line.quantity}", modifier = Modifier.weight(1f).padding(top = 12.dp))
                TextButton(onClick = { onRemoveMaterial(line.id) }) { Text("Retirer") }
            }
        }
        OutlinedTextField(value = uiState.materialArticle, onValueChange = onUpdateMaterialDraft, label = { Text("Article") },
            singleLine = true, modifier = Modifier.fillMaxWidth())
        // Same rule as the suggestions of the isolated report. With article text "12", article
        // "123" is kept and article "12" itself is dropped, at most five.
        val suggestions = uiState.materialArticleOptions.filter { option ->
            uiState.materialArticle.isNotBlank() && option.articleId != uiState.materialArticle &&
                (option.articleId.contains(uiState.materialArticle, true) || option.label.contains(uiState.materialArticle, true))
        }.take(5)
        // Picking a suggestion sends the whole option object on.
        suggestions.forEach { option ->
            TextButton(onClick = { onSelectMaterialSuggestion(option) }) { Text("${option.articleId} ${option.label}") }
        }
        OutlinedTextField(value = uiState.materialLabel, onValueChange = onUpdateMaterialLabel, label = { Text("Libelle") },
            singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(value = uiState.materialQuantity, onValueChange = onUpdateMaterialQuantity, label = { Text("Quantite") },
            singleLine = true, modifier = Modifier.fillMaxWidth())
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = onScanMaterialArticle) { Text("Scanner") }
            OutlinedButton(onClick = onAddMaterial) { Text("Ajouter materiel") }
        }
        // The photo section is limited to 4 and shares the busy flag that disables both sources.
        ReportPhotosSection(draft.photos, 4, uiState.photoBusyMessage, uiState.photoBusy, onRemovePhoto, onPickFromGallery, onTakePhotoCamera)
        // The submit button is enabled by canSubmitReport, and its label changes while
        // reportSubmitting is true.
        Button(onClick = onSubmitReport, enabled = uiState.canSubmitReport, modifier = Modifier.fillMaxWidth()) {
            Text(if (uiState.reportSubmitting) "Validation..." else "Valider et finaliser")
        }
    }
}

/** A report's photos: the count against [max], the status, each with its removal, and the two sources. */
@Composable
internal fun ReportPhotosSection(
    photos: List<MaintenancePhotoItem>,
    max: Int,
    statusMessage: String,
    busy: Boolean,
    onRemovePhoto: (String) -> Unit,
    onPickFromGallery: () -> Unit,
    onTakePhotoCamera: () -> Unit,
) {
    // The count is only displayed; the section does not disable the sources when photos.size
    // reaches max.
    Text("Photos (${photos.size}/$max)", fontWeight = FontWeight.Bold)
    if (statusMessage.isNotBlank()) Text(statusMessage)
    photos.forEach { photo ->
        Row {
            Text(photo.filename, modifier = Modifier.weight(1f).padding(top = 12.dp))
            TextButton(onClick = { onRemovePhoto(photo.id) }) { Text("Supprimer") }
        }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // While busy, gallery and camera are both disabled, while removal stays available.
        OutlinedButton(onClick = onPickFromGallery, enabled = !busy) { Text("Galerie") }
        OutlinedButton(onClick = onTakePhotoCamera, enabled = !busy) { Text("Appareil photo") }
    }
}

/**
 * The creation panel: the close button, the request fields, an optional technician choice, the
 * installation query and the matching installations.
 */
@Composable
private fun CreatePanel(
    uiState: TechnicianWorkOrderUiState,
    onCloseCreatePanel: () -> Unit,
    onQueryChange: (String) -> Unit,
    onReasonChange: (String) -> Unit,
    onContactNameChange: (String) -> Unit,
    onClientContactChange: (String) -> Unit,
    onAssignedOperatorChange: (Long) -> Unit,
    onCreate: (InstallationListItem) -> Unit,
    loadTechnicalData: suspend (Long) -> TechnicalData?,
) {
    // A positive createSubmittingInstallationId marks a creation in progress, so 0 means idle and
    // an id such as 15 means the order for installation 15 is being sent.
    val isCreating = uiState.createSubmittingInstallationId > 0L
    LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item { TextButton(onClick = onCloseCreatePanel) { Text("Fermer") } }
        // Each field object is built from the state, the creating flag and its callback, then
        // invoked with this item's scope as receiver.
        item { val scope = this; with(CreateReasonField(uiState, isCreating, onReasonChange)) { scope.invoke() } }
        item { val scope = this; with(ContactNameField(uiState, isCreating, onContactNameChange)) { scope.invoke() } }
        item { val scope = this; with(ClientContactField(uiState, isCreating, onClientContactChange)) { scope.invoke() } }
        // The technician choice exists only when createOptions.canAssignTechnician is true.
        if (uiState.createOptions.canAssignTechnician) {
            item { val scope = this; with(AssignedOperatorField(uiState, onAssignedOperatorChange, isCreating)) { scope.invoke() } }
        }
        item { val scope = this; with(QueryField(uiState, isCreating, onQueryChange)) { scope.invoke() } }
        // The loading line is shown while createLoading is true, above whatever filtered
        // installations there already are.
        if (uiState.createLoading) item { Text("Chargement des installations...") }
        val installations = uiState.filteredCreateInstallations
        // Items are counted by index but keyed by installation id. Each row gets the whole list
        // and its index, together with the creating flag and the loader.
        items(installations.size, key = { installations[it].id }) { index ->
            CreateWorkOrderItemContent(installations, uiState, isCreating, loadTechnicalData, onCreate)(this, index)
        }
    }
}

/** The lines an installation of the creation list shows: "code name", its sector, its address. */
internal fun InstallationListItem.previewTitle(): String = "$code $name".trim()

/**
 * The sector line is the sector text unchanged.
 */
internal fun InstallationListItem.previewSectorLine(): String = sector

/**
 * Blank parts are dropped before joining, so parts "A", blank, "C" give "A C".
 */
internal fun InstallationListItem.previewAddress(): String =
    listOf(address, postalCode, city).filter { it.isNotBlank() }.joinToString(" ")

/** The operator a created work order is assigned to, picked among the create options. */
@Composable
internal fun OperatorDropdown(
    operators: List<TechnicianWorkOrderOperator>,
    selectedOperatorId: Long,
    onOperatorSelected: (Long) -> Unit,
    enabled: Boolean,
) {
    // Whether the menu is open is remembered per call site.
    var expanded by remember { mutableStateOf(false) }
    // An id that matches no operator, such as 0, leaves selected null, so the button shows "-".
    val selected = operators.firstOrNull { it.id == selectedOperatorId }
    OutlinedButton(onClick = { expanded = true }, enabled = enabled, modifier = Modifier.fillMaxWidth()) {
        Text("Technicien: ${selected?.displayName ?: "-"}")
    }
    DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
        // Choosing an operator closes the menu and then sends that operator's id.
        operators.forEach { operator ->
            DropdownMenuItem(text = { Text(operator.displayName) }, onClick = {
                expanded = false
                onOperatorSelected(operator.id)
            })
        }
    }
}

/*
 * Renders the technician's intervention screens from one state object and sends every user action
 * out through a callback. The body shows exactly one view, chosen in a fixed order: access denied,
 * the create panel, detail loading, the loaded detail, a detail error, and otherwise the list.
 * Report edits reach onUpdateReportDraft as functions from the old draft to the new one, so the
 * holder applies each change to its own current draft. Apart from the detail's scroll position and
 * each classification menu's open flag, no state is kept here.
 */
package com.solbevan.mobile.presentation.technician

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.solbevan.mobile.domain.model.InstallationListItem
import com.solbevan.mobile.domain.model.TechnicianInterventionArticleOption
import com.solbevan.mobile.domain.model.TechnicianInterventionDetail
import com.solbevan.mobile.domain.model.TechnicianInterventionReportDraft
import com.solbevan.mobile.domain.model.TechnicianInterventionReportOption
import com.solbevan.mobile.domain.model.TechnicianInterventionTab

/**
 * The technician's interventions: the pending and history tabs, the opened intervention (its
 * structured report when one was sent, else the report form with classification, materials and
 * photos, and the transfer to another technician), and the panel that creates one on an
 * installation. Everything shown comes from [uiState]; every action goes out through a callback.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TechnicianInterventionScreen(
    uiState: TechnicianInterventionUiState,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    onSelectTab: (TechnicianInterventionTab) -> Unit,
    onOpenIntervention: (Long) -> Unit,
    onCloseDetail: () -> Unit,
    onUpdateReportDraft: ((TechnicianInterventionReportDraft) -> TechnicianInterventionReportDraft) -> Unit,
    onSubmitReport: () -> Unit,
    onMaterialQueryChange: (String) -> Unit,
    onMaterialQuantityChange: (String) -> Unit,
    onSelectMaterialArticle: (TechnicianInterventionArticleOption) -> Unit,
    onScanMaterialArticle: () -> Unit,
    onAddMaterial: () -> Unit,
    onRemoveMaterial: (String) -> Unit,
    onPickFromGallery: () -> Unit,
    onTakePhotoCamera: () -> Unit,
    onRemovePhoto: (String) -> Unit,
    onTransferTargetChange: (String) -> Unit,
    onTransfer: () -> Unit,
    onOpenCreatePanel: () -> Unit,
    onCloseCreatePanel: () -> Unit,
    onCreateQueryChange: (String) -> Unit,
    onCreateTitleChange: (String) -> Unit,
    onCreateContactNameChange: (String) -> Unit,
    onCreateIntervention: (InstallationListItem) -> Unit,
    onDismissError: () -> Unit,
    onDismissSuccess: () -> Unit,
) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { TechnicianInterventionTitle(uiState)() },
                navigationIcon = { TechnicianInterventionCloseButton(uiState, onCloseCreatePanel, onCloseDetail, onBack) },
                actions = { TechnicianInterventionTopBarActions(uiState, onOpenCreatePanel, onRefresh) },
            )
        },
    ) { innerPadding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(innerPadding).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Both messages can be shown at the same time, above whichever view is selected below.
            uiState.errorMessage?.let { MessageCard(it, "OK", onDismissError, "intervention_error") }
            uiState.successMessage?.let { MessageCard(it, "OK", onDismissSuccess, "intervention_success") }
            val detail = uiState.selectedDetail
            // The first true branch wins: for example, with the create panel open and a detail
            // loaded, only the panel shows.
            when {
                uiState.accessDenied -> Text("Acces aux interventions non autorise.")
                uiState.createOpen -> CreatePanel(uiState, onCreateQueryChange, onCreateTitleChange, onCreateContactNameChange, onCreateIntervention)
                uiState.isDetailLoading -> Text("Chargement de l'intervention...")
                detail != null -> InterventionDetail(
                    uiState, detail, onUpdateReportDraft, onSubmitReport, onMaterialQueryChange, onMaterialQuantityChange,
                    onSelectMaterialArticle, onScanMaterialArticle, onAddMaterial, onRemoveMaterial, onPickFromGallery,
                    onTakePhotoCamera, onRemovePhoto, onTransferTargetChange, onTransfer,
                )
                // When an id is selected but no detail has loaded and none is loading, the body
                // holds detailError, or nothing at all when there is no error.
                uiState.selectedDetailId > 0L -> uiState.detailError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                else -> InterventionList(uiState, onSelectTab, onOpenIntervention)
            }
        }
    }
}

@Composable
private fun InterventionList(
    uiState: TechnicianInterventionUiState,
    onSelectTab: (TechnicianInterventionTab) -> Unit,
    onOpenIntervention: (Long) -> Unit,
) {
    // Only the tabs the user may view are listed; with neither allowed, no tab row is drawn.
    val tabs = listOfNotNull(
        (TechnicianInterventionTab.PENDING to "En attente (${uiState.pendingCount})").takeIf { uiState.canViewPending },
        (TechnicianInterventionTab.HISTORY to "Historique").takeIf { uiState.canViewHistory },
    )
    if (tabs.isNotEmpty()) {
        // indexOfFirst gives -1 when the selected tab is not listed, and coercing it to 0 keeps
        // the index valid. For example, with only history allowed and PENDING selected, the
        // indicator sits on history while no Tab reports itself as selected.
        TabRow(selectedTabIndex = tabs.indexOfFirst { it.first == uiState.selectedTab }.coerceAtLeast(0)) {
            tabs.forEach { (tab, label) ->
                Tab(selected = uiState.selectedTab == tab, onClick = { onSelectTab(tab) }, text = { Text(label) })
            }
        }
    }
    // The list error shows above any items that are still listed.
    uiState.listError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    when {
        (uiState.isLoading || uiState.isRefreshing) && uiState.visibleItems.isEmpty() -> Text("Chargement...")
        // The empty message waits until the current list has loaded, so before the first load,
        // with no loading flag set, neither message shows.
        uiState.currentListLoaded && uiState.visibleItems.isEmpty() -> Text("Aucune intervention.")
    }
    LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Item ids serve as LazyColumn keys and must be unique.
        items(uiState.visibleItems, key = { it.id }) { item ->
            Card(modifier = Modifier.fillMaxWidth().clickable { onOpenIntervention(item.id) }) {
                Column(modifier = Modifier.padding(10.dp)) {
                    Text(item.displayNumber, fontWeight = FontWeight.Bold)
                    Text(item.displayTitle)
                    Text(item.installation.displayName)
                    Text("${item.date} · ${item.displayStatus}")
                    // The transfer line appears only when a transfer exists and its label is not
                    // blank.
                    item.transfer?.displayLabel?.takeIf { it.isNotBlank() }?.let { Text(it) }
                }
            }
        }
    }
}

@Composable
private fun InterventionDetail(
    uiState: TechnicianInterventionUiState,
    detail: TechnicianInterventionDetail,
    onUpdateReportDraft: ((TechnicianInterventionReportDraft) -> TechnicianInterventionReportDraft) -> Unit,
    onSubmitReport: () -> Unit,
    onMaterialQueryChange: (String) -> Unit,
    onMaterialQuantityChange: (String) -> Unit,
    onSelectMaterialArticle: (TechnicianInterventionArticleOption) -> Unit,
    onScanMaterialArticle: () -> Unit,
    onAddMaterial: () -> Unit,
    onRemoveMaterial: (String) -> Unit,
    onPickFromGallery: () -> Unit,
    onTakePhotoCamera: () -> Unit,
    onRemovePhoto: (String) -> Unit,
    onTransferTargetChange: (String) -> Unit,
    onTransfer: () -> Unit,
) {
    // The form shows the holder's draft from uiState, not values taken from the detail.
    val draft = uiState.reportDraft
    val options = detail.reportOptions
    Column(modifier = Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("${detail.number} ${detail.displayTitle}".trim(), fontWeight = FontWeight.Bold)
        Text(detail.installation.displayName)
        // Blank parts and "-" placeholders are dropped before the address parts are joined.
        Text(listOf(detail.installation.address, detail.installation.cityLine).filter { it.isNotBlank() && it != "-" }.joinToString(" "))
        Text("${detail.date} · ${detail.statusLabel}")
        Text("Technicien: ${detail.operator.displayName}")
        uiState.detailError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        detail.lines.forEach { line ->
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(8.dp)) {
                    Text("${line.startedAt} - ${line.finishedAt} · ${line.operatorName}")
                    if (line.resolution.isNotBlank()) Text(line.resolution)
                    if (line.observations.isNotBlank()) Text(line.observations)
                }
            }
        }
        // The sent report is shown whenever it is present; only readOnly hides the form below it.
        detail.reportDetails?.let { report ->
            report.sections.forEach { section ->
                Text(section.title, fontWeight = FontWeight.Bold)
                section.fields.forEach { Text("${it.label}: ${it.displayValue}") }
            }
            if (report.classification.isNotEmpty()) Text("Classification", fontWeight = FontWeight.Bold)
            report.classification.forEach { Text("${it.label}: ${it.displayValue}") }
        }
        if (detail.materials.isNotEmpty()) Text("Materiel", fontWeight = FontWeight.Bold)
        detail.materials.forEach { Text("${it.articleNumber} ${it.articleName} x ${it.quantity}") }
        // A read-only detail stops here, so the transfer block, form fields, materials, photos and
        // submit button are not composed.
        if (detail.readOnly) return@Column
        // The transfer block needs both the permission and at least one operator to pick.
        if (detail.canTransfer && detail.transferOperators.isNotEmpty()) {
            Text("Transferer a un autre technicien", fontWeight = FontWeight.Bold)
            detail.transferOperators.forEach { operator ->
                Row(modifier = Modifier.clickable { onTransferTargetChange(operator.code) }) {
                    RadioButton(selected = uiState.transferTargetCode == operator.code, onClick = { onTransferTargetChange(operator.code) })
                    Text(operator.displayName, modifier = Modifier.padding(top = 12.dp))
                }
            }
            OutlinedButton(onClick = onTransfer, enabled = !uiState.isTransferring) {
                Text(if (uiState.isTransferring) "Transfert..." else "Transferer")
            }
        }
        Text("Rapport", fontWeight = FontWeight.Bold)
        // Each field sends a copy function rather than a finished draft, so the copy is made from
        // the draft the holder passes in, not from the draft read here.
        DraftField("Debut", draft.startedAt) { value -> onUpdateReportDraft { it.copy(startedAt = value) } }
        // Only a fully editable detail adds the contact, reason and observation fields.
        if (detail.fullEditable) {
            DraftField("Nom du contact", draft.contactName) { value -> onUpdateReportDraft { it.copy(contactName = value) } }
            DraftField("Telephone du contact", draft.contactPhone) { value -> onUpdateReportDraft { it.copy(contactPhone = value) } }
            DraftField("Motif", draft.interventionReason) { value -> onUpdateReportDraft { it.copy(interventionReason = value) } }
            DraftField("Observations", draft.observationsText) { value -> onUpdateReportDraft { it.copy(observationsText = value) } }
        }
        DraftField("Resolution", draft.resolutionText) { value -> onUpdateReportDraft { it.copy(resolutionText = value) } }
        // Each pick copies the classification read in this composition, changes one value, and
        // hands the whole object to this handler.
        val onClassification = ReportDraftClassificationHandler(onUpdateReportDraft)
        val classification = draft.classification
        ClassificationField("Origine", options.origin, classification.origin) { onClassification(classification.copy(origin = it)) }
        ClassificationField("Localisation", options.localization, classification.localization) { onClassification(classification.copy(localization = it)) }
        ClassificationField("Equipement", options.equipment, classification.equipment) { onClassification(classification.copy(equipment = it)) }
        ClassificationField("Etat", options.state, classification.state) { onClassification(classification.copy(state = it)) }
        ClassificationField("Action", options.action, classification.action) { onClassification(classification.copy(action = it)) }
        ClassificationField("Cloture", options.closure, classification.closure) { onClassification(classification.copy(closure = it)) }
        // The signer name uses the ReportDraftField17Handler object built from onUpdateReportDraft
        // instead of an inline lambda.
        DraftField("Nom du signataire", draft.signerName, ReportDraftField17Handler(onUpdateReportDraft))
        DraftField("Etage du signataire", draft.signerFloor) { value -> onUpdateReportDraft { it.copy(signerFloor = value) } }
        DraftField("Incident de signature", draft.signatureIncident) { value -> onUpdateReportDraft { it.copy(signatureIncident = value) } }
        Text("Materiel utilise", fontWeight = FontWeight.Bold)
        // Each added material can be removed by its line id.
        draft.materials.forEach { line ->
            Row {
                Text("${line.articleId} ${line.label} x ${line.quantity}", modifier = Modifier.weight(1f).padding(top = 12.dp))
                TextButton(onClick = { onRemoveMaterial(line.id) }) { Text("Retirer") }
            }
        }
        DraftField("Article", uiState.materialArticleQuery, onMaterialQueryChange)
        // Suggestions need a non-blank trimmed query and show at most five options whose article
        // id or label contains it, ignoring case. For example, "pompe" matches a label "Pompe A".
        // An option whose displayLabel equals the query exactly, including case, is left out.
        val query = uiState.materialArticleQuery.trim()
        options.articleOptions.filter { option ->
            query.isNotBlank() && option.displayLabel != query &&
                (option.articleId.contains(query, true) || option.label.contains(query, true))
        }.take(5).forEach { option ->
            TextButton(onClick = { onSelectMaterialArticle(option) }) { Text(option.displayLabel) }
        }
        // The quantity stays raw text here and is passed on unchanged.
        DraftField("Quantite", uiState.materialQuantity, onMaterialQuantityChange)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = onScanMaterialArticle) { Text("Scanner") }
            OutlinedButton(onClick = onAddMaterial) { Text("Ajouter materiel") }
        }
        // The photo section gets the draft's photos, the maximum count and the holder's busy and
        // status values.
        ReportPhotosSection(
            draft.photos, TechnicianInterventionLogic.MAX_PHOTOS, uiState.photoStatusMessage, uiState.photoBusy,
            onRemovePhoto, onPickFromGallery, onTakePhotoCamera
        )
        // Whether the report can be sent is decided by uiState alone; the label only follows
        // reportSubmitting.
        Button(onClick = onSubmitReport, enabled = uiState.canSubmitReport, modifier = Modifier.fillMaxWidth()) {
            Text(if (uiState.reportSubmitting) "Validation..." else "Valider le rapport")
        }
    }
}

@Composable
private fun DraftField(label: String, value: String, onValueChange: (String) -> Unit) {
    // No singleLine is set, so every draft field accepts several lines.
    OutlinedTextField(value = value, onValueChange = onValueChange, label = { Text(label) }, modifier = Modifier.fillMaxWidth())
}

/** One classification value, picked among the detail's report options. */
@Composable
private fun ClassificationField(
    label: String,
    options: List<TechnicianInterventionReportOption>,
    selected: String,
    onSelect: (String) -> Unit,
) {
    // The open flag has no key, so it belongs to this call's place in the composition.
    var expanded by remember { mutableStateOf(false) }
    // The button shows the label of the option whose value matches. An unmatched value is shown
    // raw, for example "Origine: O2", and a blank value shows "-".
    val current = options.firstOrNull { it.value == selected }?.label ?: selected.ifBlank { "-" }
    Box {
        OutlinedButton(onClick = { expanded = true }, modifier = Modifier.fillMaxWidth()) { Text("$label: $current") }
        // The menu closes before the chosen value is passed on.
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            options.forEach { option ->
                DropdownMenuItem(text = { Text(option.label) }, onClick = {
                    expanded = false
                    onSelect(option.value)
                })
            }
        }
    }
}

@Composable
private fun CreatePanel(
    uiState: TechnicianInterventionUiState,
    onQueryChange: (String) -> Unit,
    onTitleChange: (String) -> Unit,
    onContactNameChange: (String) -> Unit,
    onCreate: (InstallationListItem) -> Unit,
) {
    // An id above zero means a creation is running. All create buttons are then disabled, and only
    // the matching card reads "Creation...".
    val isCreating = uiState.createSubmittingInstallationId > 0L
    LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item { DraftField("Motif de l'intervention", uiState.createTitle, onTitleChange) }
        item { DraftField("Nom du contact", uiState.createContactName, onContactNameChange) }
        item { DraftField("Rechercher un appareil", uiState.createQuery, onQueryChange) }
        // The search notice shows above the results, and earlier results stay listed below it.
        if (uiState.createBusy) item { Text("Recherche des appareils...") }
        items(uiState.createResults, key = { it.id }) { installation ->
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(10.dp)) {
                    Text("${installation.code} ${installation.name}".trim(), fontWeight = FontWeight.Bold)
                    // Address, postal code and city are joined with spaces after blanks are
                    // dropped.
                    Text(listOf(installation.address, installation.postalCode, installation.city).filter { it.isNotBlank() }.joinToString(" "))
                    Button(onClick = { onCreate(installation) }, enabled = !isCreating) {
                        Text(if (uiState.createSubmittingInstallationId == installation.id) "Creation..." else "Creer l'intervention")
                    }
                }
            }
        }
    }
}

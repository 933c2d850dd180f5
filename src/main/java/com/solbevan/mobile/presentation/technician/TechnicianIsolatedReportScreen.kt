/*
 * Draws the isolated-report flow as one scrolling list whose content depends on state.mode. MAIN
 * shows the refresh and new-report buttons and the history, INSTALLATION_SEARCH shows the search
 * field and matching installations, and any other mode shows the report editor for state.draft.
 * Every value shown comes from TechnicianIsolatedReportUiState, and every action leaves through a
 * callback. Draft edits leave as transform functions that the receiver applies to the draft it
 * holds. The internal blocks lower down (summary card, edit, read-only and dropdown fields, and
 * the two option lists) are module-visible building pieces.
 */
package com.solbevan.mobile.presentation.technician

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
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
import com.solbevan.mobile.domain.model.TechnicalData
import com.solbevan.mobile.domain.model.TechnicianInterventionArticleOption
import com.solbevan.mobile.domain.model.TechnicianIsolatedReportDraft
import com.solbevan.mobile.domain.model.TechnicianIsolatedReportMode

/** Phone-check values as the report stores them, with their labels. */
internal val phoneCheckOptions = listOf("NR" to "Non renseigne", "OK" to "Conforme", "NOK" to "Non conforme")

/** Signature states (the values the submit check accepts), with their labels. */
internal val signatureStatusOptions = listOf(
    "0" to "Non signe", "1" to "Signe", "2" to "Client absent", "3" to "Refus de signer", "4" to "Signature differee", "5" to "Autre",
)

/**
 * Isolated reports: the history and the "new report" entry, the installation search, then the
 * report on the chosen installation (draft fields, materials, photos, signature) and its submit.
 */
@Composable
fun TechnicianIsolatedReportScreen(
    state: TechnicianIsolatedReportUiState,
    onBack: () -> Unit,
    onLoadTechnicalData: suspend (Long) -> TechnicalData?,
    onRefresh: () -> Unit,
    onOpenInstallationSearch: () -> Unit,
    onCloseToMain: () -> Unit,
    onSearchQueryChange: (String) -> Unit,
    onOpenReportForInstallation: (InstallationListItem) -> Unit,
    onDraftInstallationChange: (TechnicianIsolatedReportDraft.() -> TechnicianIsolatedReportDraft) -> Unit,
    onMaterialQueryChange: (String) -> Unit,
    onMaterialQuantityChange: (String) -> Unit,
    onMaterialArticleSelected: (TechnicianInterventionArticleOption) -> Unit,
    onScanMaterialArticle: () -> Unit,
    onAddMaterialLine: () -> Unit,
    onRemoveMaterialLine: (String) -> Unit,
    onPickFromGallery: () -> Unit,
    onOpenCamera: () -> Unit,
    onRemovePhoto: (String) -> Unit,
    onSubmitReport: () -> Unit,
    onDismissError: () -> Unit,
    onDismissSuccess: () -> Unit,
) {
    // A single LazyColumn holds the header, the messages and the rows of every mode, so they all
    // scroll together; each piece is one item or one items() block.
    Surface(modifier = Modifier.fillMaxSize()) {
        LazyColumn(modifier = Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item {
                Row {
                    // In MAIN mode the back button leaves through onBack; in search or report mode
                    // it calls onCloseToMain, so back from those modes returns to the main list
                    // instead of leaving the screen.
                    TextButton(onClick = if (state.mode == TechnicianIsolatedReportMode.MAIN) onBack else onCloseToMain) { Text("Retour") }
                    Text("Rapports isoles", style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(top = 10.dp))
                }
            }
            // Error and success rows stay above the content until their OK button calls the
            // matching dismiss callback, and both can be shown at the same time.
            state.errorMessage?.let { message -> item { MessageRow(message, onDismissError) } }
            state.successMessage?.let { message -> item { MessageRow(message, onDismissSuccess) } }
            when {
                // accessDenied is tested before mode, so a denied user sees only this line under
                // the header and messages, whatever mode the state holds.
                state.accessDenied -> item { Text("Acces aux rapports isoles non autorise.") }
                state.mode == TechnicianIsolatedReportMode.MAIN -> {
                    item {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            OutlinedButton(onClick = onRefresh) { Text("Actualiser") }
                            // The new-report entry appears only when canCreate is true, while
                            // refresh is always offered.
                            if (state.canCreate) Button(onClick = onOpenInstallationSearch) { Text("Nouveau rapport") }
                        }
                    }
                    // With canViewHistory false the whole section is left out, including its
                    // error, loading and empty lines.
                    if (state.canViewHistory) {
                        item { Text("Historique", fontWeight = FontWeight.Bold) }
                        state.historyErrorMessage?.let { item { Text(it, color = MaterialTheme.colorScheme.error) } }
                        // The loading text shows only while nothing is listed yet, so a refresh
                        // over an existing history keeps the old rows. The empty text below waits
                        // for historyLoaded, so it does not appear before a load has finished.
                        if (state.isLoadingHistory && state.history.isEmpty()) item { Text("Chargement...") }
                        if (state.historyLoaded && state.history.isEmpty()) item { Text("Aucun rapport isole.") }
                        // Lazy keys must be unique in the list. Joining id and reportId (id 7 and
                        // reportId 31 give "7-31") keeps two entries apart when one of the two
                        // values repeats.
                        items(state.history, key = { "${it.id}-${it.reportId}" }) { report ->
                            Card(modifier = Modifier.fillMaxWidth()) {
                                Column(modifier = Modifier.padding(10.dp)) {
                                    Text(report.displayReportNumber, fontWeight = FontWeight.Bold)
                                    Text(report.displayInstallation)
                                    Text("${report.displayDate} · ${report.displaySyncStatus}")
                                    if (report.summaryText.isNotBlank()) Text(report.summaryText)
                                }
                            }
                        }
                    }
                }
                state.mode == TechnicianIsolatedReportMode.INSTALLATION_SEARCH -> {
                    item {
                        // Each keystroke goes out through onSearchQueryChange, and matches come
                        // back in state.installationSearchResults; this screen does no filtering
                        // itself.
                        OutlinedTextField(value = state.searchQuery, onValueChange = onSearchQueryChange, singleLine = true,
                            label = { Text("Rechercher une installation") }, modifier = Modifier.fillMaxWidth())
                    }
                    if (state.isSearchingInstallations) item { Text("Recherche...") }
                    state.searchErrorMessage?.let { item { Text(it, color = MaterialTheme.colorScheme.error) } }
                    items(state.installationSearchResults, key = { it.id }) { installation ->
                        Card(modifier = Modifier.fillMaxWidth()) {
                            Column(modifier = Modifier.padding(10.dp)) {
                                // trim drops the joining space when one part is blank, so code
                                // "A12" with a blank name gives "A12".
                                Text("${installation.code} ${installation.name}".trim(), fontWeight = FontWeight.Bold)
                                // Blank parts are dropped before joining, so parts "A", blank, "C"
                                // give "A C" with no double space.
                                Text(listOf(installation.address, installation.postalCode, installation.city).filter { it.isNotBlank() }.joinToString(" "))
                                // The whole InstallationListItem is passed on, not only its id.
                                Button(onClick = { onOpenReportForInstallation(installation) }) { Text("Rediger") }
                            }
                        }
                    }
                }
                else -> {
                    // This branch covers every mode other than MAIN and INSTALLATION_SEARCH, and
                    // it edits state.draft.
                    val draft = state.draft
                    // The summary row exists only when the draft has an installation; its content
                    // is built by isolatedReportInstallationSummary from that installation and the
                    // technical-data loader.
                    draft.installation?.let { item(content = isolatedReportInstallationSummary(it, onLoadTechnicalData)) }
                    // IsolatedReportDetailItem returns content that is then called with this
                    // item's scope as receiver; its edits are forwarded as draft transforms.
                    item { IsolatedReportDetailItem(draft) { transform -> onDraftInstallationChange(transform) }(this) }
                    item { Text("Materiel (${state.selectedMaterialKind.label})", fontWeight = FontWeight.Bold) }
                    // Rows are keyed by line id, and removal sends that same id, so the key and
                    // the removed line always match.
                    items(draft.materials, key = { it.id }) { line ->
                        Row {
                            Text("${line.articleId} ${line.label} x ${line.quantity}".trim(), modifier = Modifier.weight(1f).padding(top = 12.dp))
                            TextButton(onClick = { onRemoveMaterialLine(line.id) }) { Text("Retirer") }
                        }
                    }
                    item {
                        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            OutlinedTextField(value = state.materialQuery, onValueChange = onMaterialQueryChange, singleLine = true,
                                label = { Text("Article ou libelle") }, modifier = Modifier.fillMaxWidth())
                            // Suggestions need a non-blank query, leave out an exact articleId
                            // match, match id or label case-insensitively, and are capped at five.
                            // For example, query "12" keeps article "123" and drops article "12"
                            // itself.
                            state.articleOptions.filter { option ->
                                state.materialQuery.isNotBlank() && option.articleId != state.materialQuery &&
                                    (option.articleId.contains(state.materialQuery, true) || option.label.contains(state.materialQuery, true))
                            }.take(5).forEach { option ->
                                TextButton(onClick = { onMaterialArticleSelected(option) }) { Text(option.displayLabel) }
                            }
                            // The quantity stays as the raw text typed; adding the line is left to
                            // onAddMaterialLine.
                            OutlinedTextField(value = state.materialQuantity, onValueChange = onMaterialQuantityChange, singleLine = true,
                                label = { Text("Quantite") }, modifier = Modifier.fillMaxWidth())
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                OutlinedButton(onClick = onScanMaterialArticle) { Text("Scanner") }
                                OutlinedButton(onClick = onAddMaterialLine) { Text("Ajouter materiel") }
                            }
                        }
                    }
                    // The header shows the photo count out of 4.
                    item { Text("Photos (${draft.photos.size}/4)", fontWeight = FontWeight.Bold) }
                    if (state.photoBusyMessage.isNotBlank()) item { Text(state.photoBusyMessage) }
                    items(draft.photos, key = { it.id }) { photo ->
                        Row {
                            Text(photo.filename, modifier = Modifier.weight(1f).padding(top = 12.dp))
                            TextButton(onClick = { onRemovePhoto(photo.id) }) { Text("Supprimer") }
                        }
                    }
                    item {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Both photo sources are disabled while photoBusy is true, so a second
                            // pick cannot start while one is still running.
                            OutlinedButton(onClick = onPickFromGallery, enabled = !state.photoBusy) { Text("Galerie") }
                            OutlinedButton(onClick = onOpenCamera, enabled = !state.photoBusy) { Text("Appareil photo") }
                        }
                    }
                    item {
                        // Submitting is gated only by state.canSubmit; the label switches to
                        // "Envoi..." while submitting is true.
                        Button(onClick = onSubmitReport, enabled = state.canSubmit, modifier = Modifier.fillMaxWidth()) {
                            Text(if (state.submitting) "Envoi..." else "Envoyer le rapport")
                        }
                    }
                }
            }
        }
    }
}

/**
 * A message card with an OK button that calls onDismiss; the screen uses it for both error and
 * success messages.
 */
@Composable
private fun MessageRow(message: String, onDismiss: () -> Unit) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Row(modifier = Modifier.padding(8.dp)) {
            Text(message, modifier = Modifier.weight(1f))
            TextButton(onClick = onDismiss) { Text("OK") }
        }
    }
}

/** The chosen installation: code, name, sector, address and access notes. */
@Composable
internal fun InstallationSummaryBlock(
    installation: InstallationListItem,
    onLoadTechnicalData: suspend (Long) -> TechnicalData?,
) {
    // Code and name, sector and address are always shown; the access notes appear only when they
    // are not blank.
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(10.dp)) {
            Text("${installation.code} ${installation.name}".trim(), fontWeight = FontWeight.Bold)
            Text("Secteur: ${installation.sector}")
            Text(listOf(installation.address, installation.postalCode, installation.city).filter { it.isNotBlank() }.joinToString(" "))
            if (installation.accessInfo.isNotBlank()) Text(installation.accessInfo)
        }
    }
}

/**
 * A full-width text field that stays single-line only for the default minLines of 1.
 */
@Composable
internal fun EditField(label: String, value: String, minLines: Int = 1, onValueChange: (String) -> Unit) {
    // singleLine follows minLines, so minLines 3 gives a field that can wrap and grow.
    OutlinedTextField(value = value, onValueChange = onValueChange, label = { Text(label) }, minLines = minLines,
        singleLine = minLines == 1, modifier = Modifier.fillMaxWidth())
}

/**
 * A field that shows a value with no way to edit it.
 */
@Composable
internal fun ReadOnlyField(label: String, value: String) {
    // readOnly together with an empty onValueChange means typing never changes the value.
    OutlinedTextField(value = value, onValueChange = {}, readOnly = true, label = { Text(label) }, modifier = Modifier.fillMaxWidth())
}

/** A value picked among [options] (stored value to label); the stored value is what is passed on. */
@Composable
internal fun DropdownField(label: String, value: String, options: List<Pair<String, String>>, onSelected: (String) -> Unit) {
    // Whether the menu is open is remembered per call site and survives recomposition.
    var expanded by remember { mutableStateOf(false) }
    OutlinedButton(onClick = { expanded = true }, modifier = Modifier.fillMaxWidth()) {
        // The button shows the label of the matching option, or the raw value when none matches.
        // With phoneCheckOptions, value "OK" shows "Conforme", while an unknown "X" shows "X".
        Text("$label: ${options.firstOrNull { it.first == value }?.second ?: value}")
    }
    // The menu closes both on outside dismiss and on selection; a selection passes on the stored
    // value, not the label.
    DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
        options.forEach { (optionValue, optionLabel) ->
            DropdownMenuItem(text = { Text(optionLabel) }, onClick = {
                expanded = false
                onSelected(optionValue)
            })
        }
    }
}

package com.solbevan.mobile.presentation.technician

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.*
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.solbevan.mobile.domain.model.MaintenanceDateFilter
import com.solbevan.mobile.domain.model.MaintenanceDoneItem
import com.solbevan.mobile.domain.model.MaintenanceInstallation
import com.solbevan.mobile.domain.model.MaintenanceListTab
import com.solbevan.mobile.domain.model.MaintenanceSearchMode
import com.solbevan.mobile.domain.model.TechnicalData
import com.solbevan.mobile.presentation.shared.InstallationLocationButton
import com.solbevan.mobile.presentation.shared.toInstallationLocationTarget
import com.solbevan.mobile.presentation.technical.TechnicalDataButton

/**
 * Stateless screen apart from the filter-panel toggle. Every control reads its value from uiState
 * and reports changes through a callback, so a tab, chip or text field only moves once the caller
 * pushes an updated uiState back in. The same onLoadTechnicalData loader is passed unchanged to
 * every card in both lists.
 */
@OptIn(ExperimentalLayoutApi::class, ExperimentalMaterial3Api::class)
@Composable
fun TechnicienMaintenanceScreen(
    uiState: TechnicianMaintenanceUiState,
    onBack: () -> Unit,
    onLoadTechnicalData: suspend (Long) -> TechnicalData?,
    onRefresh: () -> Unit,
    onSearchModeSelected: (MaintenanceSearchMode) -> Unit,
    onTabSelected: (MaintenanceListTab) -> Unit,
    onDateFilterSelected: (MaintenanceDateFilter) -> Unit,
    onSearchQueryChange: (String) -> Unit,
    onToggleMultiSelectionMode: () -> Unit,
    onToggleInstallationSelection: (Long) -> Unit,
    onInstallationClick: (Long) -> Unit,
    onDoneMaintenanceClick: (MaintenanceDoneItem) -> Unit,
    onOpenBatch: () -> Unit,
    onRetryDoneMaintenances: () -> Unit,
    onDismissError: () -> Unit,
    onDismissSuccess: () -> Unit
) {
    // Kept outside uiState and held with rememberSaveable, so an open or closed panel survives
    // configuration changes and recreation from saved state without the caller knowing about it.
    var filtersExpanded by rememberSaveable { mutableStateOf(false) }

    // The top bar is built before the forbidden check, so back and refresh stay usable even when
    // access is refused.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Maintenance") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Default.ArrowBack, contentDescription = "Retour")
                    }
                },
                actions = {
                    IconButton(onClick = onRefresh) {
                        Icon(Icons.Default.Refresh, contentDescription = "Rafraichir")
                    }
                }
            )
        }
    ) { padding ->
        if (uiState.isForbidden) {
            // With isForbidden set, only this message is drawn, and no tabs, filters or lists
            // appear.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "Acces technicien maintenance non autorise.",
                    style = MaterialTheme.typography.titleMedium
                )
            }
            // Leaves the Scaffold content lambda early, which is what keeps the rest of the body
            // from composing for a forbidden user.
            return@Scaffold
        }

        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 16.dp)
        ) {
            // The error and success cards are independent, so both can show at once, error above
            // success. Each one disappears only when the caller clears its message after the
            // dismiss callback.
            uiState.errorMessage?.let { message ->
                MessageCard(
                    message = message,
                    actionLabel = "Fermer",
                    onAction = onDismissError,
                    testTag = "maintenance_error"
                )
            }
            uiState.successMessage?.let { message ->
                MessageCard(
                    message = message,
                    actionLabel = "OK",
                    onAction = onDismissSuccess,
                    testTag = "maintenance_success"
                )
            }

            val tabs = buildList {
                if (uiState.canViewTodo) add(MaintenanceListTab.TODO)
                if (uiState.canViewHistory) add(MaintenanceListTab.DONE)
            }
            if (tabs.isNotEmpty()) {
                TabRow(selectedTabIndex = tabs.indexOf(uiState.selectedTab).coerceAtLeast(0)) {
                    tabs.forEach { tab ->
                        Tab(
                            selected = uiState.selectedTab == tab,
                            onClick = { onTabSelected(tab) },
                            text = { Text(if (tab == MaintenanceListTab.TODO) "A faire" else "Faites") }
                        )
                    }
                }
            }

            // The displayed count is only shown separately when a search or date filter narrows the list.
            val countText = when {
                uiState.selectedTab == MaintenanceListTab.DONE ->
                    "Effectuees: ${uiState.visibleDoneMaintenances.size}"
                uiState.searchQuery.isBlank() &&
                    uiState.selectedDateFilter == com.solbevan.mobile.domain.model.MaintenanceDateFilter.ALL ->
                    "A faire: ${uiState.todoCount}"
                else -> "A faire: ${uiState.todoCount} | Affichees: ${uiState.visibleInstallations.size}"
            }

            Spacer(modifier = Modifier.height(12.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = countText,
                    modifier = Modifier
                        .weight(1f)
                        .testTag("maintenance_count"),
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodyMedium
                )
                // Toggles the local panel flag only and calls no callback. The arrow icon mirrors
                // the flag, so it points up while the panel is open.
                TextButton(
                    onClick = { filtersExpanded = !filtersExpanded },
                    modifier = Modifier.testTag("maintenance_filters_toggle")
                ) {
                    Text("Filtres")
                    Icon(
                        imageVector = if (filtersExpanded) {
                            Icons.Default.ExpandLess
                        } else {
                            Icons.Default.ExpandMore
                        },
                        contentDescription = null
                    )
                }
            }

            Spacer(modifier = Modifier.height(12.dp))
            if (filtersExpanded) {
                if (uiState.selectedTab == MaintenanceListTab.TODO) {
                    FlowRow(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        SearchModeChip(
                            label = "Local",
                            selected = uiState.searchMode == MaintenanceSearchMode.LOCAL,
                            onClick = { onSearchModeSelected(MaintenanceSearchMode.LOCAL) },
                            testTag = "maintenance_mode_local"
                        )
                        SearchModeChip(
                            label = "Externe",
                            selected = uiState.searchMode == MaintenanceSearchMode.EXTERNAL,
                            onClick = { onSearchModeSelected(MaintenanceSearchMode.EXTERNAL) },
                            testTag = "maintenance_mode_external"
                        )
                    }
                    Spacer(modifier = Modifier.height(12.dp))
                }

                // The field shows uiState.searchQuery rather than its own state, so each keystroke
                // must come back through onSearchQueryChange and a new uiState before the text
                // visibly changes.
                OutlinedTextField(
                    value = uiState.searchQuery,
                    onValueChange = onSearchQueryChange,
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("maintenance_search_input"),
                    label = { Text("Recherche") },
                    singleLine = true
                )

                Spacer(modifier = Modifier.height(12.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Each chip gets weight 1f, so all chips share the row width equally. The
                    // short compactLabel text is used here so that four or five chips fit on one
                    // line.
                    visibleDateFilters(uiState.selectedTab).forEach { filter ->
                        FilterChip(
                            selected = uiState.selectedDateFilter == filter,
                            onClick = { onDateFilterSelected(filter) },
                            label = { Text(filter.compactLabel()) },
                            modifier = Modifier.weight(1f)
                        )
                    }
                }

                // The Multi/Batch controls appear only with the multi-maintenance permission.
                // Multi toggles selection mode, and its label switches to a cancel text while the
                // mode is active.
                if (uiState.canUseMultiMaintenance) {
                    Spacer(modifier = Modifier.height(12.dp))
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            OutlinedButton(
                                onClick = onToggleMultiSelectionMode,
                                modifier = Modifier
                                    .weight(1f)
                                    .heightIn(min = 48.dp)
                                    .testTag("maintenance_multi_toggle")
                            ) {
                                Text(
                                    if (uiState.isMultiSelectionMode) {
                                        "Annuler selection"
                                    } else {
                                        "Multi"
                                    }
                                )
                            }
                            // Batch stays disabled until uiState.canOpenBatch allows it; this
                            // screen does not decide when a batch can be opened.
                            Button(
                                onClick = onOpenBatch,
                                enabled = uiState.canOpenBatch,
                                modifier = Modifier
                                    .weight(1f)
                                    .heightIn(min = 48.dp)
                                    .testTag("maintenance_batch_open")
                            ) {
                                Text("Batch")
                            }
                        }
                        if (uiState.isMultiSelectionMode) {
                            Text(
                                text = "${uiState.selectedInstallationIds.size} selection(s)",
                                style = MaterialTheme.typography.bodyMedium
                            )
                        }
                    }
                }
            } else {
                // When the panel is closed, active filters are condensed into one ellipsized line.
                // It is hidden when collapsedFiltersSummary returns an empty string, meaning no
                // filter differs from its default.
                val summary = collapsedFiltersSummary(uiState)
                if (summary.isNotBlank()) {
                    Text(
                        text = summary,
                        modifier = Modifier.testTag("maintenance_filters_summary"),
                        style = MaterialTheme.typography.bodySmall,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                }
                // Repeats the selection count from the expanded panel, but only when the
                // permission is also present, so a selection-mode flag without permission shows
                // nothing.
                if (uiState.isMultiSelectionMode && uiState.canUseMultiMaintenance) {
                    Text(
                        text = "${uiState.selectedInstallationIds.size} selection(s)",
                        style = MaterialTheme.typography.bodyMedium
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                }
            }

            Spacer(modifier = Modifier.height(12.dp))
            // The DONE tab delegates all of its loading, error and empty handling to
            // DoneMaintenancesContent. The remaining branches apply only to the installation list.
            if (uiState.selectedTab == MaintenanceListTab.DONE) {
                DoneMaintenancesContent(
                    uiState = uiState,
                    onOpen = onDoneMaintenanceClick,
                    onLoadTechnicalData = onLoadTechnicalData,
                    onRetry = onRetryDoneMaintenances
                )
            } else if (uiState.isLoading && uiState.visibleInstallations.isEmpty()) {
                // The spinner replaces the list only while nothing is displayed yet. A refresh
                // that already has installations keeps showing them instead of blanking the
                // screen.
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator()
                }
            } else if (uiState.visibleInstallations.isEmpty()) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    Text("Aucune maintenance disponible.")
                }
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(bottom = 24.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Items are keyed by installation id, so any remembered state inside a card
                    // follows its installation when the list is reordered or filtered. LazyColumn
                    // throws on duplicate keys, so ids must be unique within visibleInstallations.
                    items(items = uiState.visibleInstallations, key = { it.id }) { installation ->
                        MaintenanceInstallationCard(
                            installation = installation,
                            tab = uiState.selectedTab,
                            selectionEnabled = uiState.isMultiSelectionMode,
                            selected = installation.id in uiState.selectedInstallationIds,
                            onToggleSelection = { onToggleInstallationSelection(installation.id) },
                            onOpen = { onInstallationClick(installation.id) },
                            onLoadTechnicalData = onLoadTechnicalData
                        )
                    }
                }
            }
        }
    }
}

/**
 * Builds the one-line description of active filters shown when the panel is collapsed, adding a
 * part only when its value differs from its default. The date filter uses the full, tab-dependent
 * label rather than the compact chip text.
 */
private fun collapsedFiltersSummary(uiState: TechnicianMaintenanceUiState): String {
    val parts = buildList {
        if (
            uiState.selectedTab == MaintenanceListTab.TODO &&
            uiState.searchMode == MaintenanceSearchMode.EXTERNAL
        ) {
            add("Mode: Externe")
        }
        if (uiState.searchQuery.isNotBlank()) {
            add("Recherche: ${uiState.searchQuery.trim()}")
        }
        if (uiState.selectedDateFilter != MaintenanceDateFilter.ALL) {
            add("Filtre: ${uiState.selectedDateFilter.label(uiState.selectedTab)}")
        }
    }
    return if (parts.isEmpty()) "" else parts.joinToString(" | ", prefix = "Filtres actifs: ")
}

/**
 * Chooses one of four states for the history tab, and the order of the when branches decides which
 * one wins when several flags are set at once.
 */
@Composable
private fun DoneMaintenancesContent(
    uiState: TechnicianMaintenanceUiState,
    onOpen: (MaintenanceDoneItem) -> Unit,
    onLoadTechnicalData: suspend (Long) -> TechnicalData?,
    onRetry: () -> Unit
) {
    when {
        uiState.doneMaintenancesLoading && uiState.visibleDoneMaintenances.isEmpty() -> {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    CircularProgressIndicator()
                    Spacer(modifier = Modifier.height(12.dp))
                    Text("Chargement des maintenances faites...")
                }
            }
        }
        // Checked before the empty case, so a failed load shows the error with a retry action
        // instead of the "nothing to show" text. Loading with an empty list still takes precedence
        // over an error.
        uiState.doneMaintenancesError != null -> {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                MessageCard(
                    message = uiState.doneMaintenancesError,
                    actionLabel = "Reessayer",
                    onAction = onRetry,
                    testTag = "maintenance_done_error"
                )
            }
        }
        uiState.visibleDoneMaintenances.isEmpty() -> {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                Text("Aucune maintenance faite a afficher pour ce technicien.")
            }
        }
        else -> {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Items with a blank eventId fall back to reportId for their key. The resulting
                // key must be unique across the list, because LazyColumn rejects duplicates.
                items(uiState.visibleDoneMaintenances, key = { it.eventId.ifBlank { it.reportId } }) { item ->
                    DoneMaintenanceCard(
                        item = item,
                        onOpen = { onOpen(item) },
                        onLoadTechnicalData = onLoadTechnicalData
                    )
                }
            }
        }
    }
}

/**
 * Card for one completed maintenance. Both the whole card and the "Ouvrir" button call the same
 * onOpen. Its test tag uses the same eventId-or-reportId fallback as the list key, so tests can
 * locate a card by that identifier.
 */
@Composable
internal fun DoneMaintenanceCard(
    item: MaintenanceDoneItem,
    onOpen: () -> Unit,
    onLoadTechnicalData: suspend (Long) -> TechnicalData?
) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onOpen)
            .testTag("maintenance_done_item_${item.eventId.ifBlank { item.reportId }}")
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = item.displayReport,
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        text = "${item.installationCode} - ${item.installationName}".trim(' ', '-'),
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
                TextButton(onClick = onOpen) {
                    Text("Ouvrir")
                }
            }
            Spacer(modifier = Modifier.height(8.dp))
            HorizontalDivider()
            Spacer(modifier = Modifier.height(8.dp))
            InfoLine("Date", item.displayDate)
            InfoLine("Secteur", item.sector)
            // Postal code and city are joined with a space after blank values are dropped. If both
            // are blank, InfoLine shows "-".
            InfoLine("NPA / Ville", listOf(item.postalCode, item.city).filter(String::isNotBlank).joinToString(" "))
            InfoLine("Source", item.displaySource)
            TechnicalDataButton(
                installationId = item.installationId,
                onLoadTechnicalData = onLoadTechnicalData,
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp)
            )
        }
    }
}

/**
 * A FilterChip with a test tag attached, so the mode chips can be found by tag in UI tests.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SearchModeChip(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    testTag: String
) {
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = { Text(label) },
        modifier = Modifier.testTag(testTag)
    )
}

/**
 * Card for one installation. In selection mode the card itself stops responding to taps and shows
 * a checkbox, so a tap can never open a report while choosing items for a batch. Outside selection
 * mode it shows an action row. Date, counter, operator and note lines fall back through
 * alternative fields, and blank values become "-" through InfoLine.
 */
@Composable
private fun MaintenanceInstallationCard(
    installation: MaintenanceInstallation,
    tab: MaintenanceListTab,
    selectionEnabled: Boolean,
    selected: Boolean,
    onToggleSelection: () -> Unit,
    onOpen: () -> Unit,
    onLoadTechnicalData: suspend (Long) -> TechnicalData?
) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = !selectionEnabled, onClick = onOpen)
            .testTag("maintenance_item_${installation.id}")
    ) {
        Column(modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                if (selectionEnabled) {
                    // The checkbox ignores the new value it reports and just asks to toggle this
                    // id. Its checked state comes only from selectedInstallationIds passed in by
                    // the caller.
                    Checkbox(
                        checked = selected,
                        onCheckedChange = { onToggleSelection() }
                    )
                }
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = "${installation.code} - ${installation.name}",
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.Bold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2
                    )
                    // Builds the location line from the sector and a "postal city" pair, dropping
                    // blank parts at both levels. Example: sector "Nord", postal "1200", city ""
                    // gives "Nord - 1200"; all blank hides the line.
                    val location = listOf(
                        installation.sector,
                        listOf(installation.postalCode, installation.city)
                            .filter(String::isNotBlank)
                            .joinToString(" ")
                    )
                        .filter(String::isNotBlank)
                        .joinToString(" - ")
                    if (location.isNotBlank()) {
                        Text(
                            text = location,
                            style = MaterialTheme.typography.bodySmall,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                    }
                    if (installation.address.isNotBlank()) {
                        Text(
                            text = installation.address,
                            style = MaterialTheme.typography.bodySmall,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                    }
                }
            }

            // The open, location and technical-data actions are hidden in selection mode, so the
            // only interaction left there is the checkbox.
            if (!selectionEnabled) {
                Spacer(modifier = Modifier.height(2.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = if (tab == MaintenanceListTab.DONE) "Historique" else "Ouvrir rapport",
                        modifier = Modifier
                            .clickable(onClick = onOpen, role = Role.Button)
                            .padding(horizontal = 4.dp, vertical = 2.dp),
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.bodySmall
                    )
                    com.solbevan.mobile.presentation.shared.InstallationLocationButton(
                        target = installation.toInstallationLocationTarget(),
                        label = "Localisation",
                        compact = true
                    )
                    TechnicalDataButton(
                        installationId = installation.id,
                        onLoadTechnicalData = onLoadTechnicalData,
                        compact = true
                    )
                }
            }
            Spacer(modifier = Modifier.height(6.dp))
            HorizontalDivider()
            Spacer(modifier = Modifier.height(6.dp))
            if (tab == MaintenanceListTab.TODO) {
                // The first non-blank of theoreticalDate, nextMaintenanceDate and maintenanceDate
                // is used. If all three are blank, InfoLine displays "-".
                InfoLine(
                    label = "Date theorique",
                    value = installation.theoreticalDate
                        .ifBlank { installation.nextMaintenanceDate }
                        .ifBlank { installation.maintenanceDate }
                )
                InfoLine(
                    label = "Compteur maintenance",
                    value = maintenanceProgressLabel(installation)
                )
                InfoLine(
                    label = "Debut contrat",
                    value = installation.maintenanceContractStartDateLabel
                        .ifBlank { installation.maintenanceContractStartDate }
                )
                // A preformatted label from the model is preferred. Otherwise the raw mode is
                // mapped by maintenanceStartModeLabel, whose empty result for unknown values ends
                // up shown as "-".
                InfoLine(
                    label = "Type installation",
                    value = installation.maintenanceStartModeLabel
                        .ifBlank { maintenanceStartModeLabel(installation.maintenanceStartMode) }
                )
                // The nullable flag gives three states, so a missing value reads "Inconnu" instead
                // of being shown as "Non".
                InfoLine(
                    label = "Contrat actif",
                    value = when (installation.maintenanceContractActive) {
                        true -> "Oui"
                        false -> "Non"
                        null -> "Inconnu"
                    }
                )
            } else {
                InfoLine(
                    label = "Derniere maintenance",
                    value = installation.lastMaintenanceDate.ifBlank { installation.maintenanceDate }
                )
                InfoLine(
                    label = "Compteur maintenance",
                    value = installation.maintenanceDoneThisYear.ifBlank { "0" }
                )
            }
            if (installation.accessInfo.isNotBlank()) {
                InfoLine("Acces", installation.accessInfo)
            }
            // An active transfer takes precedence over the regular assignment.
            val transferOperator = installation.activeMaintenanceTransfer
            // The fallback works per field, not as a whole. For example, a transfer with
            // operatorName "Dupont" but a blank operatorCode is shown with the assigned
            // technician's code, as "Dupont - <assigned code>".
            val operatorLabel = listOf(
                transferOperator?.operatorName.orEmpty().ifBlank { installation.assignedTechnicianName },
                transferOperator?.operatorCode.orEmpty().ifBlank { installation.assignedTechnicianCode }
            )
                .filter(String::isNotBlank)
                .joinToString(" - ")
            // maintenanceAssignmentLabel is used only when neither the transfer nor the assigned
            // technician supplies a name or code, and the line is omitted if that is blank as
            // well.
            val maintenanceOperatorLabel = operatorLabel.ifBlank { installation.maintenanceAssignmentLabel }
            if (maintenanceOperatorLabel.isNotBlank()) {
                InfoLine("Technicien maintenance", maintenanceOperatorLabel)
            }
            // The end date comes from the transfer when present, otherwise from
            // maintenanceAssignmentUntil. Either source is shown under the same transfer label.
            val transferEndDate = transferOperator?.endsOn.orEmpty().ifBlank { installation.maintenanceAssignmentUntil }
            if (transferEndDate.isNotBlank()) {
                InfoLine("Transfert jusqu'au", transferEndDate)
            }
            if (installation.observationPda.isNotBlank()) {
                InfoLine("Observation PDA", installation.observationPda)
            }
            // note is preferred, with personalNote as the fallback, and the line appears only if
            // one of them is non-blank.
            if (installation.note.ifBlank { installation.personalNote }.isNotBlank()) {
                InfoLine("Note", installation.note.ifBlank { installation.personalNote })
            }
        }
    }
}

/**
 * Shared banner holding a message and one action button. The screen uses it for errors, success
 * messages and the history-load error with retry. Its bottom padding spaces it from whatever
 * follows, and the test tag tells the instances apart in UI tests.
 */
@Composable
fun MessageCard(
    message: String,
    actionLabel: String,
    onAction: () -> Unit,
    testTag: String
) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 12.dp)
            .testTag(testTag)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = message,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyMedium
            )
            TextButton(onClick = onAction) {
                Text(actionLabel)
            }
        }
    }
}

/**
 * Draws a single "label: value" line, truncated with an ellipsis. A blank value is shown as "-",
 * which lets callers pass empty fallbacks straight through.
 */
@Composable
fun InfoLine(label: String, value: String) {
    Text(
        text = "$label: ${value.ifBlank { "-" }}",
        style = MaterialTheme.typography.bodySmall,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1
    )
}

/**
 * Normalises by trimming and lowercasing, then accepts French and English spellings. For example,
 * " Reprise " becomes "reprise", which maps to "Installation reprise". Any other value returns an
 * empty string, which callers treat as missing.
 */
internal fun maintenanceStartModeLabel(value: String): String =
    when (value.trim().lowercase()) {
        "neuf", "neuve", "new" -> "Installation neuve"
        "repris", "reprise", "takeover" -> "Installation reprise"
        else -> ""
    }

/**
 * Formats "done / target", with a blank done count shown as "0". The target is taken from
 * maintenanceVisitsDueTarget, then maintenanceVisitsTarget, then "-".
 */
internal fun maintenanceProgressLabel(installation: MaintenanceInstallation): String {
    val doneText = installation.maintenanceDoneThisYear.ifBlank { "0" }
    val target = installation.maintenanceVisitsDueTarget
        .ifBlank { installation.maintenanceVisitsTarget }
        .ifBlank { "-" }
    val base = "$doneText / $target"
    // The next-visit suffix is added only for an adjusted target whose index parses to a positive
    // integer. Example: done "1", due target "", target "3", adjusted, index " 2 " gives "1 / 3
    // (prochaine visite no 2)". An index of "0" or "abc" leaves just "1 / 3".
    val nextIndex = installation.nextMaintenanceIndex.trim().toIntOrNull()
    return if (installation.maintenanceVisitsTargetAdjusted && nextIndex != null && nextIndex > 0) {
        "$base (prochaine visite no $nextIndex)"
    } else {
        base
    }
}

// The history tab has no overdue filter.
private fun visibleDateFilters(tab: MaintenanceListTab): List<MaintenanceDateFilter> =
    if (tab == MaintenanceListTab.DONE) {
        listOf(
            MaintenanceDateFilter.ALL,
            MaintenanceDateFilter.THIS_MONTH,
            MaintenanceDateFilter.THIS_WEEK,
            MaintenanceDateFilter.NEXT_30
        )
    } else {
        MaintenanceDateFilter.entries
    }

private fun MaintenanceDateFilter.label(tab: MaintenanceListTab): String =
    when (this) {
        MaintenanceDateFilter.ALL -> "Tout"
        MaintenanceDateFilter.OVERDUE -> "En retard"
        MaintenanceDateFilter.THIS_MONTH -> "Ce mois"
        MaintenanceDateFilter.THIS_WEEK -> "Cette semaine"
        MaintenanceDateFilter.NEXT_30 -> if (tab == MaintenanceListTab.DONE) {
            "30 derniers jours"
        } else {
            "30 prochains jours"
        }
    }

/**
 * Short chip texts for the equal-width filter row. Unlike label, they do not depend on the tab, so
 * NEXT_30 reads "30 j." on both tabs.
 */
internal fun MaintenanceDateFilter.compactLabel(): String =
    when (this) {
        MaintenanceDateFilter.ALL -> "Tout"
        MaintenanceDateFilter.OVERDUE -> "Retard"
        MaintenanceDateFilter.THIS_MONTH -> "Mois"
        MaintenanceDateFilter.THIS_WEEK -> "Sem."
        MaintenanceDateFilter.NEXT_30 -> "30 j."
    }

/*
 * Renders the technician safety study screen in Jetpack Compose: a tabbed, pull-to-refresh list of
 * studies and, once a study is selected, an editable detail form with a checklist. Everything
 * shown comes from one TechnicianSafetyStudyUiState passed in by the caller, and every edit goes
 * back out through callbacks. The only state held here is the open help dialog and the scroll and
 * pull positions. Whether selectedDetail is null switches the whole screen between list and
 * detail, including the top bar title, the back behaviour and the refresh action. Draft text
 * fields send transform lambdas over TechnicianSafetyStudyDraft, while checklist rows send the
 * item's definitionCode with only the changed value set.
 */
package com.solbevan.mobile.presentation.technician

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedIconButton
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.solbevan.mobile.domain.model.InstallationReportChecklistHelp
import com.solbevan.mobile.domain.model.TechnicianSafetyChecklistItem
import com.solbevan.mobile.domain.model.TechnicianSafetyStudyDetail
import com.solbevan.mobile.domain.model.TechnicianSafetyStudyDraft
import com.solbevan.mobile.domain.model.TechnicianSafetyStudyListItem
import com.solbevan.mobile.domain.model.TechnicianSafetyStudyTab
import com.solbevan.mobile.presentation.shared.toInstallationLocationTarget

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Stateless entry point that takes the whole UI state and wires each callback to the part of the
 * screen that raises it. The content is picked in a fixed order: forbidden text first, then the
 * detail form when selectedDetail is non-null, otherwise the list.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TechnicianSafetyStudyScreen(
    uiState: TechnicianSafetyStudyUiState,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    onSelectTab: (TechnicianSafetyStudyTab) -> Unit,
    onOpenStudy: (TechnicianSafetyStudyListItem) -> Unit,
    onCloseDetail: () -> Unit,
    onUpdateDraft: ((TechnicianSafetyStudyDraft) -> TechnicianSafetyStudyDraft) -> Unit,
    onUpdateChecklistItem: (String, Boolean?, Boolean?, String?) -> Unit,
    onAddChecklistItem: () -> Unit,
    onRemoveChecklistItem: (String) -> Unit,
    onSaveDraft: () -> Unit,
    onComplete: () -> Unit,
    onDismissMessage: () -> Unit
) {
    // The top bar follows selectedDetail. With a study open, the title is singular and the back
    // arrow calls onCloseDetail, so the user returns to the list instead of leaving the screen.
    // With no study open, the back arrow calls onBack.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        if (uiState.selectedDetail != null) "Etude de securite" else "Etudes de securite"
                    )
                },
                navigationIcon = {
                    IconButton(
                        onClick = {
                            if (uiState.selectedDetail != null) onCloseDetail() else onBack()
                        }
                    ) {
                        Icon(
                            imageVector = Icons.Outlined.ArrowBack,
                            contentDescription = "Retour"
                        )
                    }
                },
                actions = {
                    if (uiState.selectedDetail == null) {
                        // Offered only on the list, and it shares onRefresh with the list's pull
                        // gesture, so both paths start the same reload.
                        IconButton(onClick = onRefresh) {
                            Icon(
                                imageVector = Icons.Outlined.Refresh,
                                contentDescription = "Rafraichir"
                            )
                        }
                    }
                }
            )
        }
    ) { innerPadding ->
        when {
            // isForbidden is checked first, so a refused account sees only this text: no message
            // cards, tabs or detail, even if those fields are also set.
            uiState.isForbidden -> {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(innerPadding)
                        .padding(16.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text("Etudes de securite non autorisees pour ce compte.")
                }
            }

            else -> {
                // Message cards sit above both the list and the detail in a fixed order: list
                // error, then action error, then success. Several can show at once.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(innerPadding)
                        .padding(horizontal = 16.dp)
                ) {
                    // Every card's button calls the same onDismissMessage with no argument, so
                    // which messages it clears is decided by the caller, not here.
                    uiState.listError?.let {
                        SafetyMessageCard(
                            message = it,
                            actionLabel = "Fermer",
                            onAction = onDismissMessage
                        )
                    }
                    uiState.actionError?.let {
                        SafetyMessageCard(
                            message = it,
                            actionLabel = "Fermer",
                            onAction = onDismissMessage
                        )
                    }
                    uiState.actionSuccess?.let {
                        SafetyMessageCard(
                            message = it,
                            actionLabel = "OK",
                            onAction = onDismissMessage
                        )
                    }

                    // Reading selectedDetail once into a local lets the null check smart-cast it
                    // for the call below.
                    val detail = uiState.selectedDetail
                    if (detail != null) {
                        // The detail and the draft are passed separately: the header shows the
                        // loaded detail, while every editable field reads and writes detailDraft.
                        SafetyStudyDetailContent(
                            detail = detail,
                            draft = uiState.detailDraft,
                            saving = uiState.isSaving,
                            completing = uiState.isSubmitting,
                            onUpdateDraft = onUpdateDraft,
                            onUpdateChecklistItem = onUpdateChecklistItem,
                            onAddChecklistItem = onAddChecklistItem,
                            onRemoveChecklistItem = onRemoveChecklistItem,
                            onSaveDraft = onSaveDraft,
                            onComplete = onComplete
                        )
                    } else {
                        SafetyStudyListContent(
                            uiState = uiState,
                            onRefresh = onRefresh,
                            onSelectTab = onSelectTab,
                            onOpenStudy = onOpenStudy
                        )
                    }
                }
            }
        }
    }
}

/**
 * Builds the tab row from the view permissions, then a pull-to-refresh list whose content is
 * chosen by a priority chain. These pieces are emitted into the caller's Column, so the Spacer and
 * the Box stack under the tabs.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
private fun SafetyStudyListContent(
    uiState: TechnicianSafetyStudyUiState,
    onRefresh: () -> Unit,
    onSelectTab: (TechnicianSafetyStudyTab) -> Unit,
    onOpenStudy: (TechnicianSafetyStudyListItem) -> Unit
) {
    val availableTabs = buildList {
        if (uiState.canViewTodo) add(TechnicianSafetyStudyTab.TODO)
        if (uiState.canViewHistory) add(TechnicianSafetyStudyTab.HISTORY)
    }
    if (availableTabs.isNotEmpty()) {
        // If selectedTab is not among availableTabs, indexOf returns -1, and coerceAtLeast(0)
        // points the indicator at the first tab instead of an invalid index.
        TabRow(
            selectedTabIndex = availableTabs.indexOf(uiState.selectedTab).coerceAtLeast(0)
        ) {
            availableTabs.forEach { tab ->
                Tab(
                    selected = uiState.selectedTab == tab,
                    onClick = { onSelectTab(tab) },
                    text = { SafetyStudyTabLabel(tab) }
                )
            }
        }
    }

    Spacer(modifier = Modifier.height(12.dp))
    // The pull state is bound to isRefreshing from uiState, so the indicator keeps spinning until
    // the caller clears that flag after onRefresh.
    val pullRefreshState = rememberPullRefreshState(
        refreshing = uiState.isRefreshing,
        onRefresh = onRefresh
    )

    // pullRefresh on the parent Box picks up the LazyColumn's nested scroll, so pulling down at
    // the top of the list starts a refresh.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .pullRefresh(pullRefreshState)
    ) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Branch order matters. The full-width spinner shows only while a load runs and the
            // current tab has never loaded, so reloading an already loaded tab keeps the old cards
            // visible under the pull indicator. Next come the no-tab message, then the per-tab
            // empty message, then the cards.
            if (uiState.isLoadingList && !uiState.currentListLoaded) {
                item { SafetyStudyLoadingItem() }
            } else if (availableTabs.isEmpty()) {
                item { SafetyStudyEmptyTabItem() }
            } else if (uiState.visibleItems.isEmpty()) {
                item { SafetyStudyNoItems(uiState) }
            } else {
                // Cards are keyed by study id. LazyColumn requires these keys to be unique within
                // visibleItems, and the keys let a card keep its place when the list changes.
                // History cards read "Consulter", to-do cards read "Ouvrir".
                items(uiState.visibleItems, key = { it.id }) { item ->
                    SafetyStudyListCard(
                        item = item,
                        actionLabel = if (uiState.selectedTab == TechnicianSafetyStudyTab.HISTORY) "Consulter" else "Ouvrir",
                        busy = uiState.isOpeningStudy,
                        onOpen = { onOpenStudy(item) }
                    )
                }
            }
        }

        // Emitted after the list so it draws on top, centred on the top edge.
        PullRefreshIndicator(
            refreshing = uiState.isRefreshing,
            state = pullRefreshState,
            modifier = Modifier.align(Alignment.TopCenter)
        )
    }
}

/**
 * Maps a list item onto the shared installation preview card. The busy flag comes from
 * isOpeningStudy for the whole list, so while any study is opening, every card shows
 * "Ouverture..." with its action disabled, which stops a second open from starting.
 */
@Composable
private fun SafetyStudyListCard(
    item: com.solbevan.mobile.domain.model.TechnicianSafetyStudyListItem,
    actionLabel: String,
    busy: Boolean,
    onOpen: () -> Unit
) {
    // The subtitle keeps only non-blank parts: reference R with a blank type gives just R. The
    // address also drops "-" placeholders, so address "-" with city line C gives C. Only the date
    // goes through formatSafetyDate; the other info values are passed unchanged, and no
    // technical-data loader is supplied.
    TechnicianInstallationPreviewCard(
            title = item.installation.displayName,
            subtitle = listOf(
                item.installation.apparatusReference,
                item.installation.apparatusType
            ).filter { it.isNotBlank() }.joinToString(" - "),
            address = listOf(
                item.installation.address,
                item.installation.cityLine
            ).filter { it.isNotBlank() && it != "-" }.joinToString(", "),
            extraInfo = listOf(
                "Date" to formatSafetyDate(item.displayDate),
                "Technicien" to item.operator.displayName,
                "Statut" to item.status,
                "Source" to item.sourceLabel
            ),
            actionLabel = if (busy) "Ouverture..." else actionLabel,
            isActionEnabled = !busy,
            onActionClick = onOpen,
            locationTarget = item.installation.toInstallationLocationTarget(),
            installationId = item.installation.id,
            onLoadTechnicalData = null
        )
}

/**
 * Lays out the detail as one LazyColumn in fixed order: header, floor, signer, observations, the
 * add button, the checklist rows or an empty note, then the save and finish buttons. The buttons
 * are the last item, so they scroll with the form rather than staying pinned.
 */
@Composable
private fun SafetyStudyDetailContent(
    detail: TechnicianSafetyStudyDetail,
    draft: TechnicianSafetyStudyDraft,
    saving: Boolean,
    completing: Boolean,
    onUpdateDraft: ((TechnicianSafetyStudyDraft) -> TechnicianSafetyStudyDraft) -> Unit,
    onUpdateChecklistItem: (String, Boolean?, Boolean?, String?) -> Unit,
    onAddChecklistItem: () -> Unit,
    onRemoveChecklistItem: (String) -> Unit,
    onSaveDraft: () -> Unit,
    onComplete: () -> Unit
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        item {
            SafetyStudyDetailHeader(detail)
        }
        item {
            DraftGeneralFields(
                draft = draft,
                onUpdateDraft = onUpdateDraft
            )
        }
        item {
            DraftSafetyFields(
                draft = draft,
                onUpdateDraft = onUpdateDraft
            )
        }
        item {
            DraftNotesFields(
                draft = draft,
                onUpdateDraft = onUpdateDraft
            )
        }
        item {
            AddChecklistItemButton(onAddChecklistItem)
        }
        if (draft.checklistItems.isEmpty()) {
            item { ChecklistEmptyState() }
        } else {
            // Rows are keyed by item id, which must be unique, while every edit and removal inside
            // a row is addressed by definitionCode. An index above 0 adds 1dp of top padding, so
            // every row after the first is pushed down slightly.
            itemsIndexed(draft.checklistItems, key = { _, item -> item.id }) { index, item ->
                ChecklistItemCard(
                    item = item,
                    showDivider = index > 0,
                    onUpdate = onUpdateChecklistItem,
                    onRemove = onRemoveChecklistItem
                )
            }
        }
        item {
            SafetyStudyActions(
                saving = saving,
                completing = completing,
                onSaveDraft = onSaveDraft,
                onComplete = onComplete
            )
        }
    }
}

/**
 * A checkbox-like toggle drawn by hand so that two fit on one narrow row: a 17dp square with 3dp
 * corners and a 10sp label. The whole Row is the click target and carries Role.Checkbox for
 * accessibility services. It holds no state; checked comes from the caller, and a click only
 * reports back.
 */
@Composable
private fun CompactSafetyToggle(
    label: String,
    checked: Boolean,
    onClick: () -> Unit
) {
    // When checked, primary is used for both the border and the fill. When unchecked, an
    // outline-coloured border is drawn over a surface fill.
    val accent = if (checked) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline
    Row(
        modifier = Modifier
            .clickable(
                role = Role.Checkbox,
                onClick = onClick
            )
            .padding(end = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Box(
            modifier = Modifier
                .size(17.dp)
                .border(1.dp, accent, RoundedCornerShape(3.dp))
                .background(
                    if (checked) accent else MaterialTheme.colorScheme.surface,
                    RoundedCornerShape(3.dp)
                ),
            contentAlignment = Alignment.Center
        ) {
            // The 7dp onPrimary square in the centre serves as the check mark and is drawn only
            // when checked.
            if (checked) {
                Box(
                    modifier = Modifier
                        .size(7.dp)
                        .background(MaterialTheme.colorScheme.onPrimary, RoundedCornerShape(2.dp))
                )
            }
        }
        Text(
            text = label,
            style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp, lineHeight = 12.sp),
            maxLines = 1
        )
    }
}

/**
 * A compact comment box built on BasicTextField, at least 30dp tall and at most two lines. One
 * 11sp style is shared by the text and its placeholder so the two line up.
 */
@Composable
private fun CompactSafetyCommentField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    val borderColor = MaterialTheme.colorScheme.outlineVariant
    val textStyle = MaterialTheme.typography.bodySmall.copy(
        color = MaterialTheme.colorScheme.onSurface,
        fontSize = 11.sp,
        lineHeight = 13.sp
    )
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier
            .heightIn(min = 30.dp)
            .border(1.dp, borderColor, RoundedCornerShape(6.dp))
            .padding(horizontal = 7.dp, vertical = 5.dp),
        textStyle = textStyle,
        maxLines = 2,
        decorationBox = { innerTextField ->
            Box(contentAlignment = Alignment.CenterStart) {
                // The placeholder shows while the value is blank, which includes text made only of
                // spaces. It is drawn in the same Box, underneath the editable text.
                if (value.isBlank()) {
                    Text(
                        text = "Commentaire",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = textStyle
                    )
                }
                // decorationBox must call innerTextField exactly once, or no editable text
                // appears.
                innerTextField()
            }
        }
    )
}

/**
 * One checklist row: a title with an optional help button, two toggles, a remove link and a
 * comment field. All changes go out through onUpdate and onRemove keyed by definitionCode. The
 * card never changes item, so new values appear only after the caller supplies an updated item.
 */
@Composable
private fun ChecklistItemCard(
    item: TechnicianSafetyChecklistItem,
    showDivider: Boolean,
    onUpdate: (String, Boolean?, Boolean?, String?) -> Unit,
    onRemove: (String) -> Unit
) {
    // Which help table is open is local UI state. It is keyed on definitionCode, so it resets to
    // closed when this composable is reused for a different checklist entry.
    var visibleHelp by remember(item.definitionCode) { mutableStateOf<InstallationReportChecklistHelp?>(null) }

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = if (showDivider) 1.dp else 0.dp)
    ) {
            Column(
                modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp),
                verticalArrangement = Arrangement.spacedBy(5.dp)
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // The title joins operation and description with " - ", skipping blanks, and
                    // definitionCode replaces a blank description. Operation O with description D
                    // gives "O - D". Operation O with a blank description and code K gives "O -
                    // K". A blank operation and description give "K".
                    Text(
                        text = listOf(item.operation, item.description.ifBlank { item.definitionCode })
                            .filter { it.isNotBlank() }
                            .joinToString(" - ")
                            .ifBlank { item.definitionCode },
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.labelSmall.copy(fontSize = 11.sp, lineHeight = 13.sp),
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                    // The help button exists only when the item carries help; clicking it stores
                    // that help, which opens the dialog below.
                    item.help?.let { help ->
                        OutlinedIconButton(
                            onClick = { visibleHelp = help },
                            modifier = Modifier.size(30.dp)
                        ) {
                            Icon(
                                imageVector = Icons.Outlined.Info,
                                contentDescription = "Aide",
                                modifier = Modifier.size(16.dp)
                            )
                        }
                    }
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // Each toggle sends the negation of the value it was drawn with and null for
                    // the other two fields, so one call changes one field.
                    CompactSafetyToggle(
                        label = "Concerne",
                        checked = item.concerned,
                        onClick = { onUpdate(item.definitionCode, !item.concerned, null, null) }
                    )
                    CompactSafetyToggle(
                        label = "Correct",
                        checked = item.correct,
                        onClick = { onUpdate(item.definitionCode, null, !item.correct, null) }
                    )
                    Spacer(modifier = Modifier.weight(1f))
                    // Tapping removes the entry at once, by definitionCode, with no confirmation
                    // step.
                    Text(
                        text = "Retirer",
                        modifier = Modifier
                            .clickable(
                                role = Role.Button,
                                onClick = { onRemove(item.definitionCode) }
                            )
                            .padding(horizontal = 4.dp, vertical = 3.dp),
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
                // Each keystroke sends the full new comment, with both flags null.
                CompactSafetyCommentField(
                    value = item.comment,
                    onValueChange = { onUpdate(item.definitionCode, null, null, it) },
                    modifier = Modifier.fillMaxWidth()
                )
            }
        }

    // The dialog is emitted from this composable, outside the Card, so each row owns its own
    // dialog; dismissing it clears visibleHelp.
    visibleHelp?.let { help ->
        SafetyChecklistHelpDialog(
            help = help,
            onDismiss = { visibleHelp = null }
        )
    }
}

/**
 * Shows a help entry as a scrollable dialog: optional description, the table, then a source
 * footer. The Fermer button and a dismiss request both close it through onDismiss.
 */
@Composable
private fun SafetyChecklistHelpDialog(
    help: InstallationReportChecklistHelp,
    onDismiss: () -> Unit
) {
    // A blank help title falls back to a fixed title, so the dialog always has a heading.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text("Fermer")
            }
        },
        title = { Text(help.title.ifBlank { "Tableau limiteur de vitesse" }) },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                if (help.description.isNotBlank()) {
                    Text(help.description)
                }
                SafetyChecklistHelpTable(help)
                // The footer joins source label and date with " - " after dropping blanks, and is
                // left out when both are blank. A label L with a blank date gives just L.
                listOf(help.sourceLabel, help.sourceDate)
                    .filter { it.isNotBlank() }
                    .joinToString(" - ")
                    .takeIf { it.isNotBlank() }
                    ?.let {
                        Text(
                            text = it,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelMedium
                        )
                    }
            }
        }
    )
}

/**
 * Draws the help as a grid: one header row of column labels, then one row per data row. Cells are
 * fetched by column key, so the column list fixes both the order and which entries are shown. Keys
 * in a row with no matching column are never displayed.
 */
@Composable
private fun SafetyChecklistHelpTable(help: InstallationReportChecklistHelp) {
    // Without columns or rows there is nothing to lay out, so a fixed message replaces the table
    // and the function returns early.
    if (help.columns.isEmpty() || help.rows.isEmpty()) {
        Text("Tableau indisponible.")
        return
    }
    // Each row is its own Row of cells, and the columns line up only because every cell is 118dp
    // wide. Horizontal scroll lets wider tables be read inside the dialog; four columns, for
    // example, need 472dp.
    Column(modifier = Modifier.horizontalScroll(rememberScrollState())) {
        // Header cells use the column label, or the column key when the label is blank.
        SafetyChecklistHelpTableRow(
            values = help.columns.map { column -> column.label.ifBlank { column.key } },
            header = true
        )
        // A key missing from the row yields an empty string, which the row then shows as "-".
        help.rows.forEach { row ->
            SafetyChecklistHelpTableRow(
                values = help.columns.map { column -> row[column.key].orEmpty() },
                header = false
            )
        }
    }
}

/**
 * Renders one line of the table. Header rows get the surfaceVariant background, SemiBold weight
 * and the label style; data rows get a transparent background. Each cell has its own 1dp border,
 * so where two cells meet the line is 2dp.
 */
@Composable
private fun SafetyChecklistHelpTableRow(
    values: List<String>,
    header: Boolean
) {
    val border = MaterialTheme.colorScheme.outlineVariant
    val background = if (header) MaterialTheme.colorScheme.surfaceVariant else Color.Transparent
    Row {
        // Blank cells print "-" so empty slots stay visible in the grid.
        values.forEach { value ->
            Text(
                text = value.ifBlank { "-" },
                modifier = Modifier
                    .width(118.dp)
                    .background(background)
                    .border(1.dp, border)
                    .padding(8.dp),
                style = if (header) {
                    MaterialTheme.typography.labelMedium
                } else {
                    MaterialTheme.typography.bodyMedium
                },
                fontWeight = if (header) FontWeight.SemiBold else FontWeight.Normal
            )
        }
    }
}

/**
 * A small label over its value; a blank value shows as "-".
 */
@Composable
private fun DetailLine(label: String, value: String) {
    Column {
        Text(
            text = label,
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Text(value.ifBlank { "-" })
    }
}

/**
 * A full-width card holding a message and one outlined button. The text takes the remaining width,
 * so long messages wrap beside the button.
 */
@Composable
private fun SafetyMessageCard(message: String, actionLabel: String, onAction: () -> Unit) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp)
    ) {
        Row(
            modifier = Modifier.padding(14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(message, modifier = Modifier.weight(1f))
            OutlinedButton(onClick = onAction) {
                Text(actionLabel)
            }
        }
    }
}

/**
 * Formats day/month/year with a 24-hour clock. It is built once at file level and reused by every
 * call; DateTimeFormatter instances are immutable.
 */
private val safetyDateFormatter = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm", Locale.FRANCE)

// Tries an ISO instant, then a local date-time, then shows the raw text cut to the minute.
private fun formatSafetyDate(value: String): String {
    // Surrounding spaces are dropped first. Blank input shows "-" without trying either parser.
    val cleaned = value.trim()
    if (cleaned.isBlank()) return "-"
    // The device zone is read on every call, so a change of zone is reflected the next time the
    // function runs.
    val zone = ZoneId.systemDefault()
    return runCatching {
        // An ISO instant needs a T between date and time, so a space separator is turned into T
        // first. This applies to values ending in Z as well. A parsed instant is shown in the
        // device time zone.
        Instant.parse(cleaned.replace(" ", "T"))
            .atZone(zone)
            .format(safetyDateFormatter)
    }.getOrElse {
        // Second try, for text without an offset, which Instant.parse rejects. Anything from the
        // first "." onward is cut, any Z is removed and a space becomes T. The result is shown as
        // local time with no zone conversion; a value shaped yyyy-MM-ddTHH:mm:ss.SSS is parsed as
        // yyyy-MM-ddTHH:mm:ss.
        runCatching {
            LocalDateTime.parse(cleaned.substringBefore(".").replace("Z", "").replace(" ", "T"))
                .format(safetyDateFormatter)
        }.getOrElse {
            // Last resort for text neither parser accepts. T becomes a space and the text is cut
            // to 16 characters, the length of yyyy-MM-dd HH:mm. A date-only value of 10
            // characters, which LocalDateTime rejects for lacking a time, passes through whole.
            cleaned.replace('T', ' ').take(16)
        }
    }
}

/**
 * Any tab other than HISTORY is labelled as to-do.
 */
@Composable
private fun SafetyStudyTabLabel(tab: TechnicianSafetyStudyTab) {
    Text(if (tab == TechnicianSafetyStudyTab.HISTORY) "Historique" else "A faire")
}

/**
 * Spinner shown as the single list item during the first load of the current tab.
 */
@Composable
private fun SafetyStudyLoadingItem() {
    Box(modifier = Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator()
    }
}

/**
 * Shown when the account may view neither tab.
 */
@Composable
private fun SafetyStudyEmptyTabItem() {
    Text("Aucune liste d'etudes de securite n'est ouverte a ce compte.", modifier = Modifier.padding(16.dp))
}

/**
 * The empty message is picked by the selected tab using the same rule as the tab labels: only
 * HISTORY gets the finalised wording.
 */
@Composable
private fun SafetyStudyNoItems(uiState: TechnicianSafetyStudyUiState) {
    Text(
        text = if (uiState.selectedTab == TechnicianSafetyStudyTab.HISTORY) {
            "Aucune etude de securite finalisee."
        } else {
            "Aucune etude de securite a faire."
        },
        modifier = Modifier.padding(16.dp)
    )
}

/**
 * Read-only summary of the study as loaded, not the draft: installation name, status, start time
 * through formatSafetyDate, technician and source. Each line shows "-" for a blank value through
 * DetailLine.
 */
@Composable
private fun SafetyStudyDetailHeader(detail: TechnicianSafetyStudyDetail) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(detail.installation.displayName, style = MaterialTheme.typography.titleMedium)
            DetailLine("Statut", detail.status)
            DetailLine("Debut", formatSafetyDate(detail.startedAt))
            DetailLine("Technicien", detail.operator.displayName)
            DetailLine("Source", detail.sourceLabel)
            // A study kept only on this device has not reached Solbevan yet.
            if (detail.localOnly) Text("Gardee hors ligne", color = MaterialTheme.colorScheme.error)
        }
    }
}

/**
 * Each draft field sends a transform rather than a value: the caller applies the lambda to its
 * draft, and copy changes only floor.
 */
@Composable
private fun DraftGeneralFields(
    draft: TechnicianSafetyStudyDraft,
    onUpdateDraft: ((TechnicianSafetyStudyDraft) -> TechnicianSafetyStudyDraft) -> Unit
) {
    OutlinedTextField(
        value = draft.floor,
        onValueChange = { value -> onUpdateDraft { it.copy(floor = value) } },
        label = { Text("Etage") },
        modifier = Modifier.fillMaxWidth()
    )
}

/**
 * Same transform pattern, changing only signer.
 */
@Composable
private fun DraftSafetyFields(
    draft: TechnicianSafetyStudyDraft,
    onUpdateDraft: ((TechnicianSafetyStudyDraft) -> TechnicianSafetyStudyDraft) -> Unit
) {
    OutlinedTextField(
        value = draft.signer,
        onValueChange = { value -> onUpdateDraft { it.copy(signer = value) } },
        label = { Text("Signataire") },
        modifier = Modifier.fillMaxWidth()
    )
}

/**
 * Same transform pattern for observations. The field starts three lines tall and, with no maxLines
 * set, keeps growing with the text.
 */
@Composable
private fun DraftNotesFields(
    draft: TechnicianSafetyStudyDraft,
    onUpdateDraft: ((TechnicianSafetyStudyDraft) -> TechnicianSafetyStudyDraft) -> Unit
) {
    OutlinedTextField(
        value = draft.observations,
        onValueChange = { value -> onUpdateDraft { it.copy(observations = value) } },
        label = { Text("Observations") },
        modifier = Modifier.fillMaxWidth(),
        minLines = 3
    )
}

/**
 * Only reports the tap. The new item is made by the caller and appears once it is in
 * draft.checklistItems.
 */
@Composable
private fun AddChecklistItemButton(onAdd: () -> Unit) {
    OutlinedButton(onClick = onAdd) {
        Text("Ajouter un controle")
    }
}

/**
 * Shown in place of the rows when the draft has no checklist items.
 */
@Composable
private fun ChecklistEmptyState() {
    Text("Aucun point de controle.", color = MaterialTheme.colorScheme.onSurfaceVariant)
}

/** Both buttons are disabled while either action runs, so a save and a completion never overlap. */
@Composable
private fun SafetyStudyActions(
    saving: Boolean,
    completing: Boolean,
    onSaveDraft: () -> Unit,
    onComplete: () -> Unit
) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Only the button whose action is running changes its label; the other keeps its label
        // while disabled.
        OutlinedButton(onClick = onSaveDraft, enabled = !saving && !completing) {
            Text(if (saving) "Sauvegarde..." else "Sauvegarder")
        }
        Button(onClick = onComplete, enabled = !saving && !completing) {
            Text(if (completing) "Finalisation..." else "Finaliser")
        }
    }
}

/*
 * Renders a technician reminder screen in Compose from a TechnicianReminderUiState and passes
 * every user action back through callbacks instead of changing state itself.
 * TechnicianReminderScreen shows either a not-allowed message or the main column.
 * ReminderListContent builds the tabs the account may see and wraps the list in pull-to-refresh.
 * reminderListState then picks one of four list states, and ReminderCard with its helpers formats
 * each reminder, showing blank values as a dash.
 */
package com.solbevan.mobile.presentation.technician

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.solbevan.mobile.domain.model.TechnicianReminderItem
import com.solbevan.mobile.domain.model.TechnicianReminderTab

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Used by both parsing branches of formatReminderDate, so an instant and a local date-time come
 * out in the same day/month/year hour:minute layout.
 */
private val reminderDateFormatter = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm", Locale.FRANCE)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TechnicianReminderScreen(
    uiState: TechnicianReminderUiState,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    onSelectTab: (TechnicianReminderTab) -> Unit,
    onValidate: (Long) -> Unit,
    onDismissMessage: () -> Unit
) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Rappels") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Filled.ArrowBack, contentDescription = "Retour")
                    }
                },
                actions = {
                    IconButton(onClick = onRefresh) {
                        Icon(Icons.Filled.Refresh, contentDescription = "Actualiser")
                    }
                }
            )
        }
    ) { padding ->
        if (uiState.isForbidden) {
            // When the account is forbidden, no tabs, message cards or list are built, so
            // refreshing is only reachable from the top bar.
            Box(Modifier.fillMaxSize().padding(padding).padding(16.dp), Alignment.Center) {
                Text("Rappels non autorisés pour ce compte.")
            }
        } else {
            Column(Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp)) {
                // Both cards share onDismissMessage, so both can show at once, error first, and
                // either button calls the same callback.
                uiState.listError?.let { ReminderMessageCard(it, "Fermer", onDismissMessage) }
                uiState.successMessage?.let { ReminderMessageCard(it, "OK", onDismissMessage) }
                ReminderListContent(uiState, onRefresh, onSelectTab, onValidate)
            }
        }
    }
}

@OptIn(ExperimentalMaterialApi::class)
@Composable
private fun ReminderListContent(
    uiState: TechnicianReminderUiState,
    onRefresh: () -> Unit,
    onSelectTab: (TechnicianReminderTab) -> Unit,
    onValidate: (Long) -> Unit
) {
    // Tabs are added only for granted permissions, always in the order pending then history. With
    // neither permission no TabRow is drawn and the list shows the no-access text.
    val visibleTabs = buildList {
        if (uiState.canViewPending) add(TechnicianReminderTab.PENDING)
        if (uiState.canViewHistory) add(TechnicianReminderTab.HISTORY)
    }
    if (visibleTabs.isNotEmpty()) {
        // If selectedTab is not among the visible tabs, indexOf returns -1, which is coerced to 0
        // so TabRow gets a valid index. For example, with only HISTORY visible and PENDING
        // selected, the indicator sits on index 0 while no Tab reports selected.
        val selectedIndex = visibleTabs.indexOf(uiState.selectedTab).coerceAtLeast(0)
        TabRow(selectedTabIndex = selectedIndex) {
            visibleTabs.forEach { tab ->
                Tab(
                    selected = uiState.selectedTab == tab,
                    onClick = { onSelectTab(tab) },
                    text = { Text(if (tab == TechnicianReminderTab.PENDING) "À valider" else "Historique") }
                )
            }
        }
    }

    Spacer(Modifier.height(12.dp))
    // The pull state follows isRefreshing from the UI state, and a pull gesture calls the same
    // onRefresh as the toolbar button.
    val refreshState = rememberPullRefreshState(uiState.isRefreshing, onRefresh)
    Box(Modifier.fillMaxSize().pullRefresh(refreshState)) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            reminderListState(uiState, visibleTabs, onValidate)
        }
        // Placed after the list inside the Box so the indicator draws over the top of the list.
        PullRefreshIndicator(uiState.isRefreshing, refreshState, Modifier.align(Alignment.TopCenter))
    }
}

/**
 * Adds exactly one branch, so the order of the when cases matters. The spinner shows only while
 * the current list has never loaded, so reloading a loaded list keeps its items visible under the
 * pull indicator. The access check comes before the emptiness check, so an account without tabs
 * sees the no-access text rather than an empty-list text.
 */
private fun LazyListScope.reminderListState(
    uiState: TechnicianReminderUiState,
    visibleTabs: List<TechnicianReminderTab>,
    onValidate: (Long) -> Unit
) {
    when {
        uiState.isLoading && !uiState.currentListLoaded -> item {
            Box(Modifier.fillMaxWidth().padding(24.dp), Alignment.Center) {
                CircularProgressIndicator()
            }
        }

        visibleTabs.isEmpty() -> item {
            Text("Vous n'avez pas accès aux rappels.", modifier = Modifier.padding(16.dp))
        }

        // Any tab other than PENDING gets the history wording.
        uiState.visibleItems.isEmpty() -> item {
            Text(
                if (uiState.selectedTab == TechnicianReminderTab.PENDING) "Aucun rappel en attente."
                else "Aucun rappel dans l'historique.",
                modifier = Modifier.padding(16.dp)
            )
        }

        else -> items(uiState.visibleItems, key = { it.id }) { reminder ->
            ReminderCard(
                item = reminder,
                showValidate = uiState.selectedTab == TechnicianReminderTab.PENDING,
                validating = reminder.id in uiState.validatingReminderIds,
                onValidate = { onValidate(reminder.id) }
            )
        }
    }
}

/**
 * Draws one reminder: a header with the title and an optional priority label, five detail lines,
 * and a validate button only when showValidate is true.
 */
@Composable
internal fun ReminderCard(
    item: TechnicianReminderItem,
    showValidate: Boolean,
    validating: Boolean,
    onValidate: () -> Unit
) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The weight gives the title all remaining width, keeping the priority label at
                // the right end.
                Text(item.reminderSafeTitle(), Modifier.weight(1f), fontWeight = FontWeight.Bold)
                if (item.priority) {
                    Text("Priorité", color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.SemiBold)
                }
            }
            // Only the target date is reformatted; the other detail lines use display strings as
            // they are, and DetailLine turns blanks into a dash.
            DetailLine("Date cible", item.targetDate.formatReminderDate())
            DetailLine("Installation", item.installation.displayName)
            // The title is repeated here only when it is not the generic "Rappel" header; see
            // reminderMessage.
            DetailLine("Message", item.reminderMessage())
            DetailLine("Technicien", item.assignee.displayName)
            DetailLine("Source", item.sync.sourceLabel)
            if (showValidate) {
                // Only the cards whose ids are being validated are disabled. The other cards can
                // still be validated.
                Button(onClick = onValidate, modifier = Modifier.fillMaxWidth(), enabled = !validating) {
                    // The label switches while this card's id is in validatingReminderIds.
                    Text(if (validating) "Validation..." else "Valider")
                }
            }
        }
    }
}

@Composable
private fun DetailLine(label: String, value: String) {
    Column {
        Text(label, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        // ifBlank covers both empty and whitespace-only values.
        Text(value.ifBlank { "-" })
    }
}

@Composable
private fun ReminderMessageCard(message: String, actionLabel: String, onAction: () -> Unit) {
    Card(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(message, Modifier.weight(1f))
            OutlinedButton(onClick = onAction) { Text(actionLabel) }
        }
    }
}

/**
 * The title is trimmed, and "mission" in any casing becomes "Rappel". For example, " MISSION "
 * gives "Rappel", while " Pompe " gives "Pompe".
 */
private fun TechnicianReminderItem.reminderSafeTitle(): String =
    displayTitle.trim().let { title -> if (title.equals("mission", ignoreCase = true)) "Rappel" else title }

private fun TechnicianReminderItem.reminderMessage(): String {
    // The title is dropped when it equals "Rappel", so the generic header is not repeated. A title
    // that is literally "Rappel" is dropped the same way.
    val title = reminderSafeTitle().takeUnless { it == "Rappel" }
    val parts = listOf(title.orEmpty(), body.trim())
    // Blank parts are removed before joining, so no stray newline appears. A title "Pompe" with an
    // empty body gives "Pompe", and a blank title and body give "-".
    return parts.filter { it.isNotBlank() }.joinToString("\n").ifBlank { "-" }
}

// Tries an ISO instant first, then a local date-time, and finally falls back to the raw text.
private fun String.formatReminderDate(): String {
    val raw = trim()
    // A blank date shows "-" without any parse attempt.
    if (raw.isBlank()) return "-"
    return runCatching {
        // Spaces are turned into T so a space-separated timestamp with a Z or offset parses as an
        // instant, which is then shown in the device's default zone.
        Instant.parse(raw.replace(" ", "T"))
            .atZone(ZoneId.systemDefault())
            .format(reminderDateFormatter)
    }.recoverCatching {
        // Text without an offset is read as local time with no zone conversion, after cutting
        // everything from the first dot and removing any Z. If this also fails, T becomes a space
        // and the first 16 characters are kept, which is the date plus hours and minutes in the
        // ISO layout.
        LocalDateTime.parse(raw.substringBefore(".").replace("Z", "").replace(" ", "T")).format(reminderDateFormatter)
    }.getOrElse { raw.replace('T', ' ').take(16) }
}

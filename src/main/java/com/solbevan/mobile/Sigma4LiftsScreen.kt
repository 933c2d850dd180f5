/*
 * Draws a read-only lift screen entirely from the Sigma4LiftsUiState it is given; it keeps no
 * state of its own, and every tap goes back out through the callbacks. The body stacks a progress
 * bar, a hint, any error, a header for the selected lift, then a tab row built from Sigma4Tab
 * entries. Below the tabs, the park tab hands the whole state to Sigma4Park, and every other tab
 * hands a plain list of strings to Sigma4Lines. Selecting a lift or a tab changes nothing here
 * until the caller passes in a new state.
 */
package com.solbevan.mobile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/**
 * The read-only Sigma4 fleet: the selected lift, then one tab at a time. The park tab lists the
 * lifts (a tap selects one); the other tabs show the selected lift's lines, or its raw JSON.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun Sigma4LiftsScreen(
    state: Sigma4LiftsUiState,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    onTabSelected: (Sigma4Tab) -> Unit,
    onLiftSelected: (String) -> Unit,
) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.sigma4lifts_title)) },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.Filled.ArrowBack, contentDescription = "Retour") }
                },
                actions = {
                    IconButton(onClick = onRefresh) { Icon(Icons.Filled.Refresh, contentDescription = "Actualiser") }
                }
            )
        }
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The same bar shows for the first load and for a refresh, so both flags have to be
            // false before it disappears.
            if (state.isLoading || state.isRefreshing) LinearProgressIndicator(Modifier.fillMaxWidth())
            Text(stringResource(R.string.sigma4lifts_read_only_hint), style = MaterialTheme.typography.bodySmall)
            // The error line shows only while errorMessage is non-null; other content stays
            // visible below it.
            state.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // The header is found by matching the selected id against the loaded lifts. A null id,
            // or an id missing from the list, shows no header.
            state.overview.lifts.firstOrNull { it.id == state.selectedLiftId }?.let { lift ->
                Text("${lift.label} · ${lift.status}", style = MaterialTheme.typography.titleMedium)
            }
            // The index comes from the ordinal, and the tabs are emitted in entries order. This
            // keeps the highlighted tab matched to the selected one.
            ScrollableTabRow(selectedTabIndex = state.selectedTab.ordinal, edgePadding = 0.dp) {
                Sigma4Tab.entries.forEach { tab ->
                    Tab(
                        selected = state.selectedTab == tab,
                        onClick = { onTabSelected(tab) },
                        text = { Text(tab.label) }
                    )
                }
            }
            // Only PARC needs the full state, for the selection highlight; all other tabs reduce
            // to a list of strings.
            if (state.selectedTab == Sigma4Tab.PARC) {
                Sigma4Park(state, onLiftSelected)
            } else {
                // Any tab not named in the when falls to else. Else always yields two lines: the
                // read-only raw JSON, then the status raw JSON.
                Sigma4Lines(
                    when (state.selectedTab) {
                        Sigma4Tab.STATUS -> state.status.lines
                        Sigma4Tab.SERVICES -> state.readOnly.services
                        Sigma4Tab.MESSAGES -> state.readOnly.messages
                        Sigma4Tab.SUBSCRIPTIONS -> state.readOnly.subscriptions
                        Sigma4Tab.ACCESS -> state.readOnly.access
                        else -> listOf(state.readOnly.rawJson, state.status.rawJson)
                    }
                )
            }
        }
    }
}

@Composable
private fun Sigma4Park(state: Sigma4LiftsUiState, onLiftSelected: (String) -> Unit) {
    // While loading, an empty list shows nothing instead of the empty message, so "no lifts" is
    // not shown before data has arrived.
    if (!state.isLoading && state.overview.lifts.isEmpty()) {
        Text(stringResource(R.string.sigma4lifts_empty_lifts))
        return
    }
    LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Keying by id keeps each card's identity across refreshes. Ids must be distinct, since
        // LazyColumn requires unique keys.
        items(state.overview.lifts, key = { it.id }) { lift ->
            val selected = lift.id == state.selectedLiftId
            // A tap only reports the id upward; the highlight changes once the caller returns a
            // state with the new selectedLiftId.
            Card(
                modifier = Modifier.fillMaxWidth().clickable { onLiftSelected(lift.id) },
                colors = if (selected) {
                    CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer)
                } else {
                    CardDefaults.cardColors()
                }
            ) {
                Column(Modifier.padding(12.dp)) {
                    Text(lift.label, style = MaterialTheme.typography.titleSmall)
                    // Blank status or description lines are skipped, so a lift with neither shows
                    // only its label.
                    if (lift.status.isNotBlank()) Text(lift.status)
                    if (lift.description.isNotBlank()) Text(lift.description, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}

@Composable
private fun Sigma4Lines(lines: List<String>) {
    // An empty list for a tab shows the empty-tab text instead of a blank area.
    if (lines.isEmpty()) {
        Text(stringResource(R.string.sigma4lifts_empty_tab))
        return
    }
    LazyColumn(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Lines have no key, so rows are tracked by position.
        items(lines) { line -> Text(line, style = MaterialTheme.typography.bodyMedium) }
    }
}

/*
 * Draws the global statistics from a GlobalStatsUiState that the caller owns. The screen keeps no
 * state of its own and hands every user action back through its callbacks. Inside the Scaffold, a
 * fixed order of checks picks either a centred full-screen message built by GlobalStatsMessage or
 * the lazy list. Each list section is a content-item object, built from state values and invoked
 * inside its own lazy item. Two small composables at the end wrap the title and back strings.
 */
package com.solbevan.mobile.presentation.globalstats

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.solbevan.mobile.R
import com.solbevan.mobile.domain.model.GlobalStatsGranularity

/**
 * The global statistics screen: filters, then the summary, the evolution chart and table, the
 * sectors and the failures of the loaded data, each an item of one lazy list. Loading, access
 * denied, an error without data and an empty result take the whole screen instead.
 */
@Composable
fun GlobalStatsScreen(
    uiState: GlobalStatsUiState,
    onNavigateBack: () -> Unit,
    onRetry: () -> Unit,
    onRefresh: () -> Unit,
    onFromYearChange: (Int) -> Unit,
    onToYearChange: (Int) -> Unit,
    onGranularityChange: (GlobalStatsGranularity) -> Unit,
    onToggleReports: (Boolean) -> Unit,
    onToggleIntervention: (Boolean) -> Unit,
    onToggleInstallation: (Boolean) -> Unit,
    onSortChange: (GlobalStatsSortBy) -> Unit,
    onSortOrderChange: (GlobalStatsSortOrder) -> Unit,
) {
    // The top bar is built from the back callback and then invoked as the Scaffold's top-bar
    // content.
    val topBar = GlobalStatsScreenTopBar(onBack = onNavigateBack)
    Scaffold(topBar = { topBar() }) { padding ->
        val data = uiState.data
        // The order of these branches matters. Loading and error take the screen only while there
        // is no data, so a refresh or a failed reload over loaded figures still shows the list.
        // Loading without data is checked before isForbidden, so a forbidden state that is also
        // loading with no data shows the spinner first. With data present, isForbidden replaces
        // the list.
        when {
            uiState.isLoading && data == null -> GlobalStatsMessage(padding, stringResource(R.string.global_stats_loading), null) {
                CircularProgressIndicator()
            }
            uiState.isForbidden -> GlobalStatsMessage(
                padding,
                stringResource(R.string.global_stats_forbidden_title),
                stringResource(R.string.global_stats_forbidden_subtitle)
            )
            // errorMessage is read as non-null here because the branch condition tests it. The
            // retry hint and the retry button come only with this branch.
            uiState.errorMessage != null && data == null -> GlobalStatsMessage(
                padding,
                uiState.errorMessage,
                stringResource(R.string.global_stats_network_retry_hint)
            ) {
                Button(onClick = onRetry) { Text(stringResource(R.string.retry)) }
            }
            else -> LazyColumn(
                modifier = Modifier.fillMaxSize().padding(padding),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // The filters come first and stay even when the result is empty, so the years or
                // the granularity can still be changed from an empty screen.
                item {
                    with(
                        GlobalStatsContentFiltersItem(
                            yearsAvailable = uiState.yearsAvailable,
                            selectedFromYear = uiState.selectedFromYear,
                            selectedToYear = uiState.selectedToYear,
                            selectedGranularity = uiState.selectedGranularity,
                            supportedGranularities = uiState.supportedGranularities,
                            isRefreshing = uiState.isRefreshing,
                            onRefresh = onRefresh,
                            onFromYearChange = onFromYearChange,
                            onToYearChange = onToYearChange,
                            onGranularityChange = onGranularityChange,
                        )
                    ) { invoke() }
                }
                // Returning here adds nothing after the empty message. Past this check, data is
                // known to be non-null, and every item below relies on that.
                if (data == null || uiState.isEmpty) {
                    item {
                        Column {
                            Text(stringResource(R.string.global_stats_empty_title), style = MaterialTheme.typography.titleMedium)
                            Text(stringResource(R.string.global_stats_empty_subtitle))
                        }
                    }
                    return@LazyColumn
                }
                // The cache line shows what the server says of its cache, or that the figures
                // come from this device's cache.
                if (uiState.isUsingOfflineCache || data.cacheStatus.isNotBlank()) {
                    item { GlobalStatsCacheStatus(data) }
                }
                // The sections below all read the same loaded data, in a fixed order: summary,
                // chart, table, sectors, failures.
                item { with(GlobalStatsContentSurfaceItem(data)) { invoke() } }
                // The chart takes its three series flags and their toggles from state, so a hidden
                // series stays hidden across recompositions.
                item {
                    with(
                        GlobalStatsContentEvolutionChartItem(
                            data = data,
                            showReportsSeries = uiState.showReportsSeries,
                            showInterventionsSeries = uiState.showInterventionsSeries,
                            showInstallationsSeries = uiState.showInstallationsSeries,
                            onToggleReportsSeries = onToggleReports,
                            onToggleInterventionsSeries = onToggleIntervention,
                            onToggleInstallationsSeries = onToggleInstallation,
                        )
                    ) { invoke() }
                }
                // The table takes uiState.sortedPeriods instead of data, so its rows follow sortBy
                // and sortOrder as the state computed them.
                item {
                    with(
                        GlobalStatsContentEvolutionTableItem(
                            sortedPeriods = uiState.sortedPeriods,
                            sortBy = uiState.sortBy,
                            sortOrder = uiState.sortOrder,
                            onSortByChange = onSortChange,
                            onSortOrderChange = onSortOrderChange,
                        )
                    ) { invoke() }
                }
                item { with(GlobalStatsContentSectorsItem(data)) { invoke() } }
                item { with(GlobalStatsContentFailuresItem(data)) { invoke() } }
            }
        }
    }
}

/**
 * Centres a title, an optional subtitle and an optional action. The action defaults to nothing,
 * which the forbidden branch relies on.
 */
@Composable
private fun GlobalStatsMessage(
    padding: PaddingValues,
    title: String,
    subtitle: String?,
    action: @Composable () -> Unit = {},
) {
    // The Scaffold padding keeps the message clear of the top bar; the extra 24 dp keeps the text
    // off the screen edges.
    Box(Modifier.fillMaxSize().padding(padding).padding(24.dp), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
            // A null subtitle, as the loading branch passes, leaves only the title and the action.
            subtitle?.let { Text(it, textAlign = TextAlign.Center) }
            action()
        }
    }
}

@Composable
internal fun GlobalStatsScreenTitle() {
    Text(stringResource(R.string.global_stats_title))
}

@Composable
internal fun GlobalStatsBackLabel() {
    Text(stringResource(R.string.back))
}

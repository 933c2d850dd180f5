/*
 * Wraps the evolution chart card as a lazy-list item. The constructor captures the stats data,
 * three series visibility flags and their toggle callbacks, and invoke passes data.periods with
 * them to EvolutionChartCard. The flags are fixed vals, so a toggle only reaches the screen when
 * the caller rebuilds the item with new values.
 */
package com.solbevan.mobile.presentation.globalstats

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.solbevan.mobile.domain.model.GlobalStatsData

internal class GlobalStatsContentEvolutionChartItem(
    private val data: GlobalStatsData,
    private val showReportsSeries: Boolean,
    private val showInterventionsSeries: Boolean,
    private val showInstallationsSeries: Boolean,
    private val onToggleReportsSeries: (Boolean) -> Unit,
    private val onToggleInterventionsSeries: (Boolean) -> Unit,
    private val onToggleInstallationsSeries: (Boolean) -> Unit,
) {
    /**
     * Being an extension on LazyItemScope, this operator can only be called inside a lazy list
     * item block.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        EvolutionChartCard(
            periods = data.periods,
            showReportsSeries = showReportsSeries,
            showInterventionsSeries = showInterventionsSeries,
            showInstallationsSeries = showInstallationsSeries,
            onToggleReportsSeries = onToggleReportsSeries,
            onToggleInterventionsSeries = onToggleInterventionsSeries,
            onToggleInstallationsSeries = onToggleInstallationsSeries,
        )
    }
}

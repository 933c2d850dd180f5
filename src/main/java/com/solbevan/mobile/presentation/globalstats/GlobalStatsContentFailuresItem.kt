/*
 * Lazy-list item that shows only the failures part of the stats data, handing data.failures to
 * FailuresCard.
 */
package com.solbevan.mobile.presentation.globalstats

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.solbevan.mobile.domain.model.GlobalStatsData

internal class GlobalStatsContentFailuresItem(
    private val data: GlobalStatsData,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        FailuresCard(data.failures)
    }
}

/*
 * Lazy-list item that shows only the sectors part of the stats data, passing data.sectors to
 * SectorsCard.
 */
package com.solbevan.mobile.presentation.globalstats

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.solbevan.mobile.domain.model.GlobalStatsData

internal class GlobalStatsContentSectorsItem(
    private val data: GlobalStatsData,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        SectorsCard(data.sectors)
    }
}

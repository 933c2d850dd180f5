/*
 * Lazy-list item that frames the whole stats data in a rounded Surface and hands it to
 * GlobalStatsSurfaceContent for the inner layout.
 */
package com.solbevan.mobile.presentation.globalstats

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import com.solbevan.mobile.domain.model.GlobalStatsData

internal class GlobalStatsContentSurfaceItem(
    private val data: GlobalStatsData,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // The fill is read from the enclosing MaterialTheme's surfaceVariant color, so it tracks
        // whichever color scheme is in effect.
        Surface(
            shape = RoundedCornerShape(16.dp),
            color = MaterialTheme.colorScheme.surfaceVariant,
        ) {
            GlobalStatsSurfaceContent(data = data)
        }
    }
}

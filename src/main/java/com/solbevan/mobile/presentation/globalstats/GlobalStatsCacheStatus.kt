/*
 * Shows the cached data's status text as a full-width muted line, with a fixed offline-cache
 * message when the status is blank.
 */
package com.solbevan.mobile.presentation.globalstats

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.solbevan.mobile.domain.model.GlobalStatsData

@Composable
internal fun GlobalStatsCacheStatus(data: GlobalStatsData) {
    // ifBlank also replaces a status made only of whitespace, not just an empty one.
    Text(
        text = data.cacheStatus.ifBlank { "Affichage hors ligne depuis le cache local." },
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium
    )
}

/*
 * Wraps the apparatus card body in a full-width Material Card, so each apparatus shows as its own
 * card; the body itself comes from ApparatusCardContent.
 */
package com.solbevan.mobile.presentation.technician

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.solbevan.mobile.domain.model.MaintenanceApparatusInfo

internal class ApparatusItemContent(
    private val apparatus: MaintenanceApparatusInfo
) {
    @Composable
    fun Content() {
        Card(
            modifier = Modifier.fillMaxWidth()
        ) {
            ApparatusCardContent(apparatus).Content()
        }
    }
}

/*
 * Draws the installation card shown in a technician's report, plus a small Oui/Non helper for
 * optional flags. Lines with no content are left out, and the technical-data and action buttons
 * appear only when their callbacks are given.
 */
package com.solbevan.mobile.presentation.technician

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.solbevan.mobile.domain.model.TechnicalData
import com.solbevan.mobile.presentation.shared.InstallationLocationButton
import com.solbevan.mobile.presentation.shared.InstallationLocationTarget
import com.solbevan.mobile.presentation.technical.TechnicalDataButton

/**
 * An installation as a technician's report shows it: title, subtitle, address, the labelled
 * extra lines that have a value, then navigation and, when a loader is given, its technical data;
 * with [onActionClick], a button labelled [actionLabel] below them (work-order creation, safety
 * studies).
 */
@Composable
internal fun TechnicianInstallationPreviewCard(
    title: String,
    subtitle: String,
    address: String,
    extraInfo: List<Pair<String, String>> = emptyList(),
    locationTarget: InstallationLocationTarget,
    installationId: Long,
    onLoadTechnicalData: (suspend (Long) -> TechnicalData?)?,
    actionLabel: String = "",
    isActionEnabled: Boolean = true,
    onActionClick: (() -> Unit)? = null,
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            if (subtitle.isNotBlank()) Text(subtitle, style = MaterialTheme.typography.bodyMedium)
            if (address.isNotBlank()) Text(address, style = MaterialTheme.typography.bodySmall)
            // A pair is dropped when its value is blank, whatever its label; for example,
            // ("Marque", "") is not shown.
            extraInfo.filter { it.second.isNotBlank() }.forEach { (label, value) -> InfoLine(label, value) }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                InstallationLocationButton(target = locationTarget, label = "Localisation", compact = true)
                // The button appears only when a loader is given, and that loader may itself
                // return null.
                if (onLoadTechnicalData != null) {
                    TechnicalDataButton(installationId = installationId, onLoadTechnicalData = onLoadTechnicalData, compact = true)
                }
            }
            // actionLabel defaults to "", so a caller that passes onActionClick without a label
            // gets an empty button.
            if (onActionClick != null) Button(onClick = onActionClick, enabled = isActionEnabled) { Text(actionLabel) }
        }
    }
}

/** "Oui" or "Non"; blank when unknown. */
internal fun Boolean?.toFrenchLabel(): String = when (this) {
    true -> "Oui"
    false -> "Non"
    // Because null gives a blank string, a pair built from an unknown flag is dropped by the
    // extraInfo filter above.
    null -> ""
}

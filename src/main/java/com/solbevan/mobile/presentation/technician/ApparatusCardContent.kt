/*
 * Renders a maintenance apparatus as a padded column: a title, then one labelled line per field of
 * the MaintenanceApparatusInfo given at construction, ending with a combined zone line. Content is
 * marked @Composable, so it must be called from a composable context.
 */
package com.solbevan.mobile.presentation.technician

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.solbevan.mobile.domain.model.MaintenanceApparatusInfo

internal class ApparatusCardContent(
    private val apparatus: MaintenanceApparatusInfo
) {
    @Composable
    fun Content() {
        Column(
            modifier = Modifier.padding(16.dp)
        ) {
            Text("Appareil", style = MaterialTheme.typography.titleMedium)
            InfoLine("Code appareil", apparatus.code)
            InfoLine("Reference", apparatus.reference)
            InfoLine("RAE", apparatus.numRae)
            InfoLine("Adresse", apparatus.address)
            InfoLine("Adresse 2", apparatus.address2)
            InfoLine("Code postal", apparatus.postalCode)
            InfoLine("Ville", apparatus.city)
            InfoLine("Type contrat", apparatus.contractType)
            InfoLine("Code contrat", apparatus.contractCode)
            InfoLine("Numero contrat", apparatus.contractNumber)
            InfoLine("Type technique", apparatus.typeCode)
            InfoLine("Type securite", apparatus.safetyTypeCode)
            InfoLine("Etat", apparatus.status)
            // Zone joins only the non-blank parts with " - ": code "Z1" with name "Nord" gives "Z1
            // - Nord", a blank code gives just "Nord", and both blank give an empty string.
            InfoLine(
                "Zone",
                listOf(apparatus.zoneCode, apparatus.zoneName).filter { it.isNotBlank() }.joinToString(" - ")
            )
        }
    }
}

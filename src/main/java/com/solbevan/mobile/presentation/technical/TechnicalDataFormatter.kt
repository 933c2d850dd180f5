package com.solbevan.mobile.presentation.technical

import com.solbevan.mobile.data.repository.ApiHttpException
import com.solbevan.mobile.domain.model.TechnicalData
import com.solbevan.mobile.domain.model.TechnicalDataField
import com.solbevan.mobile.domain.model.TechnicalDataSummary
import com.solbevan.mobile.domain.model.TechnicalDataTemplateLine

object TechnicalDataFormatter {
    fun templateLines(data: TechnicalData): List<TechnicalDataTemplateLine> {
        return data.templates.flatMap { it.lines }
    }

    fun fallbackFields(data: TechnicalData): List<TechnicalDataField> = data.fields

    /**
     * Non-API errors use their own message, or a generic text when that message is blank or null.
     */
    fun errorMessage(error: Throwable): String {
        return when (error) {
            is ApiHttpException -> {
                // The generic "Erreur API (code)" message is replaced by a more specific one.
                val message = error.message.orEmpty().trim()
                    .takeUnless { it.isBlank() || it == "Erreur API (${error.statusCode})" }
                // Example: status 404 with message "Erreur API (404)" becomes "Donnees techniques
                // introuvables (404).", while any other non-blank server message is kept as is.
                message
                    ?: when (error.statusCode) {
                        401 -> "Session expiree (401)."
                        403 -> "Acces interdit (403)."
                        404 -> "Donnees techniques introuvables (404)."
                        409 -> "Conflit donnees techniques (409)."
                        in 500..599 -> "Erreur serveur donnees techniques (${error.statusCode})."
                        else -> "Erreur donnees techniques (${error.statusCode})."
                    }
            }

            else -> error.message.orEmpty().ifBlank { "Erreur donnees techniques." }
        }
    }

    /**
     * Template lines take precedence. Fields are listed only when no template has any line. The
     * final trim drops the trailing blank line.
     */
    fun plainText(data: TechnicalData): String {
        val lines = templateLines(data)
        val fields = fallbackFields(data)
        return buildString {
            appendLine("Installation")
            appendLine("Code: ${data.installation.code.ifBlank { "-" }}")
            appendLine("Nom: ${data.installation.name.ifBlank { "-" }}")
            appendLine("Adresse: ${data.installation.displayAddress.ifBlank { "-" }}")
            appendLine()
            appendLine("Resume")
            // summaryRows already drops blank values, so every printed row carries a value.
            summaryRows(data.summary).forEach { row ->
                appendLine("${row.label}: ${row.value.ifBlank { "-" }}")
            }
            appendLine()
            // The check covers lines across all templates. A template with no lines still prints
            // its header when another template has lines.
            if (lines.isNotEmpty()) {
                appendLine("Fiches techniques")
                data.templates.forEach { template ->
                    appendLine()
                    appendLine("Template ${template.code.ifBlank { "-" }}")
                    template.lines.forEach { line ->
                        appendLine()
                        appendLine(line.displayTitle())
                        appendLine(line.displayValue())
                    }
                }
            } else {
                appendLine("Champs")
                if (fields.isEmpty()) {
                    appendLine("Aucune donnee technique disponible.")
                } else {
                    fields.forEach { field ->
                        appendLine()
                        appendLine(field.displayTitle())
                        appendLine(field.displayValue())
                    }
                }
            }
        }.trim()
    }

    /**
     * Rows keep this fixed order, and any row whose value is blank is removed. "24h/24" is either
     * "Oui" or absent, never "Non".
     */
    fun summaryRows(summary: TechnicalDataSummary): List<TechnicalDisplayRow> {
        val rows = listOf(
            TechnicalDisplayRow("Spec", summary.specId),
            TechnicalDisplayRow("Source appareil", summary.sourceApparatusId),
            TechnicalDisplayRow("Code appareil", summary.apparatusCode),
            TechnicalDisplayRow("Nom appareil", summary.apparatusName),
            TechnicalDisplayRow("Type appareil", summary.apparatusType),
            TechnicalDisplayRow("Marque", summary.brand),
            TechnicalDisplayRow("Modele", summary.model),
            TechnicalDisplayRow("Client", summary.clientCode),
            TechnicalDisplayRow("Contrat", summary.contractCode),
            TechnicalDisplayRow("No contrat", summary.contractNumber),
            TechnicalDisplayRow("Type contrat", summary.contractType),
            TechnicalDisplayRow("Delegation", summary.delegationCode),
            TechnicalDisplayRow("Zone intervention", formatCodeAndLabel(summary.zoneCode, summary.zoneLabel)),
            TechnicalDisplayRow("Zone maintenance", formatCodeAndLabel(summary.maintenanceZoneCode, summary.maintenanceZoneLabel)),
            TechnicalDisplayRow("Code type", summary.typeCode),
            TechnicalDisplayRow("Type maintenance", summary.typeLabel),
            TechnicalDisplayRow("Code type securite", summary.safetyTypeCode),
            TechnicalDisplayRow("RAE", summary.numRae),
            TechnicalDisplayRow("Statut", summary.statusLabel),
            TechnicalDisplayRow("24h/24", if (summary.is24Hours) "Oui" else ""),
            TechnicalDisplayRow("Telealarme", summary.emergencyPhone),
            TechnicalDisplayRow("Telealarme court", summary.emergencyPhoneShort),
            TechnicalDisplayRow("Code securite", summary.securityCode),
            TechnicalDisplayRow("Localisation acces", summary.accessLocation),
            TechnicalDisplayRow("Notes acces", summary.accessNotes),
            TechnicalDisplayRow("Source", summary.sourceSystem),
            TechnicalDisplayRow("Synchro source", summary.sourceSyncedAt),
            TechnicalDisplayRow("Mis a jour", summary.updatedAt)
        )
        return rows.filter { it.value.isNotBlank() }
    }

    /**
     * Example: code " Z1 " and label "Nord" give "Nord (Z1)". A label alone is returned as is.
     * Otherwise the code is returned, and if it is empty the row is dropped.
     */
    private fun formatCodeAndLabel(code: String, label: String): String {
        val normalizedCode = code.trim()
        val normalizedLabel = label.trim()
        return when {
            normalizedCode.isNotBlank() && normalizedLabel.isNotBlank() -> "$normalizedLabel ($normalizedCode)"
            normalizedLabel.isNotBlank() -> normalizedLabel
            else -> normalizedCode
        }
    }

    const val TECHNICAL_TEMPLATE_CODE = "0001"
}

/*
 * Turns TechnicalData and load failures into French display text. plainText builds a report from
 * an installation header and the non-blank summary rows. It then adds either every template's
 * lines or, when no template has any line, the flat field list. Line and field titles go through
 * fieldTitle, which takes the first non-blank candidate and lets normalizeTechnicalLabel replace
 * two recognised labels with fixed wording, matched by variable code or by an accent-free
 * lowercase search key.
 */
package com.solbevan.mobile.presentation.technical

import com.solbevan.mobile.data.repository.ApiHttpException
import com.solbevan.mobile.domain.model.TechnicalData
import com.solbevan.mobile.domain.model.TechnicalDataField
import com.solbevan.mobile.domain.model.TechnicalDataSummary
import com.solbevan.mobile.domain.model.TechnicalDataTemplateLine
import java.text.Normalizer

object TechnicalDataFormatter {
    fun templateLines(data: TechnicalData): List<TechnicalDataTemplateLine> {
        return data.templates.flatMap { it.lines }
    }

    fun fallbackFields(data: TechnicalData): List<TechnicalDataField> = data.fields

    /**
     * For an ApiHttpException, the server's own message wins unless it is blank or just the
     * generic "Erreur API (code)" text. In that case the status code picks the message: code 404
     * with message "Erreur API (404)" yields "Donnees techniques introuvables (404).", and 503
     * yields "Erreur serveur donnees techniques (503).". Any other Throwable shows its own
     * message, or a generic one when that is blank.
     */
    fun errorMessage(error: Throwable): String {
        return when (error) {
            is ApiHttpException -> {
                // The generic "Erreur API (code)" message is replaced by a more specific one.
                val message = error.message.orEmpty().trim()
                    .takeUnless { it.isBlank() || it == "Erreur API (${error.statusCode})" }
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

    fun plainText(data: TechnicalData): String {
        val lines = templateLines(data)
        val fields = fallbackFields(data)
        // The trim at the end drops the trailing newline left by the last appendLine.
        return buildString {
            appendLine("Installation")
            appendLine("Code: ${data.installation.code.ifBlank { "-" }}")
            appendLine("Nom: ${data.installation.name.ifBlank { "-" }}")
            appendLine("Adresse: ${data.installation.displayAddress.ifBlank { "-" }}")
            appendLine()
            appendLine("Resume")
            summaryRows(data.summary).forEach { row ->
                appendLine("${row.label}: ${row.value.ifBlank { "-" }}")
            }
            appendLine()
            // The test is on the flattened lines, not on the template list, so templates that
            // exist but hold no lines fall through to the field list. When any template has lines,
            // every template is printed, and one with no lines still gets its header.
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
     * Rows keep this fixed order, and any row whose value is blank is dropped. For example,
     * is24Hours false maps to "" and its row disappears, while true shows "Oui".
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
     * Trims both parts and gives "label (code)" when both are set, so code " Z1 " with label
     * "Nord" gives "Nord (Z1)". With one part blank only the other is returned, and with both
     * blank the empty result makes summaryRows drop the row.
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

/**
 * Candidates are tried in this order: description, name, code, then line type. If all are blank,
 * the title is "Ligne".
 */
fun TechnicalDataTemplateLine.displayTitle(): String =
    fieldTitle(variableDescription, name, variableCode, lineType, variableCode = variableCode, fallback = "Ligne")

fun TechnicalDataTemplateLine.displayValue(): String = displayValueFrom(valueText)

/**
 * Fields have no line type, so only description, name and code are tried, with the default
 * fallback "Champ".
 */
fun TechnicalDataField.displayTitle(): String =
    fieldTitle(variableDescription, name, variableCode, variableCode = variableCode)

fun TechnicalDataField.displayValue(): String = displayValueFrom(valueText)

/**
 * variableCode and fallback follow the vararg, so callers must pass them by name. The code drives
 * label matching even when it was not the chosen candidate.
 */
private fun fieldTitle(
    vararg candidates: String?,
    variableCode: String = "",
    fallback: String = "Champ"
): String {
    // Each candidate has its whitespace collapsed before the blank test, so a whitespace-only
    // description is skipped.
    val candidate = candidates.asSequence()
        .map { it.orEmpty().normalizedSpaces() }
        .firstOrNull { it.isNotBlank() }
    return normalizeTechnicalLabel(candidate.orEmpty(), variableCode).ifBlank { fallback }
}

private fun displayValueFrom(valueText: String): String = valueText.ifBlank { "-" }

/**
 * A variable code match wins before any text test; otherwise the search key decides. For example,
 * "MARQUE  armoire de manœuvre" gives the key "marque armoire de manoeuvre" and maps to the fixed
 * label. Unmatched titles return with spaces normalised but case and accents kept.
 */
private fun normalizeTechnicalLabel(rawTitle: String, variableCode: String): String {
    val normalizedTitle = rawTitle.normalizedSpaces()
    val searchKey = normalizedTitle.searchKey()
    val normalizedCode = variableCode.trim()
    return when {
        normalizedCode == "0042" || searchKey.matchesMarqueArmoireManoeuvre() ->
            "Marque armoire de manoeuvre"
        normalizedCode == "0053" || searchKey.matchesNumeroAffaireFabricant() ->
            "Numero d'affaire fabricant"
        else -> normalizedTitle
    }
}

private fun String.normalizedSpaces(): String = trim().replace(Regex("\\s+"), " ")

private fun String.searchKey(): String {
    // Expands "oe"/"OE" ligatures, including UTF-8 ones that were decoded as Windows-1252.
    val fixedLigatures = replace("\u00c5\u201c", "oe").replace("\u00c5\u2019", "OE")
        .replace("\u0153", "oe").replace("\u0152", "OE")
    // NFD splits each accented letter into a base letter plus a combining mark, which the \p{M}
    // pattern removes, so "Numéro" becomes "numero". After lowercasing, each run outside a-z and
    // 0-9 becomes one space, so "d'affaire" becomes "d affaire".
    val normalized = Normalizer.normalize(fixedLigatures, Normalizer.Form.NFD)
    return normalized
        .replace(Regex("\\p{M}+"), "")
        .lowercase()
        .replace(Regex("[^a-z0-9]+"), " ")
        .normalizedSpaces()
}

/**
 * These are plain substring checks, and all three groups must occur somewhere in the key. "armoir"
 * also covers "armoire" and "armoires", and each group accepts the spelling variants listed.
 */
private fun String.matchesMarqueArmoireManoeuvre(): Boolean {
    val hasBrand = contains("marque") || contains("maque")
    val hasCabinet = contains("armoir")
    val hasManeuver = contains("manoeuvre") || contains("maneuvre") || contains("maianuvre")
    return hasBrand && hasCabinet && hasManeuver
}

/**
 * "numero" is required, the other groups each accept several spellings, and the order of the words
 * in the key does not matter.
 */
private fun String.matchesNumeroAffaireFabricant(): Boolean {
    val hasAffair = contains("numero") && (contains("affaire") || contains("affar") || contains("affair"))
    val hasManufacturer = contains("fabricant") || contains("favriant") || contains("fabriant")
    return hasAffair && hasManufacturer
}

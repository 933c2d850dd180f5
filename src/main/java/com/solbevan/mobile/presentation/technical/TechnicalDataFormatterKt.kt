@file:JvmName("TechnicalDataFormatterKt")

package com.solbevan.mobile.presentation.technical

import com.solbevan.mobile.domain.model.TechnicalDataField
import com.solbevan.mobile.domain.model.TechnicalDataTemplateLine
import java.text.Normalizer

fun TechnicalDataTemplateLine.displayTitle(): String =
    fieldTitle(variableDescription, name, variableCode, lineType, variableCode = variableCode, fallback = "Ligne")

fun TechnicalDataTemplateLine.displayValue(): String = displayValueFrom(valueText)

fun TechnicalDataField.displayTitle(): String =
    fieldTitle(variableDescription, name, variableCode, variableCode = variableCode)

fun TechnicalDataField.displayValue(): String = displayValueFrom(valueText)

/**
 * Returns the first candidate that is non-blank after whitespace is collapsed. Template lines fall
 * back to lineType and then "Ligne", fields to "Champ". variableCode is also passed separately so
 * known codes can override the title.
 */
private fun fieldTitle(
    vararg candidates: String?,
    variableCode: String = "",
    fallback: String = "Champ"
): String {
    val candidate = candidates.asSequence()
        .map { it.orEmpty().normalizedSpaces() }
        .firstOrNull { it.isNotBlank() }
    return normalizeTechnicalLabel(candidate.orEmpty(), variableCode).ifBlank { fallback }
}

private fun displayValueFrom(valueText: String): String = valueText.ifBlank { "-" }

/**
 * A matching code wins over any title. Otherwise a keyword match on the search key is used, for
 * example "Numéro d'affaire  fabricant" gives the key "numero d affaire fabricant".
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
    // NFD splits accents into combining marks, which are then stripped. Non-alphanumerics become
    // single spaces.
    val normalized = Normalizer.normalize(fixedLigatures, Normalizer.Form.NFD)
    return normalized
        .replace(Regex("\\p{M}+"), "")
        .lowercase()
        .replace(Regex("[^a-z0-9]+"), " ")
        .normalizedSpaces()
}

/**
 * All three keyword groups must be present. Substring tests accept variant spellings and plurals.
 */
private fun String.matchesMarqueArmoireManoeuvre(): Boolean {
    val hasBrand = contains("marque") || contains("maque")
    val hasCabinet = contains("armoir")
    val hasManeuver = contains("manoeuvre") || contains("maneuvre") || contains("maianuvre")
    return hasBrand && hasCabinet && hasManeuver
}

private fun String.matchesNumeroAffaireFabricant(): Boolean {
    val hasAffair = contains("numero") && (contains("affaire") || contains("affar") || contains("affair"))
    val hasManufacturer = contains("fabricant") || contains("favriant") || contains("fabriant")
    return hasAffair && hasManufacturer
}

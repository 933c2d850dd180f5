/*
 * Turns raw installation report fields into display strings and sort keys. Reference and device
 * labels fall back through trimmed fields and end at "-". Dates from several encodings are shown
 * as dd/MM/yyyy or turned into epoch-millisecond sort keys. formatDateFrCh and parseDateSortKey
 * share parseInstant and parseLocalDate, so display and ordering accept the same inputs. The
 * object holds no mutable state.
 */
package com.solbevan.mobile.presentation.home

import com.solbevan.mobile.domain.model.InstallationReportMaterialLine
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

object InstallationAllReportsFormatter {

    private val dateOutputFormatter = DateTimeFormatter.ofPattern("dd/MM/yyyy", Locale("fr", "CH"))
    /**
     * Removes a trailing parenthesised label, as found in JavaScript Date strings, so the rest can
     * match the 'GMT'Z patterns below.
     */
    private val jsDateSuffixRegex = "\\s*\\([^)]*\\)\\s*$".toRegex()

    // Deux formats possibles : jour sur deux chiffres ou sur un seul
    private val jsDateInputFormatters = listOf(
        DateTimeFormatter.ofPattern("EEE MMM dd yyyy HH:mm:ss 'GMT'Z", Locale.ENGLISH),
        DateTimeFormatter.ofPattern("EEE MMM d yyyy HH:mm:ss 'GMT'Z", Locale.ENGLISH)
    )

    /**
     * Returns the first non-blank choice: numero and type joined, then numero, then type, then the
     * trimmed id. For example, ("12", " ", "x") gives "12", and all-blank input gives "-".
     */
    fun buildReference(reportNumero: String, reportType: String, reportId: String): String {
        val numero = reportNumero.trim()
        val type = reportType.trim()
        return when {
            numero.isNotBlank() && type.isNotBlank() -> "$numero | $type"
            numero.isNotBlank() -> numero
            type.isNotBlank() -> type
            reportId.trim().isBlank() -> "-"
            else -> reportId.trim()
        }
    }

    fun buildDeviceLabel(
        installationCode: String,
        installationName: String,
        installationLabel: String
    ): String {
        val code = installationCode.trim()
        val name = installationName.trim()
        val label = installationLabel.trim()
        return when {
            // Code and name are separated by two spaces.
            code.isNotBlank() && name.isNotBlank() -> "$code  $name"
            code.isNotBlank() -> code
            name.isNotBlank() -> name
            label.isNotBlank() -> label
            else -> "-"
        }
    }

    /**
     * An instant is shown as its date in the device zone, and a plain date is shown directly.
     * Unparsable text comes back trimmed and unchanged.
     */
    fun formatDateFrCh(raw: String): String {
        val trimmed = raw.trim()
        if (trimmed.isBlank()) return "-"

        return parseInstant(trimmed)
            ?.atZone(ZoneId.systemDefault())
            ?.toLocalDate()
            ?.format(dateOutputFormatter)
            ?: parseLocalDate(trimmed)?.format(dateOutputFormatter)
            ?: trimmed
    }

    /**
     * Blank or unparsable input gets Long.MIN_VALUE, so it sorts before every parsed date in
     * ascending order. Plain dates map to local midnight.
     */
    fun parseDateSortKey(raw: String): Long {
        val trimmed = raw.trim()
        if (trimmed.isBlank()) return Long.MIN_VALUE

        return parseInstant(trimmed)?.toEpochMilli()
            ?: parseLocalDate(trimmed)?.atStartOfDay(ZoneId.systemDefault())?.toInstant()?.toEpochMilli()
            ?: Long.MIN_VALUE
    }

    private fun parseInstant(raw: String): Instant? {
        raw.toLongOrNull()?.let { numeric ->
            if (numeric <= 0L) return null
            // Valeurs courtes : secondes epoch, sinon millisecondes
            val millis = if (numeric in 1L..9_999_999_999L) numeric * 1_000L else numeric
            return Instant.ofEpochMilli(millis)
        }

        // Parsers are tried in this order: ISO instant, offset date-time, local date-time in the
        // device zone, then the JavaScript Date.toString form.
        return runCatching { Instant.parse(raw) }.getOrNull()
            ?: runCatching { OffsetDateTime.parse(raw).toInstant() }.getOrNull()
            ?: runCatching { LocalDateTime.parse(raw).atZone(ZoneId.systemDefault()).toInstant() }.getOrNull()
            ?: run {
                val withoutTimeZoneLabel = raw.replace(jsDateSuffixRegex, "")
                // The day may have one or two digits, so both patterns are tried and the first
                // success wins.
                jsDateInputFormatters.firstNotNullOfOrNull {
                    runCatching { it.parse(withoutTimeZoneLabel, OffsetDateTime::from).toInstant() }.getOrNull()
                }
            }
    }

    /**
     * Accepts ISO yyyy-MM-dd, then dd/MM/yyyy, then dd.MM.yyyy, and returns null if none match.
     */
    private fun parseLocalDate(raw: String): LocalDate? {
        return runCatching { LocalDate.parse(raw) }.getOrNull()
            ?: runCatching {
                LocalDate.parse(raw, DateTimeFormatter.ofPattern("dd/MM/yyyy"))
            }.getOrNull()
            ?: runCatching {
                LocalDate.parse(raw, DateTimeFormatter.ofPattern("dd.MM.yyyy"))
            }.getOrNull()
    }

    fun formatHours(value: Double): String {
        // French symbols give a comma decimal separator, so 7.5 becomes "7,50".
        val symbols = DecimalFormatSymbols(Locale.FRANCE)
        val formatter = DecimalFormat("0.00", symbols)
        return formatter.format(value)
    }

    /**
     * Maps spelling variants to one canonical key. Any unrecognised value, including blank input,
     * becomes "all".
     */
    fun normalizeCategory(raw: String): String {
        val normalized = raw.trim().lowercase()

        return when (normalized) {
            "intervention", "interventions" -> "intervention"
            "maintenance", "maintenances" -> "maintenance"
            "safetystudy", "safety-study", "safety_study", "etudedesecurite", "etude_de_securite" -> "safetyStudy"
            "safetycontrol", "safety-control", "safety_control", "controlesecurite", "controle_securite" -> "safetyControl"
            "workorder", "work-order", "work_order", "ordretravail", "ordre_de_travail" -> "workOrder"
            "pointage" -> "pointage"
            "materials", "materiel", "materiaux" -> "materials"
            "isolated", "isole", "rapportisole", "rapport_isole" -> "isolated"
            "unknown", "inconnu" -> "unknown"
            else -> "all"
        }
    }

    fun formatMaterialLines(lines: List<InstallationReportMaterialLine>): List<String> {
        // Whole numbers print without decimals (3.0 gives "3"). Other values use two decimals
        // through formatHours (2.5 gives "2,50"), and null gives "-".
        fun fmt(v: Double?): String {
            if (v == null) return "-"
            val l = v.toLong()
            return if (v == l.toDouble()) l.toString() else formatHours(v)
        }
        return lines.map { line ->
            val article = line.articleNumber.ifBlank { "-" }
            val description = line.description.ifBlank { "-" }
            "$article - $description | Qte: ${fmt(line.quantity)} | PU: ${fmt(line.unitPrice)} | Total: ${fmt(line.totalPrice)}"
        }
    }
}

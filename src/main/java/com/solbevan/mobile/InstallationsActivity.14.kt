package com.solbevan.mobile

import android.graphics.Typeface
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.solbevan.mobile.domain.model.TechnicalData
import com.solbevan.mobile.domain.model.TechnicalDataSummary
import com.solbevan.mobile.presentation.shared.BinsaPlaceholderCleaner
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

// This file shows part of the class InstallationsActivity. This part builds the rows of the
// technical summary and of the intervention context, binds rows to a layout, and formats
// dates, booleans, codes and maintenance start modes and profile dates.
// Members used here, declared in other parts:
//   private fun formatDateFrCh(raw: String): String?
//   private data class SheetRow(label: String, value: String)
class InstallationsActivity : AppCompatActivity() {

    private fun buildTechnicalSummaryRows(data: TechnicalData): List<SheetRow> {
        val summary = data.summary
        // The 24h row shows only when at least one identifying field is filled. Otherwise its
        // value is blank, so bindSheetRows drops it.
        val hasTechnicalSummary = hasTechnicalSummary(summary)

        return listOf(
            SheetRow(getString(R.string.installation_source_apparatus_label), summary.sourceApparatusId),
            SheetRow(getString(R.string.installation_apparatus_code_label), summary.apparatusCode),
            SheetRow(getString(R.string.installation_apparatus_name_label), summary.apparatusName),
            SheetRow(getString(R.string.installation_apparatus_type_label), summary.apparatusType),
            SheetRow(getString(R.string.installation_brand_label), summary.brand),
            SheetRow(getString(R.string.installation_model_label), summary.model),
            SheetRow(getString(R.string.installation_contract_code_label), summary.contractCode),
            SheetRow(getString(R.string.installation_contract_number_label), summary.contractNumber),
            SheetRow(getString(R.string.installation_contract_type_label), summary.contractType),
            SheetRow(
                getString(R.string.installation_intervention_zone_label),
                formatCodeAndLabel(summary.zoneCode, summary.zoneLabel)
            ),
            SheetRow(
                getString(R.string.installation_maintenance_zone_label),
                formatCodeAndLabel(summary.maintenanceZoneCode, summary.maintenanceZoneLabel)
            ),
            SheetRow(
                getString(R.string.installation_technical_type_label),
                formatCodeAndLabel(summary.typeCode, summary.typeLabel)
            ),
            SheetRow(getString(R.string.installation_technical_safety_type_label), summary.safetyTypeCode),
            SheetRow(getString(R.string.installation_technical_num_rae_label), summary.numRae),
            SheetRow(getString(R.string.installation_contract_status_label), summary.statusLabel),
            SheetRow(getString(R.string.installation_24h_label), if (hasTechnicalSummary) displayBoolean(summary.is24Hours) else ""),
            SheetRow(getString(R.string.installation_emergency_phone_label), summary.emergencyPhone),
            SheetRow(getString(R.string.installation_emergency_phone_short_label), summary.emergencyPhoneShort),
            SheetRow(getString(R.string.installation_security_code_label), summary.securityCode),
            SheetRow(getString(R.string.installation_access_location_label), summary.accessLocation),
            SheetRow(getString(R.string.installation_access_notes_label), summary.accessNotes),
            SheetRow(getString(R.string.observation_pda), summary.pdaObservation),
            SheetRow(getString(R.string.personal_note), summary.technicianObservation),
            SheetRow(getString(R.string.installation_source_system_label), summary.sourceSystem),
            SheetRow(getString(R.string.installation_source_synced_at_label), displayDateOrRaw(summary.sourceSyncedAt)),
            SheetRow(getString(R.string.installation_updated_at_label), displayDateOrRaw(summary.updatedAt))
        )
    }

    /**
     * A subset of the technical summary rows, using the same formatting and the same 24h rule.
     */
    private fun buildInterventionContextRows(data: TechnicalData): List<SheetRow> {
        val summary = data.summary
        val hasTechnicalSummary = hasTechnicalSummary(summary)

        return listOf(
            SheetRow(
                getString(R.string.installation_intervention_zone_label),
                formatCodeAndLabel(summary.zoneCode, summary.zoneLabel)
            ),
            SheetRow(
                getString(R.string.installation_maintenance_zone_label),
                formatCodeAndLabel(summary.maintenanceZoneCode, summary.maintenanceZoneLabel)
            ),
            SheetRow(getString(R.string.installation_24h_label), if (hasTechnicalSummary) displayBoolean(summary.is24Hours) else ""),
            SheetRow(getString(R.string.installation_emergency_phone_label), summary.emergencyPhone),
            SheetRow(getString(R.string.installation_emergency_phone_short_label), summary.emergencyPhoneShort),
            SheetRow(getString(R.string.installation_source_system_label), summary.sourceSystem),
            SheetRow(getString(R.string.installation_source_synced_at_label), displayDateOrRaw(summary.sourceSyncedAt))
        )
    }

    private fun bindSheetRows(container: LinearLayout, rows: List<SheetRow>) {
        // Cleared first so rebinding replaces the rows instead of appending to them.
        container.removeAllViews()
        val visibleRows = rows
            .mapNotNull { row ->
                val value = BinsaPlaceholderCleaner.sanitize(row.value).trim()
                // Rows whose sanitised value is blank are dropped, and kept rows carry the trimmed
                // value, so callers may pass raw strings.
                if (value.isBlank()) null else row.copy(value = value)
            }
        // The container is hidden when no row survives, leaving no empty block.
        container.visibility = if (visibleRows.isEmpty()) View.GONE else View.VISIBLE

        visibleRows.forEachIndexed { index, row ->
            val line = if (row.label.isBlank()) row.value else "${row.label}: ${row.value}"
            addSheetTextLine(
                container = container,
                text = line,
                topMarginDp = if (index == 0) 0 else 4
            )
        }
    }

    private fun addSheetTextLine(
        container: LinearLayout,
        text: String,
        topMarginDp: Int,
        bold: Boolean = false
    ) {
        // Converts dp to pixels, truncating. For example, 4 dp at density 2.0 gives 8 px, and at
        // density 1.5 gives 6 px.
        val topMargin = (topMarginDp * resources.displayMetrics.density).toInt()
        val textView = TextView(this).apply {
            this.text = text
            textSize = 14f
            if (bold) {
                // Passing the current typeface keeps the font family and changes only the style.
                setTypeface(typeface, Typeface.BOLD)
            }
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                this.topMargin = topMargin
            }
        }
        container.addView(textView)
    }

    private fun displayDateOrRaw(raw: String): String {
        val clean = BinsaPlaceholderCleaner.sanitize(raw).trim()
        if (clean.isBlank()) return ""
        // If formatDateFrCh returns null, the cleaned raw text is shown unchanged, not an empty
        // value.
        return formatDateFrCh(clean) ?: clean
    }

    private fun displayBoolean(value: Boolean?): String {
        return when (value) {
            true -> getString(R.string.yes)
            false -> getString(R.string.no)
            // Null maps to an empty string, so the row is hidden rather than showing yes or no.
            null -> ""
        }
    }

    private fun normalizeMaintenanceStartMode(value: String): String {
        // Anything not in the takeover list, including blank or unknown text, counts as "new".
        return when (value.trim().lowercase(Locale.ROOT)) {
            "takeover", "reprise", "installation reprise", "repris" -> "takeover"
            else -> "new"
        }
    }

    /**
     * Only "takeover" or "new" can come back from the normaliser.
     */
    private fun maintenanceStartModeLabel(value: String): String {
        return when (normalizeMaintenanceStartMode(value)) {
            "takeover" -> getString(R.string.installation_maintenance_profile_start_mode_takeover)
            "new" -> getString(R.string.installation_maintenance_profile_start_mode_new)
            else -> ""
        }
    }

    private fun normalizeMaintenanceProfileDate(raw: String): String {
        val value = raw.trim()
        if (value.isBlank()) return ""
        // An ISO date at the start wins, even with a time part after it, which is dropped. If the
        // prefix is not a real calendar date, parsing falls through to the Swiss formats below.
        Regex("^\\d{4}-\\d{2}-\\d{2}").find(value)?.value?.let { isoDate ->
            runCatching { LocalDate.parse(isoDate) }.getOrNull()?.let { return it.toString() }
        }
        // Tried in order and the first successful parse is returned; every match is rewritten as
        // ISO yyyy-MM-dd.
        val formatters = listOf(
            DateTimeFormatter.ofPattern("dd.MM.uuuu", Locale("fr", "CH")),
            DateTimeFormatter.ofPattern("d.M.uuuu", Locale("fr", "CH")),
            DateTimeFormatter.ofPattern("dd/MM/uuuu", Locale("fr", "CH")),
            DateTimeFormatter.ofPattern("d/M/uuuu", Locale("fr", "CH"))
        )
        formatters.forEach { formatter ->
            runCatching { LocalDate.parse(value, formatter) }.getOrNull()?.let { return it.toString() }
        }
        // No accepted format matched, so this throws instead of returning; callers must catch it.
        // The message always names the contract start date field, whatever the input.
        throw IllegalArgumentException("${getString(R.string.installation_contract_start_date_label)}: date invalide.")
    }

    private fun formatCodeAndLabel(code: String, label: String): String {
        val cleanCode = BinsaPlaceholderCleaner.sanitize(code).trim()
        val cleanLabel = BinsaPlaceholderCleaner.sanitize(label).trim()
        return when {
            // Both present gives "label (code)". With only one present, that one is shown. Both
            // blank gives "", which hides the row.
            cleanCode.isNotBlank() && cleanLabel.isNotBlank() -> "$cleanLabel ($cleanCode)"
            cleanLabel.isNotBlank() -> cleanLabel
            else -> cleanCode
        }
    }

    /**
     * specId counts here even though no row displays it. Each field is sanitised first, so
     * placeholder-only values do not count.
     */
    private fun hasTechnicalSummary(summary: TechnicalDataSummary): Boolean {
        return listOf(
            summary.specId,
            summary.sourceApparatusId,
            summary.apparatusCode,
            summary.apparatusName,
            summary.apparatusType,
            summary.typeCode,
            summary.typeLabel,
            summary.numRae,
            summary.statusLabel,
            summary.sourceSystem
        ).any { BinsaPlaceholderCleaner.sanitize(it).trim().isNotBlank() }
    }
}

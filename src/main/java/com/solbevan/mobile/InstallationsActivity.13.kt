package com.solbevan.mobile

import androidx.appcompat.app.AppCompatActivity
import com.solbevan.mobile.domain.model.InstallationListItem
import com.solbevan.mobile.domain.model.TechnicalData
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

class InstallationsActivity : AppCompatActivity() {
    private fun maintenanceDisplayDate(label: String, rawDate: String): String {
        // A non-blank label always wins. Otherwise the raw date is formatted when it parses and
        // shown as is when it does not. If both are blank the result is "-".
        return label.trim().ifBlank {
            rawDate.trim().takeIf { it.isNotBlank() }?.let { formatDateFrCh(it) ?: it } ?: "-"
        }
    }

    private fun maintenanceTakeoverTheoreticalDateRow(item: InstallationListItem): SheetRow? {
        // The mode code is preferred and the label is the fallback; only a normalized value of
        // "takeover" yields a row.
        val startMode = normalizeMaintenanceStartMode(item.maintenanceStartMode.ifBlank { item.maintenanceStartModeLabel })
        if (startMode != "takeover") return null
        val plan = item.maintenanceTheoreticalPlan ?: return null
        // Only a positive index counts, and the first plan date with that visit index is used.
        // With no such date there is no row.
        val firstDueVisitIndex = plan.firstDueVisitIndex?.takeIf { it > 0 } ?: return null
        val firstDueDate = plan.dates.firstOrNull { it.visitIndex == firstDueVisitIndex } ?: return null
        // "-" means neither a label nor a date was available, so the row is dropped rather than
        // shown empty. A label that is literally "-" is dropped too.
        val value = maintenanceDisplayDate(firstDueDate.theoreticalDateLabel, firstDueDate.theoreticalDate)
            .takeIf { it != "-" }
            ?.let { "$it (${getString(R.string.installation_theoretical_visit_label, firstDueVisitIndex)})" }
            ?: return null
        return SheetRow(getString(R.string.installation_takeover_theoretical_date_label), value)
    }

    private fun maintenanceVisitsDisplay(item: InstallationListItem): String {
        val done = maintenanceCountDisplay(item.maintenanceDoneThisYear)
        val rawTarget = item.maintenanceVisitsDueTarget.ifBlank { item.maintenanceVisitsTarget }
        val target = parseMaintenanceNumber(rawTarget)
        // A missing, zero or negative target shows the done count alone, for example "3" instead
        // of "3 / 4".
        val base = if (target != null && target > 0.0) {
            "$done / ${formatMaintenanceNumber(target)}"
        } else {
            done
        }
        // The next visit hint appears only for an adjusted target and a positive integer index.
        val nextVisitIndex = item.nextMaintenanceIndex.trim().toIntOrNull()?.takeIf { it > 0 }
        return if (item.maintenanceVisitsTargetAdjusted && nextVisitIndex != null) {
            "$base (${getString(R.string.installation_next_visit_parenthesis, nextVisitIndex.toString())})"
        } else {
            base
        }
    }

    private fun maintenanceCountDisplay(raw: String): String {
        // Accepts a decimal comma ("1,5" becomes 1.5). Blank or unparseable input shows as "0".
        val value = raw.trim().replace(',', '.').toDoubleOrNull() ?: 0.0
        return formatMaintenanceNumber(value)
    }

    private fun parseMaintenanceNumber(raw: String): Double? {
        val normalized = raw.trim().replace(',', '.')
        return normalized.takeIf { it.isNotBlank() }?.toDoubleOrNull()
    }

    private fun formatMaintenanceNumber(value: Double): String {
        // Whole values drop the fraction: 2.0 shows as "2", 2.5 stays "2.5".
        return if (value == value.toLong().toDouble()) value.toLong().toString() else value.toString()
    }

    private fun formatDateFrCh(raw: String): String? {
        val formatter = DateTimeFormatter.ofPattern("dd.MM.yyyy", Locale("fr", "CH"))
        raw.toLongOrNull()?.let { number ->
            // Numbers below 10^10 are taken as epoch seconds, larger ones as epoch milliseconds.
            val epochMillis = if (number in 1L..9_999_999_999L) number * 1000 else number
            if (epochMillis > 0) {
                // Converted in the device time zone, so the shown day can differ from the UTC day
                // near midnight.
                return Instant.ofEpochMilli(epochMillis).atZone(ZoneId.systemDefault()).toLocalDate().format(formatter)
            }
        }
        // Tried in order as ISO instant, ISO local date, then ISO local date-time. Returns null
        // when none parses, and zero or negative numbers also end up here.
        return runCatching {
            Instant.parse(raw).atZone(ZoneId.systemDefault()).toLocalDate().format(formatter)
        }.getOrNull() ?: runCatching {
            LocalDate.parse(raw).format(formatter)
        }.getOrNull() ?: runCatching {
            LocalDateTime.parse(raw).toLocalDate().format(formatter)
        }.getOrNull()
    }

    private fun buildSummaryReadonlyRows(item: InstallationListItem): MutableList<SheetRow> {
        return mutableListOf(
            SheetRow(
                getString(R.string.installation_last_visit_label),
                maintenanceDisplayDate(item.lastMaintenanceLabel, item.lastMaintenanceDate)
            ),
            SheetRow(
                getString(R.string.installation_sync_date_label),
                maintenanceDisplayDate(item.maintenanceSyncDateLabel, item.maintenanceSyncDate)
            ),
            SheetRow(
                getString(R.string.installation_theoretical_date_label),
                maintenanceDisplayDate(item.theoreticalDateLabel, item.theoreticalDate)
            ),
            SheetRow(
                getString(R.string.installation_visits_this_year_label),
                maintenanceVisitsDisplay(item)
            ),
            SheetRow(
                getString(R.string.installation_contract_status_label),
                item.maintenanceContractStatus
            ),
            SheetRow(
                getString(R.string.installation_contract_type_label),
                item.maintenanceContractType
            ),
            SheetRow(
                getString(R.string.installation_contract_start_date_label),
                maintenanceDisplayDate(item.maintenanceContractStartDateLabel, item.maintenanceContractStartDate)
            ),
            SheetRow(
                getString(R.string.installation_start_mode_label),
                item.maintenanceStartModeLabel.ifBlank {
                    maintenanceStartModeLabel(item.maintenanceStartMode)
                }
            )
        ).apply {
            // Added before the contract active row so that row stays last; when there is no
            // takeover date the list simply has one row fewer.
            maintenanceTakeoverTheoreticalDateRow(item)?.let { add(it) }
            add(SheetRow(getString(R.string.installation_contract_active_label), displayBoolean(item.maintenanceContractActive)))
        }
    }

    private fun buildMaintenanceDetailRows(
        item: InstallationListItem,
        technicalData: TechnicalData? = null,
    ): MutableList<SheetRow> {
        val summary = technicalData?.summary
        val transfer = item.activeMaintenanceTransfer
        val transferDisplay = transfer?.let { combineNameAndCode(it.operatorName, it.operatorCode) } ?: ""
        return mutableListOf(
            SheetRow(getString(R.string.installation_contract_status_label), item.maintenanceContractStatus),
            SheetRow(getString(R.string.installation_contract_type_label), item.maintenanceContractType.ifBlank { summary?.contractType.orEmpty() }),
            SheetRow(getString(R.string.installation_contract_start_date_label), maintenanceDisplayDate(item.maintenanceContractStartDateLabel, item.maintenanceContractStartDate)),
            SheetRow(getString(R.string.installation_start_mode_label), item.maintenanceStartModeLabel.ifBlank { maintenanceStartModeLabel(item.maintenanceStartMode) }),
            SheetRow(getString(R.string.installation_contract_active_label), displayBoolean(item.maintenanceContractActive)),
            SheetRow(getString(R.string.installation_next_maintenance_label), displayDateOrRaw(item.nextMaintenanceDate)),
            SheetRow(getString(R.string.installation_next_visit_index_label), item.nextMaintenanceIndex),
            SheetRow(getString(R.string.installation_theoretical_date_source_label), item.theoreticalDateSource),
            SheetRow(getString(R.string.installation_technical_type_label), formatCodeAndLabel(summary?.typeCode.orEmpty(), summary?.typeLabel.orEmpty()).ifBlank { item.technicalTypeCode }),
            SheetRow(getString(R.string.installation_technical_safety_type_label), summary?.safetyTypeCode?.ifBlank { item.technicalSafetyTypeCode } ?: item.technicalSafetyTypeCode),
            SheetRow(getString(R.string.installation_maintenance_zone_label), formatCodeAndLabel(summary?.maintenanceZoneCode.orEmpty(), summary?.maintenanceZoneLabel.orEmpty())),
            SheetRow(getString(R.string.installation_24h_label), summary?.takeIf { hasTechnicalSummary(it) }?.let { displayBoolean(it.is24Hours) } ?: ""),
            SheetRow(getString(R.string.installation_emergency_phone_label), summary?.emergencyPhone.orEmpty()),
            SheetRow(getString(R.string.installation_emergency_phone_short_label), summary?.emergencyPhoneShort.orEmpty()),
            SheetRow(getString(R.string.installation_maintenance_assignment_label), item.maintenanceAssignmentLabel),
            SheetRow(getString(R.string.installation_maintenance_assignment_until_label), displayDateOrRaw(item.maintenanceAssignmentUntil)),
            SheetRow(getString(R.string.installation_maintenance_transfer_label), transferDisplay),
            SheetRow(getString(R.string.installation_source_apparatus_label), transfer?.sourceApparatusId.orEmpty()),
            SheetRow(getString(R.string.installation_source_synced_at_label), displayDateOrRaw(summary?.sourceSyncedAt.orEmpty()))
        ).apply {
            // Index 4 puts the takeover row right after the start mode row and before the contract
            // active row. Inserting any row ahead of it changes where it lands.
            maintenanceTakeoverTheoreticalDateRow(item)?.let { add(4, it) }
        }
    }

}

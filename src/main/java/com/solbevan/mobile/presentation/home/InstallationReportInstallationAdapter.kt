/*
 * Renders each InstallationListItem as a card in a RecyclerView, filling text views from the item
 * and sending taps to two callbacks supplied by the caller. submitList replaces the whole backing
 * list and redraws every row, so no per-item diffing happens. Each bind turns raw strings into
 * display text. Explicit labels win over raw dates, and dates are reformatted as dd.MM.yyyy in the
 * device's time zone. Visit counts become "done / target", with an optional next-visit note.
 */
package com.solbevan.mobile.presentation.home

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.solbevan.mobile.R
import com.solbevan.mobile.databinding.ItemInstallationBinding
import com.solbevan.mobile.domain.model.InstallationListItem
import com.solbevan.mobile.presentation.shared.BinsaPlaceholderCleaner
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

class InstallationReportInstallationAdapter(
    private val onOpenReports: (InstallationListItem) -> Unit,
    private val onTechnicalDataClick: (InstallationListItem) -> Unit
) : RecyclerView.Adapter<InstallationReportInstallationAdapter.InstallationViewHolder>() {

    /**
     * Owned by the adapter: submitList copies the elements in, so later changes to the caller's
     * list only show after the next submitList.
     */
    private val items = mutableListOf<InstallationListItem>()

    fun submitList(newItems: List<InstallationListItem>) {
        items.clear()
        items.addAll(newItems)
        // Every row is redrawn because no change positions are computed, and an empty list simply
        // clears the view.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): InstallationViewHolder {
        val binding = ItemInstallationBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        )
        return InstallationViewHolder(binding)
    }

    override fun onBindViewHolder(holder: InstallationViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount(): Int = items.size

    inner class InstallationViewHolder(
        private val binding: ItemInstallationBinding
    ) : RecyclerView.ViewHolder(binding.root) {

        fun bind(item: InstallationListItem) {
            val context = binding.root.context
            binding.codeText.text = item.code
            binding.nameText.text = item.name
            // A blank sector still gets the prefix followed by "-", so the line is never empty.
            binding.sectorText.text = if (item.sector.isBlank()) "Secteur: -" else "Secteur: ${item.sector}"
            binding.addressText.text = "${item.address}, ${item.postalCode} ${item.city}"
            binding.accessText.text = BinsaPlaceholderCleaner.sanitize(item.accessInfo).ifBlank { "-" }
            binding.personalText.text = item.personalNote.ifBlank { "Aucune note personnelle" }

            val lastMaintenanceValue = maintenanceValue(item.lastMaintenanceLabel, item.lastMaintenanceDate)
            val syncDateValue = maintenanceValue(item.maintenanceSyncDateLabel, item.maintenanceSyncDate)
            val theoreticalDateValue = maintenanceValue(item.theoreticalDateLabel, item.theoreticalDate)
            val visitsValue = maintenanceVisitsValue(item)

            binding.theoreticalDateText.text = "${context.getString(R.string.installation_theoretical_date_label)}: $theoreticalDateValue"
            binding.lastVisitText.text = "${context.getString(R.string.installation_last_visit_label)}: $lastMaintenanceValue"
            binding.visitsThisYearText.text = "${context.getString(R.string.installation_visits_this_year_label)}: $visitsValue"
            binding.syncDateText.text = "${context.getString(R.string.installation_sync_date_label)}: $syncDateValue"

            binding.editButton.text = context.getString(R.string.reports_open_installation_button)
            // The edit button and the whole card both open reports, and only the technical-data
            // button uses the second callback.
            binding.editButton.setOnClickListener { onOpenReports(item) }
            binding.technicalDataButton.setOnClickListener { onTechnicalDataClick(item) }
            binding.root.setOnClickListener { onOpenReports(item) }
        }

        /**
         * A non-blank trimmed label is returned as is. Otherwise the raw date is reformatted,
         * falling back to the raw text when no format matches, and to "-" when both label and date
         * are blank.
         */
        private fun maintenanceValue(label: String, rawDate: String = ""): String {
            val explicitLabel = label.trim()
            if (explicitLabel.isNotBlank()) return explicitLabel
            val rawValue = rawDate.trim()
            if (rawValue.isBlank()) return "-"
            return formatDateFrCh(rawValue) ?: rawValue
        }

        /**
         * The due target is used when non-blank, otherwise the plain target. Example: done "2" and
         * target "3" give "2 / 3", while a target of "0" or unparsable text gives just "2".
         */
        private fun maintenanceVisitsValue(item: InstallationListItem): String {
            val doneCount = maintenanceCountValue(item.maintenanceDoneThisYear)
            val targetCount = parseNumber(
                item.maintenanceVisitsDueTarget.ifBlank { item.maintenanceVisitsTarget }
            )
            val baseValue = if (targetCount != null && targetCount > 0.0) {
                "$doneCount / ${formatCount(targetCount)}"
            } else {
                doneCount
            }

            // A non-numeric, zero or negative index yields null, which suppresses the next-visit
            // note.
            val nextVisitNumber = item.nextMaintenanceIndex
                .trim()
                .toIntOrNull()
                ?.takeIf { it > 0 }

            // The note appears only when the target is flagged as adjusted and a positive index
            // exists.
            return if (item.maintenanceVisitsTargetAdjusted && nextVisitNumber != null) {
                "$baseValue (${binding.root.context.getString(R.string.installation_next_visit_parenthesis, nextVisitNumber.toString())})"
            } else {
                baseValue
            }
        }

        /**
         * A blank or unparsable count is shown as "0".
         */
        private fun maintenanceCountValue(raw: String): String {
            val parsed = parseNumber(raw) ?: 0.0
            return formatCount(parsed)
        }

        private fun parseNumber(raw: String): Double? {
            // Comma decimal separators are accepted, so "1,5" parses as 1.5.
            val cleaned = raw.trim().replace(',', '.')
            if (cleaned.isBlank()) return null
            return cleaned.toDoubleOrNull()
        }

        private fun formatCount(parsed: Double): String {
            // Whole values drop the fraction: 3.0 becomes "3", while 2.5 stays "2.5".
            return if (parsed == parsed.toLong().toDouble()) {
                parsed.toLong().toString()
            } else {
                parsed.toString()
            }
        }

        private fun formatDateFrCh(raw: String): String? {
            val formatter = DateTimeFormatter.ofPattern("dd.MM.yyyy", Locale("fr", "CH"))

            // Numeric values below 10^10 are treated as epoch seconds, larger ones as epoch millis
            raw.toLongOrNull()?.let { epochMillis ->
                val millis = if (epochMillis in 1..9_999_999_999L) epochMillis * 1000L else epochMillis
                // Example: 1234567890 becomes 1234567890000 ms, while 12345678901 is used as
                // millis unchanged. Zero or negative input skips this branch, is then rejected by
                // the text parsers, and the caller shows the raw value.
                if (millis > 0L) {
                    return Instant.ofEpochMilli(millis)
                        .atZone(ZoneId.systemDefault())
                        .toLocalDate()
                        .format(formatter)
                }
            }

            // The formats are tried in order: an ISO instant such as one ending in Z, then a plain
            // ISO date, then an ISO local date-time. Null is returned if none of them parses.
            return runCatching {
                Instant.parse(raw).atZone(ZoneId.systemDefault()).toLocalDate().format(formatter)
            }.getOrNull()
                ?: runCatching {
                    LocalDate.parse(raw).format(formatter)
                }.getOrNull()
                ?: runCatching {
                    LocalDateTime.parse(raw).toLocalDate().format(formatter)
                }.getOrNull()
        }
    }
}

/*
 * Renders installation rows in a RecyclerView from a private copy of the items plus a selected
 * installation id. Replacing the list or changing the selection rebinds every row. Each bind fills
 * the row's text, builds an address line, derives maintenance strings through the holder's
 * helpers, gives the selected row a stroke and routes clicks to the two constructor callbacks. A
 * maintenance value prefers a non-blank label over a formatted raw date, and the visit count pairs
 * the done count with an optional target.
 */
package com.solbevan.mobile.presentation.home

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.solbevan.mobile.R
import com.solbevan.mobile.databinding.ItemInstallationBinding
import com.solbevan.mobile.domain.model.InstallationListItem
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

class InstallationAdapter(
    private val onEditClick: (InstallationListItem) -> Unit,
    private val onTechnicalDataClick: (InstallationListItem) -> Unit
) : RecyclerView.Adapter<InstallationAdapter.InstallationViewHolder>() {

    /**
     * submitList copies the new items into this list, so later changes to the caller's list object
     * do not affect the rows shown.
     */
    private val items = mutableListOf<InstallationListItem>()
    /**
     * Null means no row is highlighted.
     */
    private var selectedInstallationId: Long? = null

    fun submitList(newItems: List<InstallationListItem>) {
        items.clear()
        items.addAll(newItems)
        // There is no diffing, so every visible row is rebound after each submission.
        notifyDataSetChanged()
    }

    fun setSelectedInstallation(installationId: Long?) {
        // Returning early skips a full rebind when the selection has not changed.
        if (selectedInstallationId == installationId) return
        selectedInstallationId = installationId
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): InstallationViewHolder {
        val binding = ItemInstallationBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return InstallationViewHolder(binding)
    }

    override fun onBindViewHolder(holder: InstallationViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount(): Int = items.size

    /**
     * Declared inner so bind can read selectedInstallationId and the adapter's click callbacks.
     */
    inner class InstallationViewHolder(
        private val binding: ItemInstallationBinding
    ) : RecyclerView.ViewHolder(binding.root) {

        fun bind(item: InstallationListItem) {
            val context = binding.root.context
            binding.codeText.text = item.code
            binding.nameText.text = item.name
            binding.sectorText.text = if (item.sector.isBlank()) "Secteur: -" else "Secteur: ${item.sector}"

            // Blank parts are dropped before joining, so postal code "1200" with a blank city
            // gives "1200", and two blank parts give "-".
            val line = listOf(item.postalCode, item.city)
                .filter { it.isNotBlank() }
                .joinToString(" ")
                .ifBlank { "-" }
            binding.addressText.text = line

            binding.accessText.visibility = View.GONE

            binding.personalText.visibility = if (item.personalNote.isNotBlank()) View.VISIBLE else View.GONE
            binding.personalText.text = item.personalNote.ifBlank { "" }

            val lastMaintenanceValue = maintenanceValue(item.lastMaintenanceLabel, item.lastMaintenanceDate)
            val syncDateValue = maintenanceValue(item.maintenanceSyncDateLabel, item.maintenanceSyncDate)
            val theoreticalDateValue = maintenanceValue(item.theoreticalDateLabel, item.theoreticalDate)
            val visitsThisYearValue = maintenanceVisitsValue(item)

            binding.theoreticalDateText.visibility = View.GONE
            binding.lastVisitText.visibility = View.GONE
            binding.visitsThisYearText.visibility = View.GONE
            binding.syncDateText.visibility = View.GONE

            binding.theoreticalDateText.text = "${context.getString(R.string.installation_theoretical_date_label)}: $theoreticalDateValue"
            binding.lastVisitText.text = "${context.getString(R.string.installation_last_visit_label)}: $lastMaintenanceValue"
            binding.visitsThisYearText.text = "${context.getString(R.string.installation_visits_this_year_label)}: $visitsThisYearValue"
            binding.syncDateText.text = "${context.getString(R.string.installation_sync_date_label)}: $syncDateValue"

            // The null check means a null selection never highlights a row.
            val isSelected = selectedInstallationId != null && item.id == selectedInstallationId
            // Only the selected row gets a stroke width of 2; every other row is reset to 0
            // because holders are recycled.
            binding.root.strokeWidth = if (isSelected) 2 else 0

            binding.root.setOnClickListener { onEditClick(item) }
            binding.editButton.setOnClickListener { onEditClick(item) }
            binding.technicalDataButton.setOnClickListener { onTechnicalDataClick(item) }
        }

        /**
         * A non-blank trimmed label wins. Otherwise a blank date gives "-", and a date that
         * formatDateFrCh cannot parse is shown trimmed as it is, so a blank label with the raw
         * value "n/a" gives "n/a".
         */
        private fun maintenanceValue(label: String, rawDate: String = ""): String {
            val cleanLabel = label.trim()
            if (cleanLabel.isNotBlank()) return cleanLabel

            val cleanRawDate = rawDate.trim()
            if (cleanRawDate.isBlank()) return "-"

            return formatDateFrCh(cleanRawDate) ?: cleanRawDate
        }

        private fun maintenanceVisitsValue(item: InstallationListItem): String {
            val doneValue = maintenanceCountValue(item.maintenanceDoneThisYear)
            // The due target is used when it is non-blank, and the general target is the fallback.
            val cap = item.maintenanceVisitsDueTarget
                .ifBlank { item.maintenanceVisitsTarget }
                .let(::parseNumber)
            // A done value of "3" with a cap of "4" gives "3 / 4". A missing, zero or negative cap
            // leaves just "3".
            val baseValue = if (cap == null || cap <= 0.0) doneValue else "$doneValue / ${formatCount(cap)}"
            val nextVisitIndex = item.nextMaintenanceIndex.trim().toIntOrNull()?.takeIf { it > 0 }
            // The next-visit suffix is added only when the target is flagged as adjusted and the
            // next index parses to an integer above zero.
            return if (item.maintenanceVisitsTargetAdjusted && nextVisitIndex != null) {
                "$baseValue (${binding.root.context.getString(R.string.installation_next_visit_parenthesis, nextVisitIndex.toString())})"
            } else {
                baseValue
            }
        }

        private fun maintenanceCountValue(raw: String): String {
            // Decimal commas are accepted, and blank or unparseable input counts as 0.
            val parsed = raw.trim().replace(',', '.').toDoubleOrNull() ?: 0.0
            return formatCount(parsed)
        }

        private fun parseNumber(raw: String): Double? {
            val normalized = raw.trim().replace(',', '.')
            // Blank input returns null rather than 0, so a missing target hides the cap.
            if (normalized.isBlank()) return null
            return normalized.toDoubleOrNull()
        }

        private fun formatCount(parsed: Double): String {
            // Whole values drop the decimal part, so 2.0 gives "2" while 2.5 stays "2.5".
            return if (parsed == parsed.toLong().toDouble()) {
                parsed.toLong().toString()
            } else {
                parsed.toString()
            }
        }

        private fun formatDateFrCh(raw: String): String? {
            val formatter = DateTimeFormatter.ofPattern("dd.MM.yyyy", Locale("fr", "CH"))

            raw.toLongOrNull()?.let { rawNumber ->
                // Numbers below 10^10 are taken as epoch seconds, larger ones as epoch milliseconds
                val millis = if (rawNumber in 1..9_999_999_999L) rawNumber * 1000L else rawNumber
                // Zero or a negative number is not treated as a timestamp and falls through to the
                // text parsers below.
                if (millis > 0L) {
                    return Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).toLocalDate().format(formatter)
                }
            }

            // The ISO instant, ISO date and ISO local date-time forms are tried in that order, and
            // the first one that parses is returned. If none parses, the result is null.
            runCatching { Instant.parse(raw).atZone(ZoneId.systemDefault()).toLocalDate().format(formatter) }
                .onSuccess { return it }
            runCatching { LocalDate.parse(raw).format(formatter) }
                .onSuccess { return it }
            runCatching { LocalDateTime.parse(raw).toLocalDate().format(formatter) }
                .onSuccess { return it }

            return null
        }
    }
}

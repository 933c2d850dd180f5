/*
 * Shows labor report rows and, when adjusting is enabled, lets the user change each report's hours
 * locally in quarter-hour steps. Changed values live in an adapter-level map keyed by report id,
 * number and date, so they survive rebinding and view recycling, and submitList drops entries for
 * reports that are no longer listed. Row clicks go to the callback, but the adjusted hours stay
 * inside the adapter and are not passed back out.
 */
package com.solbevan.mobile.presentation.stats

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.solbevan.mobile.databinding.ItemStatisticsLaborReportBinding
import com.solbevan.mobile.domain.model.StatisticsLaborReportItem
import com.solbevan.mobile.presentation.home.InstallationAllReportsFormatter
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

class StatisticsLaborReportAdapter(
    private val onReportClick: (StatisticsLaborReportItem) -> Unit
) : RecyclerView.Adapter<StatisticsLaborReportAdapter.ReportViewHolder>() {

    private val items = mutableListOf<StatisticsLaborReportItem>()
    /**
     * French symbols give a comma as the decimal separator, so 7.5 is shown as "7,50", and
     * readInputHours turns commas back into dots.
     */
    private val inputNumberFormat = DecimalFormat("0.00", DecimalFormatSymbols(Locale.FRANCE))
    private val displayNumberFormat = DecimalFormat("0.00", DecimalFormatSymbols(Locale.FRANCE))
    private var canAdjustHours = false
    /**
     * Holds only the hours the user changed; bind falls back to item.totalHours for any key that
     * is missing here.
     */
    private val adjustedHoursByReport = mutableMapOf<String, Double>()

    companion object {
        private const val HOURS_STEP = 0.25
    }

    fun setCanAdjustHours(value: Boolean) {
        // Returning early avoids a full rebind when nothing changed; otherwise every row rebinds
        // to show or hide its controls and to attach or clear its listeners.
        if (canAdjustHours == value) return
        canAdjustHours = value
        notifyDataSetChanged()
    }

    fun submitList(newItems: List<StatisticsLaborReportItem>) {
        // Overrides for reports missing from the new list are discarded, so the map cannot grow
        // across reloads.
        val validKeys = newItems.map { reportKey(it) }.toSet()
        adjustedHoursByReport.keys.retainAll(validKeys)

        items.clear()
        items.addAll(newItems)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReportViewHolder {
        val binding = ItemStatisticsLaborReportBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        )
        return ReportViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ReportViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount(): Int = items.size

    inner class ReportViewHolder(
        private val binding: ItemStatisticsLaborReportBinding
    ) : RecyclerView.ViewHolder(binding.root) {

        fun bind(item: StatisticsLaborReportItem) {
            val key = reportKey(item)
            val displayHours = adjustedHoursByReport[key] ?: item.totalHours

            binding.reportDateText.text = InstallationAllReportsFormatter.formatDateFrCh(item.reportDate)
            binding.reportNumberText.text = item.reportNumero.ifBlank { "-" }
            binding.clientDeviceText.text = item.clientOrDeviceLabel()
            binding.sectorText.text = item.sector.ifBlank { "-" }
            binding.hoursText.text = formatDisplayHours(displayHours)
            // The input is refilled on every bind, so text typed into a recycled row but not
            // applied is replaced.
            binding.adjustHoursInput.setText(inputNumberFormat.format(displayHours))
            binding.adjustHoursRow.visibility = if (canAdjustHours) View.VISIBLE else View.GONE
            binding.adjustHoursControlsRow.visibility = if (canAdjustHours) View.VISIBLE else View.GONE

            binding.root.setOnClickListener {
                onReportClick.invoke(item)
            }

            if (canAdjustHours) {
                binding.adjustHoursMinusButton.setOnClickListener {
                    // Unapplied typed text is used first, and unparsable text falls back to the
                    // value from bind; for example, "7,5" becomes 7.5 and the minus button gives
                    // 7.25, while 0.1 would go to 0.0.
                    val current = readInputHours(binding.adjustHoursInput.text?.toString()) ?: displayHours
                    applyHours(key, (current - HOURS_STEP).coerceAtLeast(0.0))
                }

                binding.adjustHoursPlusButton.setOnClickListener {
                    val current = readInputHours(binding.adjustHoursInput.text?.toString()) ?: displayHours
                    // Plus has no upper bound.
                    applyHours(key, current + HOURS_STEP)
                }

                binding.adjustHoursApplyButton.setOnClickListener {
                    val userValue = readInputHours(binding.adjustHoursInput.text?.toString()) ?: displayHours
                    // A negative entry such as "-2" is clamped to 0.0.
                    applyHours(key, userValue.coerceAtLeast(0.0))
                }
            } else {
                // Clearing the listeners stops a recycled holder from keeping handlers it got
                // while adjusting was enabled.
                binding.adjustHoursMinusButton.setOnClickListener(null)
                binding.adjustHoursPlusButton.setOnClickListener(null)
                binding.adjustHoursApplyButton.setOnClickListener(null)
            }
        }

        private fun applyHours(key: String, value: Double) {
            // Only this row's views are updated, without notifying the adapter; the map keeps the
            // value for later binds.
            adjustedHoursByReport[key] = value
            binding.hoursText.text = formatDisplayHours(value)
            binding.adjustHoursInput.setText(inputNumberFormat.format(value))
        }

        private fun readInputHours(raw: String?): Double? {
            // For example, " 3,75 " becomes "3.75" and parses to 3.75, while "abc" yields null.
            val text = raw.orEmpty().trim().replace(',', '.')
            if (text.isBlank()) return null
            return text.toDoubleOrNull()
        }

        private fun formatDisplayHours(value: Double): String {
            return "${displayNumberFormat.format(value)} h"
        }
    }

    private fun reportKey(item: StatisticsLaborReportItem): String {
        // Two items with the same id, number and date share one override.
        return listOf(item.reportId, item.reportNumero, item.reportDate).joinToString("|")
    }
}

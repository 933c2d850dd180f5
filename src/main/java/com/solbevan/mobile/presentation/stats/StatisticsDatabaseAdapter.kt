/*
 * Shows one row per statistics item in a RecyclerView, with technician and folder, each report
 * type's count and hours, materials, and the main, piquet and night hour totals. submitList
 * replaces the whole backing list, and onBindViewHolder passes the item at a position to the inner
 * view holder. Each detail button calls onDetailClick with that row's item and the matching
 * StatisticsHourCategory.
 */
package com.solbevan.mobile.presentation.stats

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.solbevan.mobile.databinding.ItemStatisticsDatabaseBinding
import com.solbevan.mobile.domain.model.StatisticsDatabaseItem
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

/**
 * onDetailClick receives the bound item together with the category of the tapped detail button.
 */
class StatisticsDatabaseAdapter(
    private val onDetailClick: (StatisticsDatabaseItem, StatisticsHourCategory) -> Unit
) : RecyclerView.Adapter<StatisticsDatabaseAdapter.StatsRowViewHolder>() {
    /**
     * Owned by the adapter; submitList copies the new elements in, so mutating the caller's list
     * later does not change what is shown.
     */
    private val items = mutableListOf<StatisticsDatabaseItem>()
    /**
     * French symbols make the decimal separator a comma, and the pattern has no grouping, so
     * 1234.5 becomes "1234,50".
     */
    private val hoursFormat = DecimalFormat("0.00", DecimalFormatSymbols(Locale.FRANCE))

    fun submitList(newItems: List<StatisticsDatabaseItem>) {
        items.clear()
        items.addAll(newItems)
        // Every row is rebound, because no item-level change is computed between the old and new
        // lists.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StatsRowViewHolder {
        val binding = ItemStatisticsDatabaseBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return StatsRowViewHolder(binding)
    }

    override fun onBindViewHolder(holder: StatsRowViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount(): Int = items.size

    inner class StatsRowViewHolder(
        private val binding: ItemStatisticsDatabaseBinding
    ) : RecyclerView.ViewHolder(binding.root) {
        fun bind(item: StatisticsDatabaseItem) {
            // A blank or empty value shows "-" so the cell never appears empty.
            binding.technicianText.text = item.technicien.ifBlank { "-" }
            binding.folderText.text = item.folder.ifBlank { "-" }
            // Example: 3 reports with 7.5 hours gives "3 (7,50 h)".
            binding.reportsText.text = formatCountWithHours(item.reports, item.reportHours)
            binding.maintenanceReportsText.text = formatCountWithHours(item.maintenanceReports, item.maintenanceHours)
            binding.interventionReportsText.text = formatCountWithHours(item.interventionReports, item.interventionHours)
            binding.workOrderReportsText.text = formatCountWithHours(item.workOrderReports, item.workOrderHours)
            binding.isolatedReportsText.text = formatCountWithHours(item.isolatedReports, item.isolatedHours)
            binding.safetyStudyReportsText.text = formatCountWithHours(item.safetyStudyReports, item.safetyStudyHours)
            // Materials use the same two-decimal " h" format as the hour totals.
            binding.materialsText.text = formatHours(item.materials)
            binding.mainHoursValueText.text = formatHours(item.mainHours)
            binding.piquetHoursValueText.text = formatHours(item.piquetHours)
            binding.nightHoursValueText.text = formatHours(item.nightHours)
            // Listeners are set again on every bind, so a recycled holder reports the item it
            // currently shows, not an earlier one.
            binding.reportsDetailsButton.setOnClickListener { onDetailClick(item, StatisticsHourCategory.REPORTS) }
            binding.maintenanceReportsDetailsButton.setOnClickListener {
                onDetailClick(item, StatisticsHourCategory.MAINTENANCES)
            }
            binding.interventionReportsDetailsButton.setOnClickListener {
                onDetailClick(item, StatisticsHourCategory.INTERVENTIONS)
            }
            binding.workOrderReportsDetailsButton.setOnClickListener {
                onDetailClick(item, StatisticsHourCategory.WORK_ORDERS)
            }
            binding.isolatedReportsDetailsButton.setOnClickListener {
                onDetailClick(item, StatisticsHourCategory.ISOLATED_REPORTS)
            }
            binding.safetyStudyReportsDetailsButton.setOnClickListener {
                onDetailClick(item, StatisticsHourCategory.SAFETY_STUDIES)
            }
            binding.mainDetailsButton.setOnClickListener { onDetailClick(item, StatisticsHourCategory.MAIN) }
            binding.piquetDetailsButton.setOnClickListener { onDetailClick(item, StatisticsHourCategory.PIQUET) }
            binding.nightDetailsButton.setOnClickListener { onDetailClick(item, StatisticsHourCategory.NIGHT) }
        }

        /**
         * Example: 0.0 gives "0,00 h".
         */
        private fun formatHours(value: Double): String = "${hoursFormat.format(value)} h"

        private fun formatCountWithHours(count: Int, hours: Double): String {
            return "$count (${formatHours(hours)})"
        }
    }
}

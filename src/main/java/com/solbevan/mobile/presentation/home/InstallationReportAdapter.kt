/*
 * Lists installation reports in a RecyclerView. submitList replaces the whole list and redraws
 * every row, and each row shows title, date, technician and value, with "-" for blanks. Tapping
 * the row or its detail button passes the bound item to onDetailClick.
 */
package com.solbevan.mobile.presentation.home

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.solbevan.mobile.databinding.ItemInstallationReportBinding

class InstallationReportAdapter(
    private val onDetailClick: (InstallationReportListItem) -> Unit
) : RecyclerView.Adapter<InstallationReportAdapter.ReportViewHolder>() {

    private val items = mutableListOf<InstallationReportListItem>()

    /**
     * The adapter keeps its own list. notifyDataSetChanged rebinds all rows without diffing, so
     * even a single change redraws everything.
     */
    fun submitList(newItems: List<InstallationReportListItem>) {
        items.clear()
        items.addAll(newItems)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReportViewHolder {
        val binding = ItemInstallationReportBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ReportViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ReportViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount(): Int = items.size

    inner class ReportViewHolder(private val binding: ItemInstallationReportBinding) :
        RecyclerView.ViewHolder(binding.root) {

        fun bind(item: InstallationReportListItem) {
            binding.reportIdText.text = item.title
            binding.dateText.text = item.dateLabel.ifBlank { "-" }
            binding.technicianText.text = item.technicianLabel.ifBlank { "-" }
            binding.valueText.text = item.valueLabel.ifBlank { "-" }

            // Listeners are reset on every bind because a recycled holder receives a different
            // item.
            binding.root.setOnClickListener { onDetailClick(item) }
            binding.detailButton.setOnClickListener { onDetailClick(item) }
        }
    }
}

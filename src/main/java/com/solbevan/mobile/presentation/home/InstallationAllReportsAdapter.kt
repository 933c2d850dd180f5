/*
 * Shows report rows in a RecyclerView and passes a tapped row's item back to the caller.
 * submitList replaces the whole backing list and redraws it. onCreateViewHolder inflates a row
 * binding, and onBindViewHolder hands the item at that position to its holder.
 */
package com.solbevan.mobile.presentation.home

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.solbevan.mobile.databinding.ItemInstallationAllReportBinding

class InstallationAllReportsAdapter(
    private val onDetailClick: (InstallationAllReportListItem) -> Unit
) : RecyclerView.Adapter<InstallationAllReportsAdapter.ReportViewHolder>() {

    private val items = mutableListOf<InstallationAllReportListItem>()

    /**
     * Clears and then copies, so later changes to the passed list don't reach the adapter; with no
     * diff, every visible row is rebound.
     */
    fun submitList(newItems: List<InstallationAllReportListItem>) {
        items.clear()
        items.addAll(newItems)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReportViewHolder {
        // Passing false leaves attaching the row to the RecyclerView.
        val binding = ItemInstallationAllReportBinding.inflate(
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
        private val binding: ItemInstallationAllReportBinding
    ) : RecyclerView.ViewHolder(binding.root) {

        fun bind(item: InstallationAllReportListItem) {
            // Blank labels show a dash.
            binding.deviceText.text = item.deviceLabel.ifBlank { "-" }
            binding.dateText.text = item.dateLabel.ifBlank { "-" }
            binding.hoursText.text = item.hoursLabel.ifBlank { "-" }
            binding.previewText.text = item.preview.ifBlank { "-" }

            // Set on every bind, so a recycled view reports the item it now holds.
            binding.root.setOnClickListener { onDetailClick(item) }
        }
    }
}

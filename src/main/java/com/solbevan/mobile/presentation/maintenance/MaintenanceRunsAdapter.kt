/*
 * Lists maintenance runs in a RecyclerView, highlights one run as selected and forwards clicks to
 * the caller. submitList replaces the rows and the selection together and redraws every row. Each
 * holder shows its item's status, start and end times and summary.
 */
package com.solbevan.mobile.presentation.maintenance

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.solbevan.mobile.databinding.ItemMaintenanceRunBinding
import com.solbevan.mobile.domain.model.MaintenanceRunItem
import com.solbevan.mobile.presentation.shared.DateFormatter
import java.time.Instant

class MaintenanceRunsAdapter(
    private val onRunClick: (MaintenanceRunItem) -> Unit
) : RecyclerView.Adapter<MaintenanceRunsAdapter.RunViewHolder>() {
    /**
     * Holds its own copy of the rows, so later changes to the caller's list don't show until
     * submitList is called again.
     */
    private val items = mutableListOf<MaintenanceRunItem>()
    private var selectedRunId = ""

    fun submitList(rows: List<MaintenanceRunItem>, selectedId: String) {
        items.clear()
        items.addAll(rows)
        selectedRunId = selectedId
        // A full redraw is needed because the selection can change even when the rows do not.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RunViewHolder {
        val binding = ItemMaintenanceRunBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        )
        return RunViewHolder(binding)
    }

    override fun onBindViewHolder(holder: RunViewHolder, position: Int) {
        holder.bind(items[position], items[position].runId == selectedRunId)
    }

    override fun getItemCount(): Int = items.size

    inner class RunViewHolder(
        private val binding: ItemMaintenanceRunBinding
    ) : RecyclerView.ViewHolder(binding.root) {
        fun bind(item: MaintenanceRunItem, selected: Boolean) {
            binding.runStatusText.text = item.status.ifBlank { "-" }
            val started = parseIsoToEpoch(item.startedAt)
            val finished = parseIsoToEpoch(item.finishedAt)
            binding.runMetaText.text =
                "Debut: ${DateFormatter.format(started)} | Fin: ${DateFormatter.format(finished)}"
            binding.runSummaryText.text = item.summary.ifBlank { "-" }
            // Unselected rows are slightly dimmed rather than hidden.
            binding.root.alpha = if (selected) 1f else 0.84f
            // Reassigned on every bind, so a recycled view reports the item it currently shows.
            binding.root.setOnClickListener { onRunClick(item) }
        }

        // Returns null for blank or unparseable ISO-8601 instants.
        private fun parseIsoToEpoch(raw: String): Long? {
            val trimmed = raw.trim()
            if (trimmed.isBlank()) return null
            return runCatching { Instant.parse(trimmed).toEpochMilli() }.getOrNull()
        }
    }
}

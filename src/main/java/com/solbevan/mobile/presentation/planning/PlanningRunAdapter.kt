/*
 * Shows planning run items in a RecyclerView, one row per item. The adapter keeps its own list,
 * which submitList fills. Each view holder writes the status, run metadata and message into an
 * inflated row, with a dash in place of any blank value.
 */
package com.solbevan.mobile.presentation.planning

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.solbevan.mobile.databinding.ItemPlanningRunBinding
import com.solbevan.mobile.domain.model.PlanningRunItem

class PlanningRunAdapter : RecyclerView.Adapter<PlanningRunAdapter.RunViewHolder>() {
    private val items = mutableListOf<PlanningRunItem>()

    /**
     * Replaces every row at once. The rows are copied into the adapter's own list, so later
     * changes to the caller's list are not seen.
     */
    fun submitList(rows: List<PlanningRunItem>) {
        items.clear()
        items.addAll(rows)
        // Redraws all rows, since no diff is computed.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RunViewHolder {
        val binding = ItemPlanningRunBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return RunViewHolder(binding)
    }

    override fun onBindViewHolder(holder: RunViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount(): Int = items.size

    inner class RunViewHolder(private val binding: ItemPlanningRunBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(item: PlanningRunItem) {
            binding.runStatusText.text = item.status.ifBlank { "-" }
            // A blank field shows as a dash, so an empty runId gives "Run: -".
            binding.runMetaText.text = "Run: ${item.runId.ifBlank { "-" }} | Debut: ${item.startedAt.ifBlank { "-" }} | Fin: ${item.finishedAt.ifBlank { "-" }}"
            binding.runMessageText.text = item.message.ifBlank { "-" }
        }
    }
}

/*
 * Lists planning export files as rows of name, creation date and optional size, each with a
 * download button. submitList replaces the whole list and redraws it, and a button tap passes that
 * row's item to the callback given at construction.
 */
package com.solbevan.mobile.presentation.planning

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.solbevan.mobile.databinding.ItemPlanningExportBinding
import com.solbevan.mobile.domain.model.PlanningExportItem

class PlanningExportAdapter(
    private val onDownloadClick: (PlanningExportItem) -> Unit
) : RecyclerView.Adapter<PlanningExportAdapter.ExportViewHolder>() {

    private val items = mutableListOf<PlanningExportItem>()

    fun submitList(rows: List<PlanningExportItem>) {
        items.clear()
        items.addAll(rows)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ExportViewHolder {
        val binding = ItemPlanningExportBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        )
        return ExportViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ExportViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount(): Int = items.size

    /**
     * Declared inner so the holder can reach the adapter's onDownloadClick.
     */
    inner class ExportViewHolder(
        private val binding: ItemPlanningExportBinding
    ) : RecyclerView.ViewHolder(binding.root) {
        fun bind(item: PlanningExportItem) {
            binding.fileNameText.text = item.fileName.ifBlank { "-" }
            // Blank fields show "-", and the size part is dropped when blank; for example, an
            // empty createdAt and sizeLabel give "Cree le: -".
            binding.fileMetaText.text = buildString {
                append("Cree le: ")
                append(item.createdAt.ifBlank { "-" })
                if (item.sizeLabel.isNotBlank()) {
                    append(" | Taille: ")
                    append(item.sizeLabel)
                }
            }
            // Set again on every bind so a recycled holder downloads the item it now shows, not an
            // earlier one.
            binding.downloadButton.setOnClickListener { onDownloadClick(item) }
        }
    }
}

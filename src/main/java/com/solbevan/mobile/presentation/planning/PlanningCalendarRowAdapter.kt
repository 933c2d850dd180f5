/*
 * Binds one RecyclerView row per planning resource: a colored label card beside a timeline view.
 * submit pushes the whole row list together with one shared timeline config, and every bound row
 * hands that same config to its timeline. Label colors come from the row's string fields, parsed
 * leniently with hard-coded fallbacks.
 */
package com.solbevan.mobile.presentation.planning

import android.graphics.Color
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.solbevan.mobile.databinding.ItemPlanningRowBinding

class PlanningCalendarRowAdapter : RecyclerView.Adapter<PlanningCalendarRowAdapter.RowViewHolder>() {

    private var rows: List<PlanningRowUi> = emptyList()
    /**
     * Placeholder until the first submit; with the initial empty row list no holder is ever bound
     * with it.
     */
    private var config = PlanningTimelineConfig(
        0L,
        0L,
        PlanningCalendarMode.MONTHLY,
        emptyList()
    )

    fun submit(rows: List<PlanningRowUi>, config: PlanningTimelineConfig) {
        this.rows = rows
        this.config = config
        // Full refresh rather than a diff, because the config is shared by every row and all of
        // them must rebind.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RowViewHolder {
        val binding = ItemPlanningRowBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        )
        return RowViewHolder(binding)
    }

    override fun onBindViewHolder(holder: RowViewHolder, position: Int) {
        holder.bind(rows[position], config)
    }

    override fun getItemCount(): Int = rows.size

    class RowViewHolder(
        private val binding: ItemPlanningRowBinding
    ) : RecyclerView.ViewHolder(binding.root) {

        fun bind(row: PlanningRowUi, config: PlanningTimelineConfig) {
            binding.resourceLabel.text = row.label
            // Only blankness counts here: a non-blank but unparseable color still skips the
            // outline, while the card falls back to the default color.
            val hasBackground = row.backgroundColor.isNotBlank()
            binding.resourceLabelContainer.isVisible = true
            binding.resourceLabelContainer.setCardBackgroundColor(
                parseColorOrDefault(row.backgroundColor, "#E3F2FD")
            )
            binding.resourceLabel.setTextColor(
                if (row.textColor.isNotBlank()) parseColorOrDefault(row.textColor, "#0A2540")
                else Color.parseColor("#0A2540")
            )
            // Rows without a background color get a red outline
            if (!hasBackground) {
                binding.resourceLabelContainer.strokeWidth = dp(1f).toInt()
                binding.resourceLabelContainer.setStrokeColor(Color.parseColor("#C62828"))
            } else {
                // The reset is needed because holders are recycled; a reused holder would
                // otherwise keep an earlier row's outline.
                binding.resourceLabelContainer.strokeWidth = 0
            }
            binding.timelineView.bind(config, row)
        }

        private fun dp(value: Float): Float = value * binding.root.resources.displayMetrics.density

        private fun parseColorOrDefault(raw: String, fallback: String): Int {
            // Trimming lets " #FF0000 " parse; blank or malformed input such as "blue-ish" yields
            // the fallback instead of the IllegalArgumentException that parseColor throws.
            val normalized = raw.trim()
            if (normalized.isBlank()) return Color.parseColor(fallback)
            return runCatching { Color.parseColor(normalized) }.getOrElse {
                Color.parseColor(fallback)
            }
        }
    }
}

/*
 * Lists pending change requests for review, and each card shows the requester, target, summary and
 * date next to a before/after comparison of ten installation fields. bind builds the after state
 * by applying requestedChanges to currentInstallation and pairs the two sides field by field in
 * ComparisonRow values. buildComparisonText then turns those rows into two text blocks, with
 * changed rows in bold orange. The allowActions flag is shared by every holder and decides whether
 * the approve and reject buttons are shown and wired. Setting it, like submitList, rebinds all
 * rows.
 */
package com.solbevan.mobile.presentation.home

import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.solbevan.mobile.R
import com.solbevan.mobile.databinding.ItemPendingChangeBinding
import com.solbevan.mobile.domain.model.PendingChangeItem
import com.solbevan.mobile.presentation.shared.DateFormatter

class PendingChangeAdapter(
    private val onApproveClick: (PendingChangeItem) -> Unit,
    private val onRejectClick: (PendingChangeItem) -> Unit
) : RecyclerView.Adapter<PendingChangeAdapter.PendingViewHolder>() {

    /**
     * Holds the adapter's own rows; only submitList changes it.
     */
    private val items = mutableListOf<PendingChangeItem>()
    /**
     * The setter always notifies a full change, even when the value is unchanged, so cards already
     * on screen pick up the new button state at once.
     */
    var allowActions: Boolean = true
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    /**
     * Whole-list swap with a full rebind; an empty list clears the view.
     */
    fun submitList(newItems: List<PendingChangeItem>) {
        items.clear()
        items.addAll(newItems)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PendingViewHolder {
        // attachToParent is false because RecyclerView attaches the item view itself.
        val binding = ItemPendingChangeBinding.inflate(
            LayoutInflater.from(parent.context), parent, false
        )
        return PendingViewHolder(binding)
    }

    override fun onBindViewHolder(holder: PendingViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount(): Int = items.size

    /**
     * Inner so bind can read allowActions and the two click callbacks of the enclosing adapter.
     */
    inner class PendingViewHolder(
        private val binding: ItemPendingChangeBinding
    ) : RecyclerView.ViewHolder(binding.root) {

        fun bind(item: PendingChangeItem) {
            val context = binding.root.context
            // The after side is the current installation with the requested changes applied, so a
            // field the request leaves alone shows the same value in both columns.
            val afterInstallation = item.requestedChanges.applyTo(item.currentInstallation)
            // Row order sets line order in both blocks. The changed flag comes from
            // requestedChanges' own per-field checks, not from comparing the two displayed
            // strings.
            val rows = listOf(
                ComparisonRow(
                    label = context.getString(R.string.code),
                    before = item.currentInstallation.code.ifBlank { "-" },
                    after = afterInstallation.code.ifBlank { "-" },
                    changed = item.requestedChanges.isCodeChanged()
                ),
                ComparisonRow(
                    label = context.getString(R.string.name),
                    before = item.currentInstallation.name.ifBlank { "-" },
                    after = afterInstallation.name.ifBlank { "-" },
                    changed = item.requestedChanges.isNameChanged()
                ),
                ComparisonRow(
                    label = context.getString(R.string.sector),
                    before = item.currentInstallation.sector.ifBlank { "-" },
                    after = afterInstallation.sector.ifBlank { "-" },
                    changed = item.requestedChanges.isSectorChanged()
                ),
                ComparisonRow(
                    label = context.getString(R.string.address),
                    before = item.currentInstallation.address.ifBlank { "-" },
                    after = afterInstallation.address.ifBlank { "-" },
                    changed = item.requestedChanges.isAddressChanged()
                ),
                ComparisonRow(
                    label = context.getString(R.string.postal_code),
                    before = item.currentInstallation.postalCode.ifBlank { "-" },
                    after = afterInstallation.postalCode.ifBlank { "-" },
                    changed = item.requestedChanges.isPostalCodeChanged()
                ),
                ComparisonRow(
                    label = context.getString(R.string.city),
                    before = item.currentInstallation.city.ifBlank { "-" },
                    after = afterInstallation.city.ifBlank { "-" },
                    changed = item.requestedChanges.isCityChanged()
                ),
                ComparisonRow(
                    label = context.getString(R.string.access_info),
                    before = item.currentInstallation.accessInfo.ifBlank { "-" },
                    after = afterInstallation.accessInfo.ifBlank { "-" },
                    changed = item.requestedChanges.isAccessInfoChanged()
                ),
                ComparisonRow(
                    label = context.getString(R.string.observation_pda),
                    before = item.currentInstallation.observationPda.ifBlank { "-" },
                    after = afterInstallation.observationPda.ifBlank { "-" },
                    changed = item.requestedChanges.isObservationPdaChanged()
                ),
                ComparisonRow(
                    label = context.getString(R.string.acces_batiment),
                    before = item.currentInstallation.accesBatiment.ifBlank { "-" },
                    after = afterInstallation.accesBatiment.ifBlank { "-" },
                    changed = item.requestedChanges.isAccesBatimentChanged()
                ),
                ComparisonRow(
                    label = context.getString(R.string.digicode),
                    before = item.currentInstallation.digicode.ifBlank { "-" },
                    after = afterInstallation.digicode.ifBlank { "-" },
                    changed = item.requestedChanges.isDigicodeChanged()
                )
            )

            // Unlike summary, these header values get no "-" fallback and are shown as they are.
            binding.requestTypeText.text = item.requestType
            binding.requesterText.text = context.getString(
                R.string.pending_requester_value,
                item.requesterName
            )
            binding.targetText.text = context.getString(
                R.string.pending_target_value,
                item.targetInstallationCode
            )
            binding.summaryText.text = context.getString(
                R.string.pending_summary_value,
                item.summary.ifBlank { "-" }
            )
            binding.dateText.text = context.getString(
                R.string.pending_created_at_value,
                DateFormatter.format(item.createdAt)
            )
            // Both blocks are built from the same rows, so line n of the before text and line n of
            // the after text always describe the same field.
            binding.beforeText.text = buildComparisonText(rows = rows, useAfterValues = false)
            binding.afterText.text = buildComparisonText(rows = rows, useAfterValues = true)
            // Shown only when at least one of the ten rows is flagged; if all ten are false, the
            // hint is hidden.
            binding.changedHintText.isVisible = rows.any { it.changed }
            binding.approveButton.isVisible = allowActions
            binding.rejectButton.isVisible = allowActions

            // When actions are off, the listeners are cleared so that a recycled holder cannot
            // keep callbacks from an earlier bind.
            if (allowActions) {
                binding.approveButton.setOnClickListener {
                    onApproveClick(item)
                }
                binding.rejectButton.setOnClickListener {
                    onRejectClick(item)
                }
            } else {
                binding.approveButton.setOnClickListener(null)
                binding.rejectButton.setOnClickListener(null)
            }
        }

        /**
         * Produces one "label: value" line per row, joined by '\n' with no trailing newline. Each
         * changed line is styled on its own.
         */
        private fun buildComparisonText(
            rows: List<ComparisonRow>,
            useAfterValues: Boolean
        ): CharSequence {
            // The framework orange is looked up again on each call, once per block.
            val changedColor = ContextCompat.getColor(binding.root.context, android.R.color.holo_orange_dark)
            val builder = SpannableStringBuilder()

            // The separator is appended before the line start is recorded, so it never falls
            // inside a span.
            rows.forEachIndexed { index, row ->
                if (index > 0) builder.append('\n')

                val value = if (useAfterValues) row.after else row.before
                val line = "${row.label}: $value"
                // Spans run from start to the new builder length, covering just this line. For
                // example, with a first line "Code: A1", the span is 0 to 8 and the next line
                // starts at 9.
                val start = builder.length
                builder.append(line)

                // Changed fields are shown in bold and highlighted
                if (row.changed) {
                    // EXCLUSIVE_EXCLUSIVE stops the next '\n' and line, appended at this span's
                    // end, from being pulled into it.
                    builder.setSpan(
                        StyleSpan(Typeface.BOLD),
                        start,
                        builder.length,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    builder.setSpan(
                        ForegroundColorSpan(changedColor),
                        start,
                        builder.length,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
            }

            // Returns the builder itself as the CharSequence, so its spans reach the TextView.
            return builder
        }
    }

    /**
     * Holds one field's localized label and its two display values, which already have the "-"
     * fallback applied, plus whether the request changes it.
     */
    data class ComparisonRow(
        val label: String,
        val before: String,
        val after: String,
        val changed: Boolean
    )
}

/*
 * Shows conversation threads as cards and marks the card whose id equals the selected id. submit
 * swaps in the whole list and the selected id, then redraws every row. bind fills in the name, a
 * type label with an optional muted marker, a preview of the last message, the timestamp and an
 * unread badge, and wires a tap to onOpenThread. Muted state is not stored; it is asked for
 * through isThreadMuted each time a row binds.
 */
package com.solbevan.mobile.presentation.communication

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.solbevan.mobile.R
import com.solbevan.mobile.databinding.ItemCommunicationThreadBinding
import com.solbevan.mobile.domain.model.CommunicationThread
import com.solbevan.mobile.domain.model.CommunicationThreadType
import com.solbevan.mobile.presentation.shared.DateFormatter

class CommunicationThreadAdapter(
    private val onOpenThread: (CommunicationThread) -> Unit,
    private val isThreadMuted: (Long) -> Boolean
) : RecyclerView.Adapter<CommunicationThreadAdapter.ThreadViewHolder>() {

    private val items = mutableListOf<CommunicationThread>()
    /**
     * Starts at -1L, so no card counts as selected until submit passes a real id, unless a thread
     * actually has id -1.
     */
    private var selectedThreadId: Long = -1L

    /**
     * Rebinds all rows instead of diffing, because a change of selection alters rows whose thread
     * data stayed the same.
     */
    fun submit(next: List<CommunicationThread>, selectedId: Long) {
        items.clear()
        items.addAll(next)
        selectedThreadId = selectedId
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ThreadViewHolder {
        val binding = ItemCommunicationThreadBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        )
        return ThreadViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ThreadViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount(): Int = items.size

    inner class ThreadViewHolder(
        private val binding: ItemCommunicationThreadBinding
    ) : RecyclerView.ViewHolder(binding.root) {

        fun bind(item: CommunicationThread) {
            val ctx = binding.root.context
            // Reads the adapter's field through the inner class, so it reflects the id from the
            // latest submit.
            val isSelected = item.id == selectedThreadId

            binding.threadNameText.text = item.name
            val typeLabel = when (item.threadType) {
                CommunicationThreadType.DIRECT -> ctx.getString(R.string.communication_thread_type_direct)
                CommunicationThreadType.GROUP -> ctx.getString(R.string.communication_thread_type_group)
                CommunicationThreadType.UNKNOWN -> ctx.getString(R.string.communication_thread_type_unknown)
            }
            // Looked up only at bind time, so a mute change shows only after the row is bound
            // again, for example by another submit.
            val muted = isThreadMuted(item.id)
            binding.threadTypeText.text = if (muted) {
                ctx.getString(R.string.communication_thread_type_muted_format, typeLabel)
            } else {
                typeLabel
            }

            // No last message gives the unknown-preview string, a deleted one gives the
            // placeholder, and a blank body gives "-".
            val previewText = item.lastMessage?.let { message ->
                if (message.isDeleted) {
                    ctx.getString(R.string.communication_message_deleted_placeholder)
                } else {
                    message.body.ifBlank { "-" }
                }
            } ?: ctx.getString(R.string.communication_thread_preview_unknown)
            binding.threadPreviewText.text = previewText

            // A timestamp of 0 or below is passed as null, so DateFormatter never sees an unset
            // value.
            binding.threadMetaText.text = DateFormatter.format(item.updatedAtTs.takeIf { it > 0L })

            // An unread flag without a count still shows a badge of at least 1
            val unreadCount = item.unreadCount.coerceAtLeast(if (item.hasUnread) 1 else 0)
            if (unreadCount > 0) {
                binding.unreadBadgeText.visibility = View.VISIBLE
                // Caps the shown number, so 150 unread shows "99"; hasUnread with a count of 0
                // shows "1".
                binding.unreadBadgeText.text = unreadCount.coerceAtMost(99).toString()
            } else {
                binding.unreadBadgeText.visibility = View.GONE
            }

            val cardBg = if (isSelected) {
                ContextCompat.getColor(ctx, R.color.home_tile_gray)
            } else {
                ContextCompat.getColor(ctx, R.color.home_tile_gray)
            }
            val textPrimary = if (isSelected) {
                ContextCompat.getColor(ctx, R.color.home_tile_on_light)
            } else {
                ContextCompat.getColor(ctx, R.color.home_tile_on_light)
            }
            val textSecondary = if (isSelected) {
                ContextCompat.getColor(ctx, R.color.home_tile_icon_muted)
            } else {
                ContextCompat.getColor(ctx, R.color.home_tile_icon_muted)
            }

            binding.root.setCardBackgroundColor(cardBg)
            // The stroke width of 2 instead of 1 is the visible mark of the selected card.
            binding.root.strokeWidth = if (isSelected) 2 else 1
            binding.threadNameText.setTextColor(textPrimary)
            binding.threadPreviewText.setTextColor(textPrimary)
            binding.threadTypeText.setTextColor(textSecondary)
            binding.threadMetaText.setTextColor(textSecondary)

            // Set on every bind so a recycled holder opens the thread it currently shows.
            binding.root.setOnClickListener { onOpenThread(item) }
        }
    }
}

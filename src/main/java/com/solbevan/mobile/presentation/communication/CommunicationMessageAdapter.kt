/*
 * Draws the messages of a thread as chat bubbles. Each bubble is aligned to the end or start side
 * and coloured by whether the current user sent it and whether it is selected. Group threads also
 * show a sender label, and every bubble has a status line with its time and delivery state. The
 * user id, thread kind, selection mode and selected ids come from lambdas that are read on each
 * bind. A change to any of them appears only once the rows are bound again. A long press or a tap
 * in selection mode reports the message through onToggleSelection, and the menu button passes its
 * own view as an anchor.
 */
package com.solbevan.mobile.presentation.communication

import android.content.res.ColorStateList
import android.graphics.Typeface
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.solbevan.mobile.R
import com.solbevan.mobile.databinding.ItemCommunicationMessageBinding
import com.solbevan.mobile.domain.model.CommunicationMessage
import com.solbevan.mobile.presentation.shared.DateFormatter

class CommunicationMessageAdapter(
    private val currentUserId: () -> Long,
    private val isGroupThread: () -> Boolean,
    private val isSelectionMode: () -> Boolean,
    private val selectedIds: () -> Set<Long>,
    private val onMessageMenu: (View, CommunicationMessage) -> Unit,
    private val onToggleSelection: (CommunicationMessage) -> Unit,
) : RecyclerView.Adapter<CommunicationMessageAdapter.MessageViewHolder>() {
    private val items = mutableListOf<CommunicationMessage>()

    /**
     * Replaces all messages and rebinds every row, which also picks up new values from the state
     * lambdas.
     */
    fun submit(next: List<CommunicationMessage>) {
        items.clear()
        items.addAll(next)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageViewHolder {
        val binding = ItemCommunicationMessageBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return MessageViewHolder(binding)
    }

    override fun onBindViewHolder(holder: MessageViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount(): Int = items.size

    inner class MessageViewHolder(
        private val binding: ItemCommunicationMessageBinding,
    ) : RecyclerView.ViewHolder(binding.root) {
        fun bind(item: CommunicationMessage) {
            val context = binding.root.context
            // A message is the user's own when its sender id equals the id currentUserId returns
            // at bind time.
            val isMine = item.sender.id == currentUserId()
            val isSelected = selectedIds().contains(item.id)
            // The cast requires the bubble row's parent to be a FrameLayout, or bind throws; the
            // params are assigned back so the new gravity takes effect.
            val layoutParams = binding.messageBubbleRow.layoutParams as FrameLayout.LayoutParams
            layoutParams.gravity = if (isMine) Gravity.END else Gravity.START
            binding.messageBubbleRow.layoutParams = layoutParams

            val isGroup = isGroupThread()
            binding.messageSenderText.visibility = if (isGroup) View.VISIBLE else View.GONE
            // The label text is set even when it is hidden, and the user's own messages show the
            // "you" string, not their name.
            binding.messageSenderText.text = if (isMine) context.getString(R.string.communication_sender_you) else item.sender.fullName
            val bodyLayoutParams = binding.messageBodyText.layoutParams as LinearLayout.LayoutParams
            // Adds a 4 dp gap under the sender label, turned into pixels by screen density, so a
            // density of 2.0 gives 8 px; without the label the gap is 0.
            bodyLayoutParams.topMargin = if (isGroup) (4 * context.resources.displayMetrics.density).toInt() else 0
            binding.messageBodyText.layoutParams = bodyLayoutParams

            // Deletion wins over the body, and a blank body shows "-", so no bubble is left empty.
            binding.messageBodyText.text = when {
                item.isDeleted -> context.getString(R.string.communication_message_deleted_placeholder)
                item.body.isBlank() -> "-"
                else -> item.body
            }
            binding.messageBodyText.setTypeface(null, if (item.isDeleted) Typeface.ITALIC else Typeface.NORMAL)

            // Selection is checked first, so a selected bubble uses the header colour whoever sent
            // it; selected and own bubbles share the same text colours.
            val bubbleColor = when {
                isSelected -> ContextCompat.getColor(context, R.color.home_header_red)
                isMine -> ContextCompat.getColor(context, R.color.home_tile_red)
                else -> ContextCompat.getColor(context, R.color.home_tile_gray)
            }
            val primaryTextColor = when {
                isSelected -> ContextCompat.getColor(context, R.color.home_header_on_red)
                isMine -> ContextCompat.getColor(context, R.color.home_header_on_red)
                else -> ContextCompat.getColor(context, R.color.home_tile_on_light)
            }
            val secondaryTextColor = when {
                isSelected -> ContextCompat.getColor(context, R.color.home_header_on_red)
                isMine -> ContextCompat.getColor(context, R.color.home_header_on_red)
                else -> ContextCompat.getColor(context, R.color.home_tile_icon_muted)
            }
            binding.messageBubbleCard.setCardBackgroundColor(bubbleColor)
            binding.messageBodyText.setTextColor(primaryTextColor)
            binding.messageSenderText.setTextColor(secondaryTextColor)
            binding.messageStatusText.setTextColor(secondaryTextColor)
            binding.messageMenuButton.imageTintList = ColorStateList.valueOf(secondaryTextColor)
            // The status line joins the time and the state with " | ", such as a formatted time
            // followed by the sent string.
            val statusParts = mutableListOf<String?>()
            statusParts += DateFormatter.format(item.createdAtTs.takeIf { it > 0L })
            // States are tested in order: deleted, then edited, then seen counts. Seen counts
            // appear only when both counts are positive, so seenCount 2 of recipientCount 3 gives
            // the seen string with 2 and 3. A seenCount of 0 falls through to the sent string.
            statusParts += when {
                item.isDeleted -> context.getString(R.string.communication_status_deleted)
                item.isEdited -> context.getString(R.string.communication_status_edited)
                item.delivery.recipientCount > 0 && item.delivery.seenCount > 0 -> {
                    context.getString(
                        R.string.communication_status_seen_count,
                        item.delivery.seenCount,
                        item.delivery.recipientCount,
                    )
                }
                else -> context.getString(R.string.communication_status_sent)
            }
            binding.messageStatusText.text = statusParts.joinToString(" | ")

            binding.messageMenuButton.setOnClickListener {
                onMessageMenu(binding.messageMenuButton, item)
            }

            // A long press always toggles this message and returns true, so the press is consumed
            // and no plain click follows it.
            binding.root.setOnLongClickListener {
                onToggleSelection(item)
                true
            }
            // Outside selection mode a plain tap on the row does nothing.
            binding.root.setOnClickListener {
                if (isSelectionMode()) {
                    onToggleSelection(item)
                }
            }
        }
    }
}

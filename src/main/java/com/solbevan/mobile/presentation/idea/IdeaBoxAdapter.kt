/*
 * Renders idea box entries in a RecyclerView, each row showing title, status, message, author and
 * creation time, plus optional accept and implement buttons. The host pushes a full list and the
 * set of idea ids with an action in progress through submitList, which replaces both and redraws
 * every row. onBindViewHolder then looks up each row's loading flag by ideaId. Buttons appear only
 * when the adapter was built with allowActions and the item's status permits the action. Clicks go
 * back through the two callbacks given at construction.
 */
package com.solbevan.mobile.presentation.idea

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.solbevan.mobile.R
import com.solbevan.mobile.databinding.ItemIdeaBoxBinding
import com.solbevan.mobile.domain.model.IdeaBoxIdeaItem
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

class IdeaBoxAdapter(
    private val allowActions: Boolean,
    private val onAcceptClick: (IdeaBoxIdeaItem) -> Unit,
    private val onImplementClick: (IdeaBoxIdeaItem) -> Unit
) : RecyclerView.Adapter<IdeaBoxAdapter.ViewHolder>() {

    /**
     * DateTimeFormatter is immutable, so this one instance serves every bind in every holder.
     */
    private val dateFormatter = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm")

    private var items: List<IdeaBoxIdeaItem> = emptyList()
    private var loadingIdeaIds: Set<Long> = emptySet()

    /**
     * The list and the loading set are replaced together, so a row's loading state always matches
     * the list it came with; every row is redrawn, with no diffing.
     */
    fun submitList(nextItems: List<IdeaBoxIdeaItem>, loadingIds: Set<Long>) {
        items = nextItems
        loadingIdeaIds = loadingIds
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = ItemIdeaBoxBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ViewHolder(binding)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        // Loading is keyed by ideaId rather than position, so an id in the set with no matching
        // item has no effect.
        holder.bind(item, loadingIdeaIds.contains(item.ideaId))
    }

    inner class ViewHolder(
        private val binding: ItemIdeaBoxBinding
    ) : RecyclerView.ViewHolder(binding.root) {
        fun bind(item: IdeaBoxIdeaItem, isLoading: Boolean) {
            val context = binding.root.context
            val title = item.title.trim().ifBlank { "-" }
            val message = item.message.trim().ifBlank { "-" }
            // The author falls back from display name to username to "-", each trimmed first; for
            // example, a name of "  " and a username of " u1 " gives "u1".
            val author = item.authorName.trim().ifBlank { item.authorUsername.trim() }.ifBlank { "-" }

            binding.titleText.text = context.getString(R.string.idea_box_title_value, title)
            binding.statusText.text = context.getString(R.string.idea_box_status_value, item.statusLabelFr())
            binding.messageText.text = context.getString(R.string.idea_box_message_value, message)
            binding.authorText.text = context.getString(R.string.idea_box_author_value, author)
            binding.createdAtText.text = context.getString(
                R.string.idea_box_created_value,
                formatDate(item.createdAt)
            )

            // Accept depends on isPendingLike, while implement depends only on normalizedStatus
            // being exactly PENDING or ACCEPTED; both are suppressed when allowActions is false.
            val showAccept = allowActions && item.isPendingLike
            val showImplement = allowActions &&
                (item.normalizedStatus == "PENDING" || item.normalizedStatus == "ACCEPTED")

            // The actions row is hidden when neither button shows, so no empty row remains.
            val canShowActions = showAccept || showImplement
            binding.actionsRow.visibility = if (canShowActions) View.VISIBLE else View.GONE

            binding.acceptButton.visibility = if (showAccept) View.VISIBLE else View.GONE
            binding.implementButton.visibility = if (showImplement) View.VISIBLE else View.GONE

            // While loading, both buttons show the same loading text and are disabled, whichever
            // action was started.
            val loadingText = context.getString(R.string.idea_box_action_loading)
            binding.acceptButton.text = if (isLoading) {
                loadingText
            } else {
                context.getString(R.string.idea_box_accept_button)
            }
            binding.implementButton.text = if (isLoading) {
                loadingText
            } else {
                context.getString(R.string.idea_box_implement_button)
            }

            binding.acceptButton.isEnabled = showAccept && !isLoading
            binding.implementButton.isEnabled = showImplement && !isLoading

            // The listeners recheck the flags captured at bind time, so a click on a disabled or
            // hidden button does nothing; each rebind replaces the listener.
            binding.acceptButton.setOnClickListener {
                if (!isLoading && showAccept) {
                    onAcceptClick(item)
                }
            }
            binding.implementButton.setOnClickListener {
                if (!isLoading && showImplement) {
                    onImplementClick(item)
                }
            }
        }

        private fun formatDate(value: Long): String {
            // Zero or negative timestamps count as missing and show "-". Any failure while
            // converting or formatting also yields "-". Times are shown in the device's default
            // zone.
            if (value <= 0L) return "-"
            return runCatching {
                dateFormatter.format(
                    Instant.ofEpochMilli(value).atZone(ZoneId.systemDefault()).toLocalDateTime()
                )
            }.getOrDefault("-")
        }
    }
}

/*
 * Shows leave requests in a RecyclerView with id, status, start, end and creation dates, the
 * requester and a cancel button. submitList copies the given items and the ids currently being
 * cancelled into the adapter's own collections, then redraws all rows. Each bind checks the
 * cancelling set by requestId. Only requests for which isPendingLike holds get a cancel button.
 * Its click reaches onCancelClick unless a cancel for that request is already running.
 */
package com.solbevan.mobile.presentation.leave

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.solbevan.mobile.R
import com.solbevan.mobile.databinding.ItemLeaveRequestBinding
import com.solbevan.mobile.domain.model.LeaveRequestItem
import com.solbevan.mobile.presentation.shared.DateFormatter

class LeaveRequestAdapter(
    private val onCancelClick: (LeaveRequestItem) -> Unit
) : RecyclerView.Adapter<LeaveRequestAdapter.LeaveRequestViewHolder>() {

    /**
     * These collections are owned by the adapter and refilled on each submit, so later changes to
     * the caller's list don't reach the rows.
     */
    private val items = mutableListOf<LeaveRequestItem>()
    private val cancellingRequestIds = mutableSetOf<Long>()

    /**
     * cancellingIds defaults to empty, so a call without it clears every in-progress cancel state.
     */
    fun submitList(nextItems: List<LeaveRequestItem>, cancellingIds: Set<Long> = emptySet()) {
        items.clear()
        items.addAll(nextItems)
        cancellingRequestIds.clear()
        cancellingRequestIds.addAll(cancellingIds)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LeaveRequestViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val binding = ItemLeaveRequestBinding.inflate(inflater, parent, false)
        return LeaveRequestViewHolder(binding)
    }

    override fun onBindViewHolder(holder: LeaveRequestViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount(): Int = items.size

    inner class LeaveRequestViewHolder(
        private val binding: ItemLeaveRequestBinding
    ) : RecyclerView.ViewHolder(binding.root) {
        fun bind(item: LeaveRequestItem) {
            val context = binding.root.context
            val cancelling = cancellingRequestIds.contains(item.requestId)
            val canCancel = item.isPendingLike

            // Requests held only locally get a fixed label with no number in place of their
            // requestId.
            binding.requestIdText.text = if (item.localOnly) {
                context.getString(R.string.leave_requests_local_id_value)
            } else {
                context.getString(R.string.leave_requests_id_value, item.requestId)
            }
            binding.statusText.text = context.getString(
                R.string.leave_requests_status_value,
                item.statusLabelFr()
            )
            binding.startText.text = context.getString(
                R.string.leave_requests_start_value,
                DateFormatter.format(item.startAt)
            )
            binding.endText.text = context.getString(
                R.string.leave_requests_end_value,
                DateFormatter.format(item.endAt)
            )
            binding.createdText.text = context.getString(
                R.string.leave_requests_created_value,
                DateFormatter.format(item.createdAt)
            )

            // The requester line is hidden when the trimmed name is blank, so the "-" fallback
            // only fills a hidden view.
            val requesterName = item.requesterName.trim()
            binding.requesterText.visibility =
                if (requesterName.isBlank()) View.GONE else View.VISIBLE
            binding.requesterText.text = context.getString(
                R.string.leave_requests_requester_value,
                requesterName.ifBlank { "-" }
            )

            binding.cancelButton.visibility =
                if (canCancel) View.VISIBLE else View.GONE
            // While a cancel is running, the button stays visible but is disabled and shows
            // loading text; the click guard repeats the same check.
            if (canCancel) {
                binding.cancelButton.isEnabled = !cancelling
                binding.cancelButton.text = if (cancelling) {
                    context.getString(R.string.leave_requests_cancel_loading)
                } else {
                    context.getString(R.string.leave_requests_cancel_button)
                }
                binding.cancelButton.setOnClickListener {
                    if (!cancelling) {
                        onCancelClick(item)
                    }
                }
            } else {
                // Clearing the listener stops a recycled view from keeping a callback bound to an
                // earlier request.
                binding.cancelButton.setOnClickListener(null)
            }
        }
    }
}

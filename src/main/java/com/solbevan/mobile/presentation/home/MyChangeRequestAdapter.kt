/*
 * Shows the user's own change requests in a RecyclerView, one card per request. Each text line of
 * a card is filled from a formatted string resource, and a blank value becomes "-". submitList
 * swaps the whole list and redraws every row. The inner view holder reads the adapter's items and
 * onItemClick, and tapping a card passes its item to that callback.
 */
package com.solbevan.mobile.presentation.home

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.solbevan.mobile.R
import com.solbevan.mobile.databinding.ItemMyChangeRequestBinding
import com.solbevan.mobile.domain.model.MyChangeRequestItem
import com.solbevan.mobile.presentation.shared.DateFormatter

class MyChangeRequestAdapter(
    private val onItemClick: (MyChangeRequestItem) -> Unit
) : RecyclerView.Adapter<MyChangeRequestAdapter.MyRequestViewHolder>() {

    /**
     * Held by the adapter and changed only by submitList; positions from onBindViewHolder index
     * straight into it.
     */
    private val items = mutableListOf<MyChangeRequestItem>()

    /**
     * Clears, refills, then notifies a full data change, so every visible row is rebound with no
     * per-item diffing or animation; an empty list leaves the view empty.
     */
    fun submitList(newItems: List<MyChangeRequestItem>) {
        items.clear()
        items.addAll(newItems)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyRequestViewHolder {
        // attachToParent is false because RecyclerView adds the item view to the parent itself.
        val binding = ItemMyChangeRequestBinding.inflate(
            LayoutInflater.from(parent.context), parent, false
        )
        return MyRequestViewHolder(binding)
    }

    override fun onBindViewHolder(holder: MyRequestViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount(): Int = items.size

    /**
     * Inner so bind can reach onItemClick from the enclosing adapter.
     */
    inner class MyRequestViewHolder(
        private val binding: ItemMyChangeRequestBinding
    ) : RecyclerView.ViewHolder(binding.root) {

        fun bind(item: MyChangeRequestItem) {
            val context = binding.root.context

            // ifBlank also catches whitespace, so a requestType of "" or "  " is shown as "-".
            binding.headerText.text = context.getString(
                R.string.my_request_header_value,
                item.requestId,
                item.requestType.ifBlank { "-" },
                item.statusLabelFr()
            )

            binding.targetText.text = context.getString(
                R.string.my_request_target_value,
                item.targetInstallationCode.ifBlank { "-" }
            )

            binding.summaryText.text = context.getString(
                R.string.my_request_summary_value,
                item.summary.ifBlank { "-" }
            )

            // No "-" fallback is applied to the dates; what shows for a missing value is left to
            // DateFormatter.format.
            binding.createdAtText.text = context.getString(
                R.string.my_request_created_at_value,
                DateFormatter.format(item.createdAt)
            )

            binding.reviewedAtText.text = context.getString(
                R.string.my_request_reviewed_at_value,
                DateFormatter.format(item.reviewedAt)
            )

            binding.reviewerText.text = context.getString(
                R.string.my_request_reviewer_value,
                item.reviewerFullName.ifBlank { "-" }
            )

            binding.commentText.text = context.getString(
                R.string.my_request_comment_value,
                item.adminComment.ifBlank { "-" }
            )

            // Set again on every bind, so a recycled holder reports the item it now shows, not one
            // it showed before.
            binding.root.setOnClickListener {
                onItemClick(item)
            }
        }
    }
}

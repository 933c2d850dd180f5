/*
 * Shows vehicle requests as RecyclerView rows with id, vehicle, status, dates and requester, plus
 * cancel, approve and reject buttons. The screen passes the whole list, and the ids of requests
 * whose cancel or review is in progress, through submitList. That call replaces all shared state
 * and rebinds every row. Each bind reads those id sets to choose button labels and enabled state,
 * and clicks go back to the caller through the constructor callbacks.
 */
package com.solbevan.mobile.presentation.leave

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.solbevan.mobile.R
import com.solbevan.mobile.databinding.ItemVehicleRequestBinding
import com.solbevan.mobile.domain.model.VehicleRequestItem
import com.solbevan.mobile.presentation.shared.DateFormatter

/**
 * A null callback hides its buttons: omitting onCancelClick removes cancel, and omitting either
 * onApproveClick or onRejectClick removes both review buttons.
 */
class VehicleRequestAdapter(
    private val onCancelClick: ((VehicleRequestItem) -> Unit)? = null,
    private val onApproveClick: ((VehicleRequestItem) -> Unit)? = null,
    private val onRejectClick: ((VehicleRequestItem) -> Unit)? = null
) : RecyclerView.Adapter<VehicleRequestAdapter.VehicleRequestViewHolder>() {
    private val items = mutableListOf<VehicleRequestItem>()
    /**
     * Ids of requests whose cancellation is in flight; a row in either set gets disabled action
     * buttons.
     */
    private val cancellingRequestIds = mutableSetOf<Long>()
    private val reviewingRequestIds = mutableSetOf<Long>()

    /**
     * Copies the inputs instead of keeping the caller's collections, and rebinds every row because
     * nothing is diffed. Calling it again with new id sets is the only way loading labels switch
     * on or off.
     */
    fun submitList(
        nextItems: List<VehicleRequestItem>,
        cancellingIds: Set<Long> = emptySet(),
        reviewingIds: Set<Long> = emptySet()
    ) {
        items.clear()
        items.addAll(nextItems)
        cancellingRequestIds.clear()
        cancellingRequestIds.addAll(cancellingIds)
        reviewingRequestIds.clear()
        reviewingRequestIds.addAll(reviewingIds)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VehicleRequestViewHolder {
        val binding = ItemVehicleRequestBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        )
        return VehicleRequestViewHolder(binding)
    }

    override fun onBindViewHolder(holder: VehicleRequestViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount(): Int = items.size

    inner class VehicleRequestViewHolder(
        private val binding: ItemVehicleRequestBinding
    ) : RecyclerView.ViewHolder(binding.root) {

        fun bind(item: VehicleRequestItem) {
            val context = binding.root.context
            // Read once per bind, and the click listeners below capture these values, so a row's
            // in-flight state stays fixed until it is rebound.
            val isCancelling = cancellingRequestIds.contains(item.requestId)
            val isReviewing = reviewingRequestIds.contains(item.requestId)
            val canCancel = onCancelClick != null && item.canCancel
            // Approve and reject are shown together, only while the item is pending and both
            // callbacks exist.
            val canApprove = onApproveClick != null && onRejectClick != null && item.isPending()

            // Local-only items show a fixed label instead of their numeric id.
            binding.requestIdText.text = if (item.localOnly) {
                context.getString(R.string.vehicle_requests_local_id_value)
            } else {
                context.getString(R.string.vehicle_requests_id_value, item.requestId)
            }
            // Falls back from label to code to a dash; for example, a blank label with code "V12"
            // shows V12.
            binding.vehicleText.text = context.getString(
                R.string.vehicle_requests_vehicle_value,
                item.vehicleLabel.ifBlank { item.vehicleCode.ifBlank { "-" } }
            )
            binding.statusText.text = context.getString(
                R.string.vehicle_requests_status_value,
                item.statusLabelFr()
            )
            binding.startText.text = context.getString(
                R.string.vehicle_requests_start_value,
                DateFormatter.format(item.startAt)
            )
            binding.endText.text = context.getString(
                R.string.vehicle_requests_end_value,
                DateFormatter.format(item.endAt)
            )
            binding.createdText.text = context.getString(
                R.string.vehicle_requests_created_value,
                DateFormatter.format(item.createdAt)
            )

            // The row is hidden when the trimmed name is blank, so the dash fallback only fills
            // text that stays invisible.
            item.requesterName.trim().let { requesterName ->
                binding.requesterText.isVisible = requesterName.isNotBlank()
                binding.requesterText.text = context.getString(
                    R.string.vehicle_requests_requester_value,
                    requesterName.ifBlank { "-" }
                )
            }

            binding.cancelButton.isVisible = canCancel
            binding.approveButton.isVisible = canApprove
            binding.rejectButton.isVisible = canApprove

            if (canCancel) {
                // Disabled while either operation runs on this request, so a cancel can't start
                // during a review or the reverse. The listener repeats the check.
                binding.cancelButton.isEnabled = !isCancelling && !isReviewing
                binding.cancelButton.text = if (isCancelling) {
                    context.getString(R.string.vehicle_requests_cancel_loading)
                } else {
                    context.getString(R.string.vehicle_requests_cancel_button)
                }
                binding.cancelButton.setOnClickListener {
                    if (!isCancelling && !isReviewing) {
                        onCancelClick?.invoke(item)
                    }
                }
            } else {
                // Clearing the listener stops a recycled view from calling back with the item it
                // showed before.
                binding.cancelButton.setOnClickListener(null)
            }

            if (canApprove) {
                binding.approveButton.isEnabled = !isReviewing && !isCancelling
                binding.rejectButton.isEnabled = !isReviewing && !isCancelling
                // Only approve gets the loading label; reject keeps its normal text and is just
                // disabled.
                binding.approveButton.text = if (isReviewing) {
                    context.getString(R.string.vehicle_requests_review_loading)
                } else {
                    context.getString(R.string.vehicle_requests_approve_button)
                }
                binding.rejectButton.text = context.getString(R.string.vehicle_requests_reject_button)
                binding.approveButton.setOnClickListener {
                    if (!isReviewing && !isCancelling) {
                        onApproveClick?.invoke(item)
                    }
                }
                binding.rejectButton.setOnClickListener {
                    if (!isReviewing && !isCancelling) {
                        onRejectClick?.invoke(item)
                    }
                }
            } else {
                binding.approveButton.setOnClickListener(null)
                binding.rejectButton.setOnClickListener(null)
            }
        }
    }
}

/*
 * Lists the members of a communication thread, each row with a name, a meta line, a can-write
 * switch, a remove button and a long-press admin transfer. submit replaces the members and the two
 * permission flags together, and bind reads those flags for every row. A new permission state
 * therefore shows only after the redraw that submit starts. Member actions are handed to the three
 * callbacks and are not applied here.
 */
package com.solbevan.mobile.presentation.communication

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.solbevan.mobile.databinding.ItemCommunicationMemberBinding
import com.solbevan.mobile.domain.model.CommunicationThreadMember

class CommunicationMemberAdapter(
    private val onCanWriteChanged: (CommunicationThreadMember, Boolean) -> Unit,
    private val onRemoveMember: (CommunicationThreadMember) -> Unit,
    private val onTransferAdmin: (CommunicationThreadMember) -> Unit,
) : RecyclerView.Adapter<CommunicationMemberAdapter.MemberViewHolder>() {
    private val items = mutableListOf<CommunicationThreadMember>()
    /**
     * Both flags apply to all rows and change only through submit; they start false, so switches
     * and remove buttons stay hidden until the first submit.
     */
    private var canManageMembers: Boolean = false
    private var canManageWrite: Boolean = false

    fun submit(next: List<CommunicationThreadMember>, canManageMembers: Boolean, canManageWrite: Boolean) {
        items.clear()
        items.addAll(next)
        this.canManageMembers = canManageMembers
        this.canManageWrite = canManageWrite
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MemberViewHolder {
        val binding = ItemCommunicationMemberBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return MemberViewHolder(binding)
    }

    override fun onBindViewHolder(holder: MemberViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount(): Int = items.size

    inner class MemberViewHolder(
        private val binding: ItemCommunicationMemberBinding,
    ) : RecyclerView.ViewHolder(binding.root) {
        fun bind(item: CommunicationThreadMember) {
            binding.memberNameText.text = item.fullName
            // Blank parts are dropped before joining, so username "ana" with a blank role gives
            // just "ana", and two blank parts leave the line empty.
            binding.memberMetaText.text = listOf(item.username, item.role)
                .filter { it.isNotBlank() }
                .joinToString(" • ")
            // The old listener is detached before isChecked is set; otherwise restoring a recycled
            // switch would fire onCanWriteChanged for this member without any user action.
            binding.memberCanWriteSwitch.setOnCheckedChangeListener(null)
            binding.memberCanWriteSwitch.isChecked = item.canWrite
            binding.memberCanWriteSwitch.isEnabled = canManageWrite
            binding.memberCanWriteSwitch.visibility = if (canManageWrite) View.VISIBLE else View.GONE
            binding.memberCanWriteSwitch.setOnCheckedChangeListener { _, isChecked ->
                onCanWriteChanged(item, isChecked)
            }
            binding.removeMemberButton.visibility = if (canManageMembers) View.VISIBLE else View.GONE
            binding.removeMemberButton.setOnClickListener { onRemoveMember(item) }
            // A long press hands the group admin to this member, for the admin who manages members.
            binding.root.setOnLongClickListener {
                if (canManageMembers) onTransferAdmin(item)
                // The return value tells the view whether the long press was consumed; it is false
                // when members can't be managed, so the press is left unhandled.
                canManageMembers
            }
        }
    }
}

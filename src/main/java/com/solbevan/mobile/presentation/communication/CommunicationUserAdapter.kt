/*
 * Lists users with their full name, a meta line and a start-chat button. submit replaces the list
 * and the canCreateDirect flag and redraws every row. The button shows only when that flag is
 * true, and a tap passes the row's user to onStartChat.
 */
package com.solbevan.mobile.presentation.communication

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.solbevan.mobile.databinding.ItemCommunicationUserBinding
import com.solbevan.mobile.domain.model.CommunicationUser

class CommunicationUserAdapter(
    private val onStartChat: (CommunicationUser) -> Unit
) : RecyclerView.Adapter<CommunicationUserAdapter.UserViewHolder>() {

    private val items = mutableListOf<CommunicationUser>()
    /**
     * Stays false until the first submit, so the button is hidden until then.
     */
    private var canCreateDirect: Boolean = false

    fun submit(next: List<CommunicationUser>, canCreateDirect: Boolean) {
        items.clear()
        items.addAll(next)
        this.canCreateDirect = canCreateDirect
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UserViewHolder {
        val binding = ItemCommunicationUserBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        )
        return UserViewHolder(binding)
    }

    override fun onBindViewHolder(holder: UserViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount(): Int = items.size

    inner class UserViewHolder(
        private val binding: ItemCommunicationUserBinding
    ) : RecyclerView.ViewHolder(binding.root) {

        fun bind(item: CommunicationUser) {
            binding.userNameText.text = item.fullName
            // Blank parts are dropped to avoid a stray separator. A blank username with role
            // "admin" shows "admin", and if both are blank the text is empty.
            binding.userMetaText.text = listOf(item.username, item.role)
                .filter { it.isNotBlank() }
                .joinToString(" • ")
            binding.openChatButton.visibility = if (canCreateDirect) View.VISIBLE else View.GONE
            // Set on every bind so a recycled holder starts a chat with the user it now shows.
            binding.openChatButton.setOnClickListener { onStartChat(item) }
        }
    }
}

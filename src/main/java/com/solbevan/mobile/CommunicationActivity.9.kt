package com.solbevan.mobile

import android.view.View
import android.widget.ArrayAdapter
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.checkbox.MaterialCheckBox
import com.solbevan.mobile.data.repository.CommunicationRepository
import com.solbevan.mobile.databinding.ActivityCommunicationBinding
import com.solbevan.mobile.domain.model.CommunicationThread
import com.solbevan.mobile.domain.model.CommunicationThreadMember
import com.solbevan.mobile.domain.model.CommunicationThreadType
import com.solbevan.mobile.domain.model.CommunicationUser
import kotlinx.coroutines.launch

class CommunicationActivity : AppCompatActivity() {

    private enum class CommunicationSection {
        DIRECTORY,
        CHAT,
        GROUPS,
        DOCUMENTS,
        AI,
        ARCHIVES
    }

    private lateinit var binding: ActivityCommunicationBinding
    private lateinit var communicationRepository: CommunicationRepository

    private var currentUserId: Long = -1L
    private var currentSection: CommunicationSection = CommunicationSection.CHAT
    private var users: List<CommunicationUser> = emptyList()
    private var threads: List<CommunicationThread> = emptyList()
    private var selectedThread: CommunicationThread? = null
    private var threadMembers: List<CommunicationThreadMember> = emptyList()
    private var addMemberCandidates: List<CommunicationUser> = emptyList()

    private fun toggleCreateGroupForm() {
        if (!canCreateGroup()) return
        val isVisible = binding.createGroupFormCard.visibility == View.VISIBLE
        binding.createGroupFormCard.visibility = if (isVisible) View.GONE else View.VISIBLE
        // The checkboxes are rebuilt only when the form opens, so earlier ticks are cleared each
        // time it is shown.
        if (!isVisible) {
            renderCreateGroupMembers()
        }
    }

    private fun renderCreateGroupMembers() {
        binding.createGroupMembersContainer.removeAllViews()
        // The current user is never offered as a member, so ticking no box leaves the list empty.
        users.filter { it.id != currentUserId }
            .sortedBy { it.fullName }
            .forEach { user ->
                this.binding.createGroupMembersContainer.addView(
                    MaterialCheckBox(this).apply {
                        text = "${user.fullName} (${user.username})"
                        // The user id is stored as a Long in the tag. createGroupConversation
                        // reads it back with a safe cast, so another type here would silently drop
                        // the member.
                        tag = user.id
                    }
                )
            }
    }

    private fun createGroupConversation() {
        if (!canCreateGroup()) return
        val groupName = binding.createGroupNameInput.text?.toString().orEmpty().trim()
        if (groupName.isBlank()) {
            Toast.makeText(this, getString(R.string.communication_group_name_required), Toast.LENGTH_SHORT).show()
            return
        }
        val memberIds = mutableListOf<Long>()
        for (index in 0 until binding.createGroupMembersContainer.childCount) {
            val child = binding.createGroupMembersContainer.getChildAt(index)
            if (child is MaterialCheckBox && child.isChecked) {
                (child.tag as? Long)?.let(memberIds::add)
            }
        }
        // No request is made unless at least one member is ticked.
        if (memberIds.isEmpty()) {
            Toast.makeText(this, getString(R.string.communication_group_members_required), Toast.LENGTH_SHORT).show()
            return
        }
        lifecycleScope.launch {
            try {
                val thread = communicationRepository.createGroupThread(groupName, memberIds)
                binding.createGroupNameInput.setText("")
                binding.createGroupFormCard.visibility = View.GONE
                refreshThreadsAndKeepSelection()
                currentSection = CommunicationSection.GROUPS
                // Prefer the copy from the refreshed list. If the new thread is not in it yet,
                // fall back to the one the server returned.
                selectedThread = threads.find { it.id == thread.id } ?: thread
                renderAll()
                openThread(selectedThread ?: thread)
            } catch (ex: Exception) {
                Toast.makeText(
                    this@CommunicationActivity,
                    getString(R.string.operation_failed, ex.message ?: "-"),
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    private fun renderAddMemberSpinner() {
        val thread = selectedThread ?: return
        if (thread.threadType != CommunicationThreadType.GROUP) return
        // Users who are already members, and the current user, are excluded from the candidates.
        val existingIds = threadMembers.map { it.userId }.toSet()
        val candidates = users
            .filter { it.id !in existingIds && it.id != currentUserId }
            .sortedBy { it.fullName }
        binding.addMemberSpinner.adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_dropdown_item,
            candidates.map { "${it.fullName} (${it.username})" }
        )
        // addMemberToGroup looks up the chosen user by spinner position, so this list must keep
        // the same order as the adapter items built above.
        addMemberCandidates = candidates
    }

    private fun addMemberToGroup() {
        val thread = selectedThread ?: return
        if (!canManageGroupMembers(thread)) return
        // An empty spinner reports position -1, so getOrNull returns null and nothing is sent.
        val candidate = addMemberCandidates.getOrNull(binding.addMemberSpinner.selectedItemPosition) ?: return
        lifecycleScope.launch {
            try {
                communicationRepository.addThreadMember(thread.id, candidate.id, true)
                // Reopening the thread reloads its members, so the spinner and list show the
                // change.
                openThread(thread)
            } catch (ex: Exception) {
                Toast.makeText(
                    this@CommunicationActivity,
                    getString(R.string.operation_failed, ex.message ?: "-"),
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    private fun changeMemberWritePermission(member: CommunicationThreadMember, allowed: Boolean) {
        val thread = selectedThread ?: return
        if (!canManageGroupWrite(thread)) return
        lifecycleScope.launch {
            try {
                communicationRepository.patchThreadMember(thread.id, member.userId, allowed)
                // Reopen to show the updated write permission.
                openThread(thread)
            } catch (ex: Exception) {
                Toast.makeText(
                    this@CommunicationActivity,
                    getString(R.string.operation_failed, ex.message ?: "-"),
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }
}

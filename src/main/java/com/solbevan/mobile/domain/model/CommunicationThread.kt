/*
 * Describes a conversation thread with its members, write permissions, newest message and unread
 * count.
 */
package com.solbevan.mobile.domain.model

data class CommunicationThread(
    val id: Long,
    val threadType: CommunicationThreadType,
    val name: String,
    val createdBy: Long,
    val createdAt: String,
    val createdAtTs: Long,
    val updatedAt: String,
    val updatedAtTs: Long,
    val canWrite: Boolean,
    val isGroupAdmin: Boolean,
    val isArchived: Boolean,
    val members: List<CommunicationThreadMember>,
    val lastMessage: CommunicationMessage?,
    val unreadCount: Int
) {
    /**
     * Only a positive count means unread; zero or a negative count reads as none.
     */
    val hasUnread: Boolean get() = unreadCount > 0
}

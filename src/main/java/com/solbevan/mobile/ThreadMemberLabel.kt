/*
 * Singleton function object that turns a thread member into its full name, usable wherever a
 * member-to-text function is expected.
 */
package com.solbevan.mobile

import com.solbevan.mobile.domain.model.CommunicationThreadMember

internal object ThreadMemberLabel : (CommunicationThreadMember) -> CharSequence {
    override fun invoke(member: CommunicationThreadMember): CharSequence = member.fullName
}

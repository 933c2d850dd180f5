/*
 * Function object that maps a CommunicationThreadMember to its fullName, for callers that expect a
 * (member) -> CharSequence function.
 */
package com.solbevan.mobile.data.remote

import com.solbevan.mobile.domain.model.CommunicationThreadMember

internal object CommunicationThreadMemberNameLambda : (CommunicationThreadMember) -> CharSequence {
    override fun invoke(it: CommunicationThreadMember): CharSequence = it.fullName
}

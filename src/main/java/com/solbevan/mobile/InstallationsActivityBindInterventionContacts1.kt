/*
 * Yields a contact's positive rank as its sort key, or Int.MAX_VALUE otherwise; a rank of 0 and a
 * null rank therefore tie.
 */
package com.solbevan.mobile

import com.solbevan.mobile.domain.model.InstallationInterventionContact

private object InstallationsActivityBindInterventionContacts1 :
	Function1<InstallationInterventionContact, Comparable<*>?> {
	// Contacts without a positive rank sort last.
	override fun invoke(it: InstallationInterventionContact): Comparable<*>? {
		return it.rank?.takeIf { value -> value > 0 } ?: Int.MAX_VALUE
	}
}

/*
 * Sort-key selector returning a contact's technicianName, typed as a nullable Comparable for
 * key-based ordering.
 */
package com.solbevan.mobile

import com.solbevan.mobile.domain.model.InstallationInterventionContact

private object InstallationsActivityBindInterventionContacts2 :
	Function1<InstallationInterventionContact, Comparable<*>?> {
	override fun invoke(it: InstallationInterventionContact): Comparable<*>? {
		return it.technicianName
	}
}

@file:JvmName("TechnicianInterventionViewModelKt")

package com.solbevan.mobile.presentation.technician

/**
 * File-private; only code in this file can use this tag.
 */
private const val TAG = "TechnicianInterventionVM"

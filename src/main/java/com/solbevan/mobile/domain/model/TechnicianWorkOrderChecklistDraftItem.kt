/*
 * A draft work-order checklist entry, whose checked flag is a plain Boolean, unlike the nullable
 * one on TechnicianWorkOrderChecklistItem.
 */
package com.solbevan.mobile.domain.model

data class TechnicianWorkOrderChecklistDraftItem(
    val id: String = "",
    val label: String = "",
    val checked: Boolean = false,
    val comment: String = "",
    val slot: String = "",
    val site: Boolean = false
)

package com.solbevan.mobile.presentation.shared

/**
 * A saved planning filter: either every key is selected, or only selectedKeys.
 */
data class PlanningFilterSelection(
    val allSelected: Boolean,
    val selectedKeys: Set<String>
)

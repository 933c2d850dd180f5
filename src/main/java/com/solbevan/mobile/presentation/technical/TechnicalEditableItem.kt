package com.solbevan.mobile.presentation.technical

/**
 * One technical value the screen shows and, with the right, edits; shared by the screen's actions.
 */
internal data class TechnicalEditableItem(
    val key: String,
    val title: String,
    val variableCode: String,
    val valueText: String,
    val observations: String,
    val choices: List<String>,
    val maxLength: Int
)

package com.solbevan.mobile.presentation.technical

/**
 * Visible only inside this file because it is declared private.
 */
private data class TechnicalEditableItem(
    val key: String,
    val title: String,
    val variableCode: String,
    val valueText: String,
    val observations: String,
    val choices: List<String>,
    val maxLength: Int
)

package com.solbevan.mobile.presentation.technical

import java.util.Locale

/**
 * One label and value of the summary; rows whose value is blank are dropped by the formatter.
 */
data class TechnicalDisplayRow(
    val label: String,
    val value: String
)

/**
 * Cuts the text to the field's maximum length; a maximum of zero or less means no limit, which is
 * what the backend sends for fields without one.
 */
internal fun String.limitTo(maxLength: Int): String = if (maxLength > 0) take(maxLength) else this

@JvmName("limitValueTo")
internal fun limitTo(value: String, maxLength: Int): String = value.limitTo(maxLength)

/**
 * Trimmed, blanks dropped, each choice once whatever its case; the first spelling met is kept.
 */
internal fun distinctTechnicalChoices(choices: List<String>): List<String> =
    choices.map { it.trim() }
        .filter { it.isNotBlank() }
        .distinctBy { it.lowercase(Locale.ROOT) }

/*
 * Pairs a template code with its list of lines, both empty by default.
 */
package com.solbevan.mobile.domain.model

data class TechnicalDataTemplate(
    val code: String = "",
    val lines: List<TechnicalDataTemplateLine> = emptyList()
)

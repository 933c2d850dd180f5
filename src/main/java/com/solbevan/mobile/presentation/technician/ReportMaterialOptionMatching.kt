package com.solbevan.mobile.presentation.technician

import com.solbevan.mobile.domain.model.MaintenanceMaterialArticleOption

/**
 * The article option a picked material row stands for: the same article id, else the same label,
 * ignoring case and surrounding spaces; null when none matches.
 */
internal fun findMatchingReportMaterialOption(
    options: List<MaintenanceMaterialArticleOption>,
    option: ReportMaterialOptionUi,
): MaintenanceMaterialArticleOption? =
    options.firstOrNull { option.articleId.isNotBlank() && it.articleId.trim().equals(option.articleId.trim(), ignoreCase = true) }
        ?: options.firstOrNull { option.label.isNotBlank() && it.label.trim().equals(option.label.trim(), ignoreCase = true) }

/*
 * Maps a chosen UI option back to its article option through findMatchingReportMaterialOption and
 * calls onSelectMaterialArticle with it; when nothing matches, the selection is ignored.
 */
package com.solbevan.mobile.presentation.technician

import com.solbevan.mobile.domain.model.MaintenanceMaterialArticleOption

internal class ReportMaterialSelectHandler(
    private val materialArticleOptions: List<MaintenanceMaterialArticleOption>,
    private val onSelectMaterialArticle: (MaintenanceMaterialArticleOption) -> Unit,
) : (ReportMaterialOptionUi) -> Unit {
    override fun invoke(option: ReportMaterialOptionUi) {
        findMatchingReportMaterialOption(materialArticleOptions, option)?.let(onSelectMaterialArticle)
    }
}

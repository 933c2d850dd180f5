/*
 * Maps a chosen UI material option back to its matching article option in the current state and
 * forwards it to onSelectMaterialArticle. When nothing matches, nothing is forwarded.
 */
package com.solbevan.mobile.presentation.technician

import com.solbevan.mobile.domain.model.TechnicianInterventionArticleOption

internal class MaterialOptionSelector(
    private val uiState: TechnicianIsolatedReportUiState,
    private val onSelectMaterialArticle: (TechnicianInterventionArticleOption) -> Unit,
) : (ReportMaterialOptionUi) -> Unit {
    override fun invoke(option: ReportMaterialOptionUi) {
        uiState.articleOptions.findMatchingReportMaterialOption(option)?.let(onSelectMaterialArticle)
    }
}

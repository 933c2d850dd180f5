package com.solbevan.mobile.presentation.technician

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.solbevan.mobile.domain.model.InstallationListItem
import com.solbevan.mobile.domain.model.TechnicalData

// List item showing the summary block of the installation.
internal fun isolatedReportInstallationSummary(
    installation: InstallationListItem,
    onLoadTechnicalData: suspend (Long) -> TechnicalData?,
): @Composable LazyItemScope.() -> Unit = {
    InstallationSummaryBlock(
        installation = installation,
        onLoadTechnicalData = onLoadTechnicalData,
    )
}

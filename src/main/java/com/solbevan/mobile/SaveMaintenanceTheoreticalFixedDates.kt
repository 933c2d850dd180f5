/*
 * Saves the fixed theoretical maintenance dates for an installation, keyed by the current
 * theoretical reference year, through the repository. When the same installation is still selected
 * and this dialog is still the sheet, the returned plan is copied into the selected installation
 * and the fixed-date fields are rebound. The save button and loading state are switched off for
 * the call and restored in finally.
 */
package com.solbevan.mobile

import android.widget.Toast

import com.solbevan.mobile.databinding.DialogEditInstallationBinding
import com.solbevan.mobile.domain.model.InstallationListItem
import com.solbevan.mobile.domain.model.InstallationMaintenanceTheoreticalDate

internal suspend fun InstallationsActivity.saveMaintenanceTheoreticalFixedDates(
    dialogBinding: DialogEditInstallationBinding,
    item: InstallationListItem,
    dates: List<InstallationMaintenanceTheoreticalDate>
) {
    dialogBinding.theoreticalFixedDatesSaveButton.isEnabled = false
    setLoading(true)

    try {
        val updated = installationRepository.saveMaintenanceTheoreticalPlan(
            installationId = item.id,
            referenceYear = currentTheoreticalReferenceYear(),
            dates = dates
        )

        // Only refresh the sheet if it still shows the same installation
        if (selectedInstallation?.id == item.id && sheetBinding === dialogBinding) {
            // Only the selected item's plan is swapped, and the cached list stays as it was.
            selectedInstallation = selectedInstallation?.copy(
                maintenanceTheoreticalPlan = updated
            )
            bindMaintenanceTheoreticalFixedFields(dialogBinding, item, updated, false)
        }

        Toast.makeText(this, getString(R.string.installation_theoretical_fixed_dates_saved), Toast.LENGTH_LONG).show()
    } catch (exception: Exception) {
        val message = exception.message.orEmpty()
        if (!handleCommonApiError(message)) {
            Toast.makeText(this, getString(R.string.operation_failed, message.ifBlank { "-" }), Toast.LENGTH_LONG).show()
        }
    } finally {
        dialogBinding.theoreticalFixedDatesSaveButton.isEnabled = true
        setLoading(false)
    }
}

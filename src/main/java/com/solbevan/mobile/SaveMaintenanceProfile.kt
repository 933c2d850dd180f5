/*
 * Saves an installation's maintenance contract profile from the edit dialog through the
 * repository. If that installation is still selected and the repository returns a result, the
 * result replaces it in the cached list, and the filter, sheet, adapter selection and pane layout
 * are refreshed. The save button and loading state are switched off for the call and restored in
 * finally, however it ends. Errors go to the shared API error handler first, with a toast as the
 * fallback.
 */
package com.solbevan.mobile

import android.widget.Toast
import kotlin.coroutines.cancellation.CancellationException

import com.solbevan.mobile.databinding.DialogEditInstallationBinding
import com.solbevan.mobile.domain.model.InstallationListItem

internal suspend fun InstallationsActivity.saveMaintenanceProfile(
    dialogBinding: DialogEditInstallationBinding,
    item: InstallationListItem,
    contractStartDate: String?,
    startMode: String?
) {
    // Blocks repeat taps while the request is in flight.
    dialogBinding.maintenanceProfileSaveButton.isEnabled = false
    setLoading(true)

    try {
        val updated = installationRepository.saveMaintenanceProfile(
            installationId = item.id,
            contractType = dialogBinding.maintenanceContractTypeInput.text?.toString().orEmpty(),
            contractStatus = dialogBinding.maintenanceContractStatusInput.text?.toString().orEmpty(),
            contractStartDate = contractStartDate,
            theoreticalPlanStartMode = startMode,
            contractActive = dialogBinding.maintenanceContractActiveSwitch.isChecked
        )

        if (selectedInstallation?.id == item.id && updated != null) {
            selectedInstallation = updated
            latestItems = latestItems.map { current ->
                if (current.id == updated.id) updated else current
            }
            applyCurrentFilter()
            bindSheet(updated)
            installationAdapter.setSelectedInstallation(updated.id)
            updatePanePresentation()
        }

        Toast.makeText(this, getString(R.string.installation_maintenance_profile_saved), Toast.LENGTH_LONG).show()
    } catch (exception: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of showing a failure toast.
        throw exception
    } catch (exception: Exception) {
        val message = exception.message.orEmpty()
        if (!handleCommonApiError(message)) {
            // A blank error message is shown as "-" in the failure text.
            Toast.makeText(this, getString(R.string.operation_failed, message.ifBlank { "-" }), Toast.LENGTH_LONG).show()
        }
    } finally {
        dialogBinding.maintenanceProfileSaveButton.isEnabled = true
        setLoading(false)
    }
}

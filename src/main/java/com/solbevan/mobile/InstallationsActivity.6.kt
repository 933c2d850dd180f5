package com.solbevan.mobile

import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.solbevan.mobile.data.repository.InstallationRepository
import com.solbevan.mobile.databinding.ActivityInstallationsBinding
import com.solbevan.mobile.databinding.DialogEditInstallationBinding
import com.solbevan.mobile.domain.model.InstallationDraft
import com.solbevan.mobile.domain.model.InstallationListItem
import com.solbevan.mobile.presentation.home.InstallationAdapter
import kotlinx.coroutines.launch

class InstallationsActivity : AppCompatActivity() {
    private lateinit var binding: ActivityInstallationsBinding
    private lateinit var installationAdapter: InstallationAdapter

    private lateinit var installationRepository: InstallationRepository

    private var selectedInstallation: InstallationListItem? = null
    private var sheetBinding: DialogEditInstallationBinding? = null
    private var compactSheetDetailVisible = false
    private var selectedTab = ModuleTab.SHEET

    fun updatePanePresentation() {
        val isSheetTab = selectedTab == ModuleTab.SHEET

        binding.sheetPane.visibility = if (isSheetTab) View.VISIBLE else View.GONE
        binding.reportPane.visibility = if (selectedTab.isReport) View.VISIBLE else View.GONE
        updateReportTechnicalDataButton()

        // Both panes are visible here, so the back button is hidden and the compact logic below is
        // skipped.
        if (getTwoPaneMode()) {
            binding.listPane.visibility = View.VISIBLE
            binding.rightPane.visibility = View.VISIBLE
            binding.paneDivider.visibility = View.VISIBLE
            binding.sheetBackButton.visibility = View.GONE
            binding.sheetPlaceholderText.visibility = if (isSheetTab && selectedInstallation == null) View.VISIBLE else View.GONE
            binding.sheetContent.visibility = if (isSheetTab && selectedInstallation != null) View.VISIBLE else View.GONE
            return
        }

        // Compact mode shows either the list or the right pane, never both
        binding.paneDivider.visibility = View.GONE
        // In compact mode report tabs always take the right pane; the sheet tab needs both the
        // detail flag and a selection, otherwise the list shows.
        if (selectedTab.isReport || (compactSheetDetailVisible && selectedInstallation != null)) {
            binding.listPane.visibility = View.GONE
            binding.rightPane.visibility = View.VISIBLE
        } else {
            binding.listPane.visibility = View.VISIBLE
            binding.rightPane.visibility = View.GONE
        }
        binding.sheetBackButton.visibility = if (isSheetTab && compactSheetDetailVisible && selectedInstallation != null) View.VISIBLE else View.GONE
        binding.sheetPlaceholderText.visibility = if (isSheetTab && selectedInstallation == null) View.VISIBLE else View.GONE
        binding.sheetContent.visibility = if (isSheetTab && selectedInstallation != null) View.VISIBLE else View.GONE
    }

    private fun showSheetListInCompactMode() {
        // Only the flag is cleared; the selection is kept.
        compactSheetDetailVisible = false
        updatePanePresentation()
    }

    private fun saveSelectedInstallation() {
        // Does nothing when no installation is selected or the sheet is not bound.
        val installation = selectedInstallation ?: return
        val boundSheet = sheetBinding ?: return

        val draft = InstallationDraft(
            id = installation.id,
            code = editableInputValue(boundSheet.codeLayout, boundSheet.codeInput, installation.code),
            name = editableInputValue(boundSheet.nameLayout, boundSheet.nameInput, installation.name),
            sector = editableInputValue(boundSheet.sectorLayout, boundSheet.sectorInput, installation.sector),
            address = editableInputValue(boundSheet.addressLayout, boundSheet.addressInput, installation.address),
            postalCode = editableInputValue(boundSheet.postalCodeLayout, boundSheet.postalCodeInput, installation.postalCode),
            city = editableInputValue(boundSheet.cityLayout, boundSheet.cityInput, installation.city),
            accessInfo = editableInputValue(boundSheet.accessInfoLayout, boundSheet.accessInfoInput, installation.accessInfo),
            observationPda = editableInputValue(boundSheet.observationPdaLayout, boundSheet.observationPdaInput, installation.observationPda),
            accesBatiment = editableInputValue(boundSheet.accesBatimentLayout, boundSheet.accesBatimentInput, installation.accesBatiment),
            digicode = editableInputValue(boundSheet.digicodeLayout, boundSheet.digicodeInput, installation.digicode),
            personalNote = editableInputValue(boundSheet.personalNoteLayout, boundSheet.personalNoteInput, installation.personalNote)
        )

        // Checked before any coroutine starts; whitespace-only code or name counts as blank, so
        // nothing is saved.
        if (draft.code.isBlank() || draft.name.isBlank()) {
            Toast.makeText(this, getString(R.string.installation_required_fields), Toast.LENGTH_SHORT).show()
            return
        }

        lifecycleScope.launch {
            binding.sheetSaveButton.isEnabled = false
            setLoading(true)
            try {
                val success = handleDraftSave(installation, draft)
                // A failed save skips the list refresh and keeps the current selection and sheet
                // contents as they are.
                if (!success) return@launch
                refreshListInternal()
                val refreshed = installationRepository.getInstallationById(installation.id).data
                // If the stored installation cannot be read back, the sheet keeps showing the
                // edited values and the panes are not updated.
                if (refreshed != null) {
                    selectedInstallation = refreshed
                    bindSheet(refreshed)
                    installationAdapter.setSelectedInstallation(refreshed.id)
                    updatePanePresentation()
                }
            } finally {
                updateSheetSaveButtonState()
                setLoading(false)
            }
        }
    }

}

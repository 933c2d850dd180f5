package com.solbevan.mobile

import android.graphics.Typeface
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.solbevan.mobile.databinding.ActivityInstallationsBinding
import com.solbevan.mobile.databinding.DialogEditInstallationBinding
import com.solbevan.mobile.domain.model.AppUser
import com.solbevan.mobile.domain.model.InstallationListItem
import com.solbevan.mobile.presentation.shared.BinsaPlaceholderCleaner

class InstallationsActivity : AppCompatActivity() {

    private lateinit var binding: ActivityInstallationsBinding
    private lateinit var currentUser: AppUser

    private fun bindRelatedReadOnlyFields(
        dialogBinding: DialogEditInstallationBinding,
        item: InstallationListItem
    ) {
        val clientLabel = combineNameAndCode(item.clientName, item.clientCode)
        val delegationLabel = combineNameAndCode(item.delegationName, item.delegationCode)
        var hasInterventionInfo = false
        var hasTechnicalInfo = false

        fun bindInterventionLine(textView: TextView, labelRes: Int, value: String) {
            val cleanValue = BinsaPlaceholderCleaner.sanitize(value)
            // A value that cleans to blank hides the whole line, label included.
            textView.visibility = if (cleanValue.isBlank()) View.GONE else View.VISIBLE
            textView.text = if (cleanValue.isBlank()) {
                ""
            } else {
                "${getString(labelRes)}: $cleanValue"
            }
            // The flag only ever turns on. It records whether any line in this section is shown.
            hasInterventionInfo = hasInterventionInfo || cleanValue.isNotBlank()
        }

        fun bindTechnicalLine(textView: TextView, labelRes: Int, value: String) {
            val cleanValue = BinsaPlaceholderCleaner.sanitize(value)
            textView.visibility = if (cleanValue.isBlank()) View.GONE else View.VISIBLE
            textView.text = if (cleanValue.isBlank()) {
                ""
            } else {
                "${getString(labelRes)}: $cleanValue"
            }
            // Same as the intervention flag, for the technical section.
            hasTechnicalInfo = hasTechnicalInfo || cleanValue.isNotBlank()
        }

        bindInterventionLine(dialogBinding.clientValueText, R.string.installation_client_label, clientLabel)
        bindInterventionLine(dialogBinding.clientContactValueText, R.string.installation_client_contact_label, item.clientContactName)
        bindInterventionLine(dialogBinding.clientEmailValueText, R.string.installation_client_email_label, item.clientEmail)
        bindInterventionLine(dialogBinding.clientPhoneValueText, R.string.installation_client_phone_label, item.clientPhone)
        bindInterventionLine(dialogBinding.delegationValueText, R.string.installation_delegation_label, delegationLabel)
        bindTechnicalLine(dialogBinding.technicalNumRaeValueText, R.string.installation_technical_num_rae_label, item.technicalNumRae)
        bindTechnicalLine(dialogBinding.technicalTypeValueText, R.string.installation_technical_type_label, item.technicalTypeCode)
        bindTechnicalLine(dialogBinding.technicalSafetyTypeValueText, R.string.installation_technical_safety_type_label, item.technicalSafetyTypeCode)

        // bindInterventionContacts sits on the left so it always runs and fills the contact cards;
        // with the flag first, a true flag would short-circuit it and leave the container empty.
        hasInterventionInfo = bindInterventionContacts(dialogBinding, item) || hasInterventionInfo
        // Each section's empty message shows only when none of its lines or cards are visible.
        dialogBinding.technicalEmptyText.visibility = if (!hasTechnicalInfo) View.VISIBLE else View.GONE
        dialogBinding.interventionEmptyText.visibility = if (!hasInterventionInfo) View.VISIBLE else View.GONE
    }

    private fun bindInterventionContacts(
        dialogBinding: DialogEditInstallationBinding,
        item: InstallationListItem
    ): Boolean {
        val container = dialogBinding.interventionContactsContainer
        // Cleared first so binding again does not stack a second set of cards.
        container.removeAllViews()
        var hasAnyContact = false
        // Ordered by rank, then technician name. Contacts with equal rank and name keep their
        // input order.
        item.interventionCallContacts
            .sortedWith(
                compareBy(
                    { it.rank },
                    { it.technicianName }
                )
            )
            .forEachIndexed { index, contact ->
                val lines = listOf(
                    getString(R.string.installation_intervention_contact_role) to contact.role,
                    getString(R.string.installation_intervention_contact_technician) to combineNameAndCode(
                        contact.technicianName,
                        contact.technicianCode
                    ),
                    getString(R.string.installation_intervention_contact_phone) to contact.phone,
                    getString(R.string.installation_intervention_contact_email) to contact.email,
                    getString(R.string.installation_intervention_contact_guard_zone) to contact.guardZoneCode,
                    getString(R.string.installation_intervention_contact_source) to contact.sourceMode
                ).map { (label, value) ->
                    label to BinsaPlaceholderCleaner.sanitize(value)
                }.filter { it.second.isNotBlank() }
                // A contact whose every value cleans to blank gets no card and does not count as
                // intervention info.
                if (lines.isEmpty()) return@forEachIndexed
                hasAnyContact = true
                // A non-positive rank falls back to the position in the sorted list
                val cardPosition = contact.rank.takeIf { it > 0 } ?: (index + 1)
                val title = getString(
                    R.string.installation_intervention_contact_title,
                    cardPosition
                )
                addInterventionTextLine(
                    container = container,
                    text = title,
                    topMarginDp = if (container.childCount == 0) 0 else 10,
                    bold = true
                )
                lines.forEach { (label, value) ->
                    addInterventionTextLine(container, "$label: $value", 4)
                }
            }
        return hasAnyContact
    }

    private fun addInterventionTextLine(
        container: LinearLayout,
        text: String,
        topMarginDp: Int,
        bold: Boolean = false
    ) {
        // dp to pixels, truncated. For example, 10 dp at density 2.0 gives 20 px and at 1.5 gives
        // 15 px.
        val topMargin = (topMarginDp * resources.displayMetrics.density).toInt()
        container.addView(
            TextView(this).apply {
                this.text = text
                textSize = 14f
                if (bold) {
                    // Passing the current typeface keeps its font family and only adds bold.
                    setTypeface(typeface, Typeface.BOLD)
                }
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    this.topMargin = topMargin
                }
            }
        )
    }

    private fun combineNameAndCode(name: String, code: String): String {
        val cleanName = BinsaPlaceholderCleaner.sanitize(name)
        val cleanCode = BinsaPlaceholderCleaner.sanitize(code)
        return when {
            // For example, "Acme" and "C12" give "Acme (C12)". A blank name gives just the code,
            // and both blank give "", which hides the line.
            cleanName.isNotBlank() && cleanCode.isNotBlank() -> "$cleanName ($cleanCode)"
            cleanName.isNotBlank() -> cleanName
            else -> cleanCode
        }
    }

    private fun applyFieldPermissions(
        dialogBinding: DialogEditInstallationBinding,
        item: InstallationListItem
    ) {
        val canEditSummary = currentUser.permissions.installationSheetTabs.canEditSummary()
        val permissions = currentUser.permissions.editableFields
        // Enabled states must be set before the setInputVisibility calls below, because they read
        // input.isEnabled to decide whether a field may be hidden.
        dialogBinding.codeInput.isEnabled = canEditSummary && permissions.code
        dialogBinding.nameInput.isEnabled = canEditSummary && permissions.name
        dialogBinding.sectorInput.isEnabled = canEditSummary && permissions.sector
        dialogBinding.addressInput.isEnabled = canEditSummary && permissions.address
        dialogBinding.postalCodeInput.isEnabled = canEditSummary && permissions.postalCode
        dialogBinding.cityInput.isEnabled = canEditSummary && permissions.city
        dialogBinding.accessInfoInput.isEnabled = canEditSummary && permissions.accessInfo
        dialogBinding.observationPdaInput.isEnabled = canEditSummary && permissions.observationPda
        dialogBinding.accesBatimentInput.isEnabled = canEditSummary && permissions.accesBatiment
        dialogBinding.digicodeInput.isEnabled = canEditSummary && permissions.digicode
        dialogBinding.personalNoteInput.isEnabled = canEditSummary && permissions.personalNote

        // These cleaned values, not the raw ones, are passed on below, so placeholder-only fields
        // are treated as blank.
        val accessInfoVisible = BinsaPlaceholderCleaner.sanitize(item.accessInfo)
        val observationPdaVisible = BinsaPlaceholderCleaner.sanitize(item.observationPda)
        val accesBatimentVisible = BinsaPlaceholderCleaner.sanitize(item.accesBatiment)
        // Placeholder-cleaned values are compared so a placeholder never counts as content. The
        // earlier field in the order access info, observation, building access keeps a repeated
        // value on screen and the later copy is hidden.
        val observationDuplicatesAccessInfo = sameVisibleValue(observationPdaVisible, accessInfoVisible)
        val accesBatimentDuplicatesVisibleValue =
            sameVisibleValue(accesBatimentVisible, accessInfoVisible) ||
                    sameVisibleValue(accesBatimentVisible, observationPdaVisible)

        setInputVisibility(dialogBinding.codeLayout, dialogBinding.codeInput, item.code)
        setInputVisibility(dialogBinding.nameLayout, dialogBinding.nameInput, item.name)
        setInputVisibility(dialogBinding.sectorLayout, dialogBinding.sectorInput, item.sector)
        setInputVisibility(dialogBinding.addressLayout, dialogBinding.addressInput, item.address)
        setInputVisibility(dialogBinding.postalCodeLayout, dialogBinding.postalCodeInput, item.postalCode)
        setInputVisibility(dialogBinding.cityLayout, dialogBinding.cityInput, item.city)
        setInputVisibility(dialogBinding.accessInfoLayout, dialogBinding.accessInfoInput, accessInfoVisible)
        setInputVisibility(
            dialogBinding.observationPdaLayout,
            dialogBinding.observationPdaInput,
            observationPdaVisible,
            duplicateOfVisibleField = observationDuplicatesAccessInfo
        )
        setInputVisibility(
            dialogBinding.accesBatimentLayout,
            dialogBinding.accesBatimentInput,
            accesBatimentVisible,
            duplicateOfVisibleField = accesBatimentDuplicatesVisibleValue
        )
        setInputVisibility(dialogBinding.digicodeLayout, dialogBinding.digicodeInput, item.digicode)
        setInputVisibility(
            dialogBinding.personalNoteLayout,
            dialogBinding.personalNoteInput,
            item.personalNote,
            alwaysShow = true
        )
    }

    // Read-only fields are hidden when empty or when they repeat another visible value
    private fun setInputVisibility(
        container: View,
        input: TextView,
        value: String,
        alwaysShow: Boolean = false,
        duplicateOfVisibleField: Boolean = false
    ) {
        // Only a disabled, not always-shown field is hidden. An editable field stays visible even
        // when empty so it can be filled in.
        val shouldHide = !alwaysShow &&
                !input.isEnabled &&
                (value.trim().isBlank() || duplicateOfVisibleField)
        container.visibility = if (shouldHide) View.GONE else View.VISIBLE
    }

    private fun sameVisibleValue(left: String, right: String): Boolean {
        val cleanLeft = left.trim()
        val cleanRight = right.trim()
        // Two blank values never count as duplicates; empty fields are handled by the blank rule
        // instead. For example, " Code A " and "code a" match.
        return cleanLeft.isNotBlank() && cleanRight.isNotBlank() &&
                cleanLeft.equals(cleanRight, ignoreCase = true)
    }

    private fun editableInputValue(
        container: View,
        input: TextView,
        fallback: String
    ): String {
        // A hidden or disabled input reports the item's original value, so text left in a widget
        // the user could not edit is ignored.
        return if (container.visibility != View.VISIBLE || !input.isEnabled) {
            fallback.trim()
        } else {
            input.text?.toString().orEmpty().trim()
        }
    }

    private fun updateSheetSaveButtonState() {
        // Reading currentUser before it is assigned would throw, so saving stays off until the
        // user is known.
        if (!::currentUser.isInitialized) {
            binding.sheetSaveButton.isEnabled = false
            return
        }
        binding.sheetSaveButton.isEnabled = canEditAnySummaryField()
    }

    private fun canEditAnySummaryField(): Boolean {
        val permissions = currentUser.permissions.editableFields
        // This mirrors the enable rule in applyFieldPermissions. Save is enabled exactly when at
        // least one summary input can be enabled.
        return currentUser.permissions.installationSheetTabs.canEditSummary() && (
            permissions.code ||
                permissions.name ||
                permissions.sector ||
                permissions.address ||
                permissions.postalCode ||
                permissions.city ||
                permissions.accessInfo ||
                permissions.observationPda ||
                permissions.accesBatiment ||
                permissions.digicode ||
                permissions.personalNote
            )
    }
}

/*
 * Shows the report part of an isolated-report draft as a card of labelled fields, for use as
 * lazy-list item content. No field changes the draft directly. Each edit calls onUpdateDraft with
 * a function that copies a draft and replaces one property. The technician name and the end time
 * are shown read-only.
 */
package com.solbevan.mobile.presentation.technician

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.solbevan.mobile.domain.model.TechnicianIsolatedReportDraft

internal class IsolatedReportDetailItem(
    private val draft: TechnicianIsolatedReportDraft,
    private val onUpdateDraft: ((TechnicianIsolatedReportDraft) -> TechnicianIsolatedReportDraft) -> Unit,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope) {

        Card(modifier = Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier.padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text(text = "Rapport", fontWeight = FontWeight.Bold)
                // The update is passed as a transform of whatever draft onUpdateDraft applies it
                // to, not as a copy of the `draft` captured here, and it touches only reportDate.
                EditField("Date du rapport", draft.reportDate, onValueChange = { value -> onUpdateDraft { it.copy(reportDate = value) } })
                ReadOnlyField("Technicien", draft.technicianName)
                EditField("Depart", draft.travelStart, onValueChange = { value -> onUpdateDraft { it.copy(travelStart = value) } })
                EditField("Debut", draft.workStart, onValueChange = { value -> onUpdateDraft { it.copy(workStart = value) } })
                // The end time is filled in automatically on validation while still blank
                ReadOnlyField("Fin", draft.workEnd.ifBlank { "Automatique a la validation" })
                // The choice is limited to phoneCheckOptions, and the selected value is copied
                // into phoneCheck unchanged.
                DropdownField("Controle telephone", draft.phoneCheck, phoneCheckOptions, { value -> onUpdateDraft { it.copy(phoneCheck = value) } })
                EditField("Resume / resolution", draft.summaryText, minLines = 4, onValueChange = { value -> onUpdateDraft { it.copy(summaryText = value) } })
                EditField("Nom du signataire", draft.signerName, onValueChange = { value -> onUpdateDraft { it.copy(signerName = value) } })
                // Signature state is picked from signatureStatusOptions, separately from the
                // signer name and the signature text below.
                DropdownField("Etat signature", draft.signatureStatus, signatureStatusOptions, { value -> onUpdateDraft { it.copy(signatureStatus = value) } })
                // The signature is stored as plain text from a multi-line field with at least
                // three lines, like the four-line summary above.
                EditField(
                    label = "Signature",
                    value = draft.signatureText,
                    minLines = 3,
                    onValueChange = { value -> onUpdateDraft { it.copy(signatureText = value) } })
            }
        }

    }
}

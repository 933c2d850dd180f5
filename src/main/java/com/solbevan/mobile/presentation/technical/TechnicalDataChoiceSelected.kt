/*
 * Handles a pick from one technical item's choice list: the add entry opens the add-choice dialog,
 * while any other pick becomes the draft value and clears the status message.
 */
package com.solbevan.mobile.presentation.technical

import androidx.compose.runtime.MutableState

internal class TechnicalDataChoiceSelected(
    private val item: TechnicalEditableItem,
    private val addChoiceText: MutableState<String>,
    private val showAddChoiceDialog: MutableState<Boolean>,
    private val draftValue: MutableState<String>,
    private val message: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(selected: String) {
        // This entry opens the dialog for a new choice instead of being a value
        if (selected == "+ Ajouter un choix") {
            // Empties the dialog's text first so it never shows the previous attempt.
            addChoiceText.value = ""
            showAddChoiceDialog.value = true
        } else {
            draftValue.value = selected.limitTo(item.maxLength)
            message.value = ""
        }
    }
}

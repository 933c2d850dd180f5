/*
 * Renders the contact name input of the create form as one single-line lazy list row, reading its
 * text from the state snapshot passed in at construction.
 */
package com.solbevan.mobile.presentation.technician

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.solbevan.mobile.R

/** Contact name field item. */
internal class ContactNameField(
    private val uiState: TechnicianWorkOrderUiState,
    private val isCreating: Boolean,
    private val onContactNameChange: (String) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Each edit is handed to the callback rather than stored here, so the text only changes on
        // screen when this item is rebuilt with a newer uiState; input is blocked while isCreating
        // is true.
        OutlinedTextField(
            value = uiState.createContactName,
            onValueChange = onContactNameChange,
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            enabled = !isCreating,
            label = { Text(text = stringResource(id = R.string.work_order_create_contact_name)) },
        )
    }
}

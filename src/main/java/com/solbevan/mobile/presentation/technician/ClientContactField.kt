/*
 * Renders the client contact text input of the create form as one single-line lazy list row,
 * showing the value held in the state snapshot given at construction.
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

/** Client contact field item. */
internal class ClientContactField(
    private val uiState: TechnicianWorkOrderUiState,
    private val isCreating: Boolean,
    private val onClientContactChange: (String) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Typing does not change the shown text by itself: edits reach the caller only through the
        // callback, and the field reflects them once a new uiState is supplied; it is disabled
        // while isCreating is true.
        OutlinedTextField(
            value = uiState.createClientContact,
            onValueChange = onClientContactChange,
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            enabled = !isCreating,
            label = { Text(text = stringResource(id = R.string.work_order_create_client_contact)) },
        )
    }
}

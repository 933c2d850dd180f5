/*
 * Renders the free-text reason input of the create form as one lazy list row that wraps across
 * lines and is at least three lines tall, backed by the state snapshot given at construction.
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

/** Create reason field item. */
internal class CreateReasonField(
    private val uiState: TechnicianWorkOrderUiState,
    private val isCreating: Boolean,
    private val onReasonChange: (String) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // The field is labelled with the target hint string, sends every edit to the callback, and
        // is disabled while isCreating is true.
        OutlinedTextField(
            value = uiState.createReason,
            onValueChange = onReasonChange,
            modifier = Modifier.fillMaxWidth(),
            singleLine = false,
            minLines = 3,
            enabled = !isCreating,
            label = { Text(text = stringResource(id = R.string.work_order_create_target_hint)) },
        )
    }
}

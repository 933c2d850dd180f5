/*
 * Renders the search query input of the create form as one single-line lazy list row, with a hint
 * shown below it and its text read from the state snapshot given at construction.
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

/** Query input field. */
internal class QueryField(
    private val uiState: TechnicianWorkOrderUiState,
    private val isCreating: Boolean,
    private val onQueryChange: (String) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Edits go to the callback instead of changing the field directly, and input is blocked
        // while isCreating is true.
        OutlinedTextField(
            value = uiState.createQuery,
            onValueChange = onQueryChange,
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            enabled = !isCreating,
            label = { Text(text = stringResource(id = R.string.work_order_create_query)) },
            supportingText = { Text(text = stringResource(id = R.string.work_order_create_query_hint)) },
        )
    }
}

/*
 * Row-scoped composable button content that shows "Validation..." while isSubmitting is true and
 * "Valider et finaliser" otherwise; the flag is fixed for each instance.
 */
package com.solbevan.mobile.presentation.technician

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class SubmitButtonLabel(
    private val isSubmitting: Boolean,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Text(
            if (isSubmitting) "Validation..." else "Valider et finaliser",
        )
    }
}

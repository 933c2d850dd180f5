/*
 * Creates a new Compose Boolean state holder, starting at false, on each invocation.
 */
package com.solbevan.mobile.presentation.technician

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object OperatorDropdownExpandedInit : () -> MutableState<Boolean> {
    override operator fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}

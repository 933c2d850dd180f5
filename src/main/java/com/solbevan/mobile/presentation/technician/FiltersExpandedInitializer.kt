/*
 * Supplies a new observable Compose Boolean state that starts as true, with a separate holder on
 * each call.
 */
package com.solbevan.mobile.presentation.technician

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object FiltersExpandedInitializer : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> {
        return mutableStateOf(true)
    }
}

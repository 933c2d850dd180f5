package com.solbevan.mobile.presentation.technician

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * Each call returns a new state, starting with the filters expanded.
 */
internal object FiltersExpandedInitializer : () -> MutableState<Boolean> {
    override operator fun invoke(): MutableState<Boolean> = mutableStateOf(true)
}

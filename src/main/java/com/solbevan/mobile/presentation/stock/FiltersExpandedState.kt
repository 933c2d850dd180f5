/*
 * Factory whose every call makes a new Compose state that starts collapsed, holding false.
 */
package com.solbevan.mobile.presentation.stock

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object FiltersExpandedState : Function0<MutableState<Boolean>> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}

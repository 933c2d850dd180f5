/*
 * Factory that makes a new collapsed (false) expanded flag each time it is called.
 */
package com.solbevan.mobile.presentation.stock

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object ScopeExpandedState : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}

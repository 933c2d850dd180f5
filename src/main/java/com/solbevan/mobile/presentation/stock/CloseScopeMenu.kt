/*
 * Click callback that closes the scope dropdown by setting its shared expanded flag to false.
 */
package com.solbevan.mobile.presentation.stock

import androidx.compose.runtime.MutableState

internal class CloseScopeMenu(
    private val scopeExpanded: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        scopeExpanded.value = false
    }
}

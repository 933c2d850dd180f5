/*
 * Click action that stores its fixed index into the shared selected-index state.
 */
package com.solbevan.mobile.presentation.stock

import androidx.compose.runtime.MutableState

internal class SelectImageAction(
    private val index: Int,
    private val selectedIndex: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        selectedIndex.value = index
    }
}

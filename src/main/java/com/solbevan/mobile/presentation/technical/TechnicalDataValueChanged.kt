/*
 * Stores each edit as the draft value, run through limitTo with the item's maxLength, and clears
 * any status message.
 */
package com.solbevan.mobile.presentation.technical

import androidx.compose.runtime.MutableState

internal class TechnicalDataValueChanged(
    private val item: TechnicalEditableItem,
    private val draftValue: MutableState<String>,
    private val message: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        draftValue.value = value.limitTo(item.maxLength)
        message.value = ""
    }
}

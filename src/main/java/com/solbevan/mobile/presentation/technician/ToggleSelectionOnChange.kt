package com.solbevan.mobile.presentation.technician

// The new checked value is ignored; the caller toggles the selection itself.
internal class ToggleSelectionOnChange(
    private val onToggleSelection: () -> Unit
) : (Boolean) -> Unit {
    /**
     * Each change event flips the selection once, whatever value it carries.
     */
    override fun invoke(ignored: Boolean) = onToggleSelection()
}

package com.solbevan.mobile.presentation.stock

/**
 * One-off events StockViewModel sends to StockActivity: the session ended (back to login), or a
 * message to show as a toast.
 */
sealed class StockUiEvent {
    data object SessionExpired : StockUiEvent()
    data class ToastMessage(val message: String) : StockUiEvent()
}

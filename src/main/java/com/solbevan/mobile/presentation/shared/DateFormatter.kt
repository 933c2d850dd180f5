/*
 * Formats epoch-millisecond timestamps as dd/MM/yyyy HH:mm in the device time zone, and returns
 * "-" for null, zero or negative input.
 */
package com.solbevan.mobile.presentation.shared

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DateFormatter {
    private val fmt = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.FRANCE)
    fun format(ts: Long?): String {
        if (ts == null || ts <= 0L) return "-"
        return fmt.format(Date(ts))
    }
}

/*
 * Shows technical data, or the message for a failed load, as selectable text in a scrollable
 * Material alert dialog with one OK button. Both public calls turn their input into text through
 * TechnicalDataFormatter and then hand it to showText, so success and failure use the same title
 * and layout.
 */
package com.solbevan.mobile.presentation.technical

import android.content.Context
import android.widget.ScrollView
import android.widget.TextView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.solbevan.mobile.domain.model.TechnicalData

object TechnicalDataDialog {
    fun show(
        context: Context,
        data: TechnicalData
    ) {
        showText(
            context = context,
            title = "Donnees techniques",
            content = TechnicalDataFormatter.plainText(data)
        )
    }

    fun showError(
        context: Context,
        error: Throwable
    ) {
        showText(
            context = context,
            title = "Donnees techniques",
            content = TechnicalDataFormatter.errorMessage(error)
        )
    }

    private fun showText(
        context: Context,
        title: String,
        content: String
    ) {
        val textView = TextView(context).apply {
            // Blank content shows "-", so the dialog body is never empty.
            text = content.ifBlank { "-" }
            // These padding values are raw pixels, not dp.
            setPadding(24, 16, 24, 16)
            setTextIsSelectable(true)
        }
        val scrollView = ScrollView(context).apply {
            addView(textView)
        }

        // The null listener on OK means the button only dismisses the dialog.
        MaterialAlertDialogBuilder(context)
            .setTitle(title)
            .setView(scrollView)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }
}

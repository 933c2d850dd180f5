/*
 * Renders a date filter's compact label as small single-line text wherever a composable lambda
 * with no parameters is expected.
 */
package com.solbevan.mobile.presentation.technician

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp

import com.solbevan.mobile.domain.model.MaintenanceDateFilter

private class CompactDateFilterLabel(
    private val filter: MaintenanceDateFilter
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Text that overflows is clipped at the edge with no ellipsis, so the end of a long label
        // is cut off.
        Text(
            text = filter.compactLabel(),
            fontSize = 9.sp,
            maxLines = 1,
            overflow = TextOverflow.Clip
        )
    }
}

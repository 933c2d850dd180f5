/*
 * Draws one image thumbnail in a lazy list, highlighting it when its index matches the shared
 * selected index, while tapping it writes that index back into the same state.
 */
package com.solbevan.mobile.presentation.stock

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

internal class ImageItemContent(
    private val items: List<StockImageSource>,
    private val selectedIndex: MutableState<Int>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val image = items[index]
        // Reading selectedIndex.value during composition makes this item recompose whenever the
        // selection changes, so the thicker primary border follows a tap on any thumbnail.
        val imageSelected = index == selectedIndex.value
        StockImageBox(
            source = image,
            contentDescription = "Photo ${index + 1}",
            modifier = Modifier
                .size(64.dp)
                .border(
                    width = if (imageSelected) {
                        2.dp
                    } else {
                        1.dp
                    },
                    color = if (imageSelected) {
                        MaterialTheme.colorScheme.primary
                    } else {
                        MaterialTheme.colorScheme.outlineVariant
                    },
                    shape = RoundedCornerShape(12.dp),
                ),
            contentScale = ContentScale.Crop,
            requestSize = 160,
            onClick = remember(selectedIndex, index) { SelectImageAction(index, selectedIndex) },
        )
    }
}

/*
 * Binds a draft item's article number to a removal callback, giving a no-argument action that
 * removes it.
 */
package com.solbevan.mobile.presentation.stock

import com.solbevan.mobile.domain.model.StockMovementDraftItem

internal data class RemoveMovementArticleAction(
    private val onRemove: (String) -> Unit,
    private val item: StockMovementDraftItem
) : () -> Unit {
    override fun invoke() {
        onRemove(item.articleNumber)
    }
}

/*
 * Builds a click handler asking the caller to flip the draft's createNewArticle flag.
 */
package com.solbevan.mobile.presentation.stock

import com.solbevan.mobile.domain.model.StockMovementDraft

internal fun CreateArticleToggle(
    onToggleCreateNewArticle: (Boolean) -> Unit,
    draft: StockMovementDraft,
) = { onToggleCreateNewArticle(!draft.createNewArticle) }

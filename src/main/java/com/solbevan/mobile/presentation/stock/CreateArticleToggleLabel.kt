/*
 * Labels the toggle with the mode a click switches to, so "Nouvel article" shows while
 * createNewArticle is false.
 */
package com.solbevan.mobile.presentation.stock

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.solbevan.mobile.domain.model.StockMovementDraft

@Composable
internal fun CreateArticleToggleLabel(draft: StockMovementDraft) {
    Text(if (draft.createNewArticle) "Article existant" else "Nouvel article")
}

/*
 * Builds the stock movement dialog's scrollable content as one lazy column, showing or hiding each
 * row according to the draft and the flags passed in. The holder stores the draft, UI state,
 * selection results and callbacks, and invoking it emits rows in a fixed order: header, type
 * choice, source and destination stores, an optional new-article toggle, then either the
 * pick-existing-article flow or the new-article panel, and last the submit button. It keeps no
 * state of its own and hands every user action straight to a callback, so the dialog changes only
 * when the caller rebuilds it with a new draft or state.
 */
package com.solbevan.mobile.presentation.stock

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.ElevatedCard
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.solbevan.mobile.domain.model.StockArticleDraft
import com.solbevan.mobile.domain.model.StockItem
import com.solbevan.mobile.domain.model.StockMovementDraft
import com.solbevan.mobile.domain.model.StockMovementType

/**
 * As a data class, two bodies compare equal only when every field matches, including each callback
 * by its own equality.
 */
internal data class MovementDialogBody(
    private val draft: StockMovementDraft,
    private val storeSelectionReady: Boolean,
    private val uiState: StockUiState,
    private val selectedArticle: StockItem?,
    private val filteredOptions: List<StockItem>,
    private val onClose: () -> Unit,
    private val onMovementTypeChange: (StockMovementType) -> Unit,
    private val onMovementSourceStoreChange: (String) -> Unit,
    private val onMovementDestinationStoreChange: (String) -> Unit,
    private val onToggleCreateNewArticle: (Boolean) -> Unit,
    private val onUpdateMovementDraftArticleQuantity: (String, String) -> Unit,
    private val onRemoveMovementDraftArticle: (String) -> Unit,
    private val onImageClick: (StockItem) -> Unit,
    private val onStartMovementArticleSelection: () -> Unit,
    private val onMovementArticleQueryChange: (String) -> Unit,
    private val onOpenScanner: () -> Unit,
    private val onMovementArticleSelect: (StockItem) -> Unit,
    private val onMovementQuantityChange: (String) -> Unit,
    private val onCancelMovementArticleSelection: () -> Unit,
    private val onAddMovementArticle: () -> Unit,
    private val onMovementArticleDraftChange: ((StockArticleDraft) -> StockArticleDraft) -> Unit,
    private val onSubmit: () -> Unit
) {
    @Composable
    operator fun invoke() {
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            item { MovementDialogHeader(onClose = onClose) }
            item { MovementTypeItem(draft = draft, onMovementTypeChange = onMovementTypeChange) }
            // The source store row appears only after a movement type has been chosen.
            if (draft.typeSelected) {
                item {
                    MovementSourceStoreItem(
                        draft = draft,
                        uiState = uiState,
                        onMovementSourceStoreChange = onMovementSourceStoreChange
                    )
                }
            }
            // Only transfers need a destination store; checking typeSelected as well keeps the row
            // hidden while no type has been chosen, whatever draft.type currently holds.
            if (draft.typeSelected && draft.type == StockMovementType.TRANSFER) {
                item {
                    MovementDestinationStoreItem(
                        draft = draft,
                        uiState = uiState,
                        onMovementDestinationStoreChange = onMovementDestinationStoreChange
                    )
                }
            }
            // The new-article toggle is offered only for entries, once stores are ready and the
            // state allows creating articles.
            if (storeSelectionReady && uiState.canCreateArticles && draft.type == StockMovementType.ENTRY) {
                item {
                    CreateNewArticleToggle(
                        draft = draft,
                        onToggleCreateNewArticle = onToggleCreateNewArticle
                    )
                }
            }
            // This branch and the else-if below exclude each other: existing articles are picked
            // when createNewArticle is false, the new-article panel shows when it is true, and
            // neither shows until storeSelectionReady.
            if (storeSelectionReady && !draft.createNewArticle) {
                // Articles already added stay listed above the picker, whether or not a further
                // article is being picked.
                if (draft.selectedArticles.isNotEmpty()) {
                    item {
                        MovementDraftItemsSection(
                            draft = draft,
                            onUpdateMovementDraftArticleQuantity = onUpdateMovementDraftArticleQuantity,
                            onRemoveMovementDraftArticle = onRemoveMovementDraftArticle,
                            onImageClick = onImageClick
                        )
                    }
                }
                // isPickingArticle switches between the plain add button and the search flow that
                // replaces it.
                if (!draft.isPickingArticle) {
                    item {
                        AddArticleButton(
                            onStartMovementArticleSelection = onStartMovementArticleSelection
                        )
                    }
                } else {
                    item {
                        ArticleSearchField(
                            draft = draft,
                            onMovementArticleQueryChange = onMovementArticleQueryChange,
                            onOpenScanner = onOpenScanner
                        )
                    }
                    // The loading row is hidden once an article is selected, even if options are
                    // still loading.
                    if (uiState.isMovementArticleOptionsLoading && selectedArticle == null) {
                        item { MovementArticleLoadingItem() }
                    }
                    if (selectedArticle == null) {
                        // Each row's key comes from StockItemKey so rows keep their identity as
                        // the filtered list changes, and keys must be unique within
                        // filteredOptions because the lazy list rejects duplicates; tapping a card
                        // selects that option.
                        items(
                            count = filteredOptions.size,
                            key = { index -> StockItemKey(filteredOptions[index]) }
                        ) { index ->
                            val option = filteredOptions[index]
                            ElevatedCard(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable { onMovementArticleSelect(option) }
                            ) {
                                ArticleCardContent(
                                    item = option,
                                    onImageClick = onImageClick
                                )
                            }
                        }
                    }
                    // The empty-result row needs a non-blank query, so a query of only spaces with
                    // no options shows nothing rather than this message.
                    if (selectedArticle == null && draft.articleNumber.isNotBlank() && filteredOptions.isEmpty()) {
                        item { MovementNoArticlesItem() }
                    }
                    // Once an article is selected, the option list and loading row drop out and
                    // this card, its quantity field and the cancel/add actions take their place.
                    if (selectedArticle != null) {
                        item {
                            SelectedArticleCard(
                                article = selectedArticle,
                                onImageClick = onImageClick
                            )
                        }
                        item {
                            MovementQuantityField(
                                draft = draft,
                                onMovementQuantityChange = onMovementQuantityChange
                            )
                        }
                        item {
                            ArticleActions(
                                onCancelMovementArticleSelection = onCancelMovementArticleSelection,
                                onAddMovementArticle = onAddMovementArticle
                            )
                        }
                    }
                }
            } else if (storeSelectionReady) {
                // New-article mode shows the draft panel in place of the picker and uses the same
                // quantity callback as the existing-article flow.
                item {
                    StoreArticleDraftPanel(
                        uiState = uiState,
                        onMovementArticleDraftChange = onMovementArticleDraftChange
                    )
                }
                item {
                    MovementQuantityField(
                        draft = draft,
                        onMovementQuantityChange = onMovementQuantityChange
                    )
                }
            }
            // Submit shows when creating a new article with stores ready, or whenever at least one
            // article is already in the draft; the second case does not check storeSelectionReady,
            // so a draft with one added article shows the button even if the stores are no longer
            // ready.
            if ((draft.createNewArticle && storeSelectionReady) || draft.selectedArticles.isNotEmpty()) {
                item {
                    MovementSubmitButton(
                        uiState = uiState,
                        onSubmit = onSubmit,
                        draft = draft
                    )
                }
            }
        }
    }
}

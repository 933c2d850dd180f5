/*
 * Renders the stock feature from one StockUiState. Every edit and action goes back through
 * callbacks, while the composables here keep view-local state such as open menus, open filters and
 * the selected preview image. StockScreen shows the status lines, then picks one panel by
 * priority: forbidden message, image preview, movement editor, article detail, or the tabs.
 * Internal composables build the movement editor's parts, shared article cards and dropdowns.
 * StockImageBox decodes images off the main thread from a cached file or an inline data URL,
 * downsampled to a requested size.
 */
package com.solbevan.mobile.presentation.stock

import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.solbevan.mobile.domain.model.PendingStockAction
import com.solbevan.mobile.domain.model.PendingStockActionStatus
import com.solbevan.mobile.domain.model.StockArticleDraft
import com.solbevan.mobile.domain.model.StockDiscrepancy
import com.solbevan.mobile.domain.model.StockItem
import com.solbevan.mobile.domain.model.StockItemSortOption
import com.solbevan.mobile.domain.model.StockMovement
import com.solbevan.mobile.domain.model.StockMovementDraft
import com.solbevan.mobile.domain.model.StockMovementDraftItem
import com.solbevan.mobile.domain.model.StockMovementType
import com.solbevan.mobile.domain.model.StockSortDirection
import com.solbevan.mobile.domain.model.StockTab
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The stock screen: the articles of a store scope (search, sort, paging, images), the movement
 * history with its filters, and the discrepancies. The article detail, the image preview and the
 * movement editor take the place of the tabs while open.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StockScreen(
    state: StockUiState,
    onBackClick: () -> Unit,
    onRefreshClick: () -> Unit,
    onSelectTab: (StockTab) -> Unit,
    onSelectScope: (String) -> Unit,
    onSearchChange: (String) -> Unit,
    onSelectSort: (StockItemSortOption) -> Unit,
    onToggleSortDirection: (StockSortDirection) -> Unit,
    onLoadMore: () -> Unit,
    onOpenProduct: (StockItem) -> Unit,
    onOpenProductImage: (StockItem) -> Unit,
    onOpenMovementArticleImage: (StockMovement) -> Unit,
    onCloseImagePreview: () -> Unit,
    onCloseProduct: () -> Unit,
    onProductDraftChange: ((StockArticleDraft) -> StockArticleDraft) -> Unit,
    onSaveProduct: () -> Unit,
    onOpenMovementEditor: () -> Unit,
    onCloseMovementEditor: () -> Unit,
    onMovementTypeSelected: (StockMovementType) -> Unit,
    onMovementSourceChanged: (String) -> Unit,
    onMovementDestinationChanged: (String) -> Unit,
    onStartMovementArticleSelection: () -> Unit,
    onCancelMovementArticleSelection: () -> Unit,
    onMovementArticleQueryChanged: (String) -> Unit,
    onMovementArticleClicked: (StockItem) -> Unit,
    onMovementQuantityChanged: (String) -> Unit,
    onAddMovementArticle: () -> Unit,
    onMovementDraftChanged: (String, String) -> Unit,
    onRemoveMovementDraftArticle: (String) -> Unit,
    onToggleCreateNewArticle: (Boolean) -> Unit,
    onMovementArticleDraftChanged: ((StockArticleDraft) -> StockArticleDraft) -> Unit,
    onSubmitMovement: () -> Unit,
    onOpenBarcodeScanner: () -> Unit,
    onLoadMoreMovements: () -> Unit,
    onMovementFilterQueryChanged: (String) -> Unit,
    onMovementFilterTypeChanged: (String) -> Unit,
    onMovementFilterStoreChanged: (String) -> Unit,
    onMovementFilterDateChanged: (String) -> Unit,
    onMovementFilterTechnicianChanged: (String) -> Unit,
    onApplyMovementFilters: () -> Unit,
    onReconcileDiscrepancy: (String, String) -> Unit,
) {
    // The top bar has only the back and refresh actions; every other action lives in the panels
    // below.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Stock") },
                navigationIcon = {
                    IconButton(onClick = onBackClick) { Icon(Icons.Filled.ArrowBack, contentDescription = "Retour") }
                },
                actions = {
                    IconButton(onClick = onRefreshClick) { Icon(Icons.Filled.Refresh, contentDescription = "Actualiser") }
                },
            )
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp)) {
            val imagePreviewItem = state.imagePreviewItem
            val articleDetail = state.articleDetail
            // The status lines are hidden while an image preview fills the screen.
            if (imagePreviewItem == null) StatusLines(state)
            // Branch order sets priority. Forbidden beats everything, and the preview is checked
            // before the editor and the detail, so an image opened from either shows over it. Once
            // imagePreviewItem is cleared, whichever of them is still open in state shows again.
            when {
                state.isForbidden -> Text("Stock non autorisé pour ce compte.", Modifier.padding(16.dp))
                imagePreviewItem != null -> ImagePreviewPanel(
                    preview = StockImagePreview(state.imagePreviewTitle, imagePreviewItem.imageSources()),
                    isLoading = state.isImagePreviewLoading,
                    onClose = onCloseImagePreview,
                )
                state.isMovementEditorVisible -> {
                    val draft = state.movementDraft
                    // Articles can be picked only once the stores are set. Any movement needs a
                    // chosen type and a source store, and a transfer also needs a destination. An
                    // entry with a source is ready; a transfer with only a source is not.
                    val storeSelectionReady = draft.typeSelected && draft.sourceStoreId.isNotBlank() &&
                        (draft.type != StockMovementType.TRANSFER || draft.destinationStoreId.isNotBlank())
                    // An option counts as picked once the draft carries its number and a name.
                    val selectedArticle = state.movementArticleOptions.firstOrNull {
                        draft.articleName.isNotBlank() && it.articleNumber.equals(draft.articleNumber, ignoreCase = true)
                    }
                    // The draft's articleNumber doubles as the search text. Matching is
                    // case-insensitive on the number or the name, and an empty query keeps every
                    // option: "pv" keeps "PV-12" and an article named "Support PV".
                    val query = draft.articleNumber.trim().lowercase()
                    val filteredOptions = state.movementArticleOptions.filter {
                        query.isEmpty() || it.articleNumber.lowercase().contains(query) || it.name.lowercase().contains(query)
                    }
                    // The value MovementDialogBody returns is invoked right away, with both the
                    // derived values above and all the editor callbacks.
                    MovementDialogBody(
                        draft = draft,
                        storeSelectionReady = storeSelectionReady,
                        uiState = state,
                        selectedArticle = selectedArticle,
                        filteredOptions = filteredOptions,
                        onClose = onCloseMovementEditor,
                        onMovementTypeChange = onMovementTypeSelected,
                        onMovementSourceStoreChange = onMovementSourceChanged,
                        onMovementDestinationStoreChange = onMovementDestinationChanged,
                        onToggleCreateNewArticle = onToggleCreateNewArticle,
                        onUpdateMovementDraftArticleQuantity = onMovementDraftChanged,
                        onRemoveMovementDraftArticle = onRemoveMovementDraftArticle,
                        onImageClick = onOpenProductImage,
                        onStartMovementArticleSelection = onStartMovementArticleSelection,
                        onMovementArticleQueryChange = onMovementArticleQueryChanged,
                        onOpenScanner = onOpenBarcodeScanner,
                        onMovementArticleSelect = onMovementArticleClicked,
                        onMovementQuantityChange = onMovementQuantityChanged,
                        onCancelMovementArticleSelection = onCancelMovementArticleSelection,
                        onAddMovementArticle = onAddMovementArticle,
                        onMovementArticleDraftChange = onMovementArticleDraftChanged,
                        onSubmit = onSubmitMovement,
                    )()
                }
                articleDetail != null -> ArticleDetailPanel(state, onCloseProduct, onProductDraftChange, onSaveProduct, onOpenProductImage)
                else -> {
                    // The discrepancies tab is added only when canShowErrorsTab is set; overview
                    // and movements are always present.
                    val tabs = buildList {
                        add(StockTab.OVERVIEW)
                        add(StockTab.MOVEMENTS)
                        if (state.canShowErrorsTab) add(StockTab.ERRORS)
                    }
                    // indexOf gives -1 when the selected tab is not in the list, for example
                    // ERRORS while that tab is hidden. Coercing to 0 keeps the TabRow index valid
                    // and marks the first tab.
                    TabRow(selectedTabIndex = tabs.indexOf(state.selectedTab).coerceAtLeast(0)) {
                        tabs.forEach { tab ->
                            Tab(
                                selected = state.selectedTab == tab,
                                onClick = { onSelectTab(tab) },
                                text = { Text(tab.toFrenchLabel()) },
                            )
                        }
                    }
                    // The content follows selectedTab itself, not the index given to the row.
                    when (state.selectedTab) {
                        StockTab.OVERVIEW -> OverviewTab(
                            state, onSelectScope, onSearchChange, onSelectSort, onToggleSortDirection, onLoadMore,
                            onOpenProduct, onOpenProductImage, onOpenMovementEditor,
                        )
                        StockTab.MOVEMENTS -> MovementsTab(
                            state, onOpenMovementArticleImage, onLoadMoreMovements, onMovementFilterQueryChanged,
                            onMovementFilterTypeChanged, onMovementFilterStoreChanged, onMovementFilterDateChanged,
                            onMovementFilterTechnicianChanged, onApplyMovementFilters,
                        )
                        StockTab.ERRORS -> ErrorsTab(state.discrepancies, onReconcileDiscrepancy)
                    }
                }
            }
        }
    }
}

/**
 * The sync status, the load error, the outcome of the last action and the actions waiting in the
 * offline queue, each with the backend's message when it refused one.
 */
@Composable
private fun StatusLines(state: StockUiState) {
    // One small spinner covers both the first load and a refresh.
    if (state.isLoading || state.isRefreshing) CircularProgressIndicator(Modifier.padding(4.dp).size(20.dp))
    if (state.syncStatus.message.isNotBlank()) Text(state.syncStatus.message, style = MaterialTheme.typography.bodySmall)
    state.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    state.lastActionResult?.let { Text(it.message, style = MaterialTheme.typography.bodySmall) }
    // Synced actions are left out. Those still queued or refused each get a line.
    state.pendingActions.filter { it.status != PendingStockActionStatus.SYNCED }.forEach { action ->
        PendingActionLine(action)
    }
}

@Composable
private fun PendingActionLine(action: PendingStockAction) {
    // Only a business error counts as refused; every other unsynced status reads as waiting to be
    // sent.
    val label = when (action.status) {
        PendingStockActionStatus.BUSINESS_ERROR -> "Refusé"
        else -> "En attente d'envoi"
    }
    // The error message is appended in parentheses only when present: summary S with error E reads
    // "Refusé : S (E)", and without an error just "Refusé : S".
    Text(
        "$label : ${action.payloadSummary}" + action.errorMessage.takeIf { it.isNotBlank() }?.let { " ($it)" }.orEmpty(),
        color = if (action.status == PendingStockActionStatus.BUSINESS_ERROR) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
        style = MaterialTheme.typography.bodySmall,
    )
}

@Composable
private fun OverviewTab(
    state: StockUiState,
    onSelectScope: (String) -> Unit,
    onSearchChange: (String) -> Unit,
    onSelectSort: (StockItemSortOption) -> Unit,
    onToggleSortDirection: (StockSortDirection) -> Unit,
    onLoadMore: () -> Unit,
    onOpenProduct: (StockItem) -> Unit,
    onOpenProductImage: (StockItem) -> Unit,
    onOpenMovementEditor: () -> Unit,
) {
    // The "__global__" key stands for all stores and is listed first, ahead of the overview's
    // stores as id and name pairs.
    val scopeOptions = listOf("__global__" to "Tous les magasins") + state.overview.stores.map { it.id to it.name }
    // Whether the scope list is open is kept across recompositions by this remembered state.
    val scopeExpanded = remember(calculation = ScopeExpandedState)
    ScopeSelector(scopeOptions, state.selectedScopeKey, scopeExpanded, onSelectScope)
    OutlinedTextField(
        value = state.searchQuery,
        onValueChange = onSearchChange,
        label = { Text("Rechercher un article") },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The option values are the enum names, which valueOf turns back into the option picked.
        EnumDropdown(
            label = "Tri",
            selectedValue = state.sortOption.name,
            options = StockItemSortOption.entries.map { DropdownOption(it.name, it.toFrenchLabel()) },
            onSelected = { onSelectSort(StockItemSortOption.valueOf(it)) },
            modifier = Modifier.weight(1f),
        )
        // The button sends the opposite of the current direction, while its label shows the
        // current one.
        TextButton(
            onClick = {
                onToggleSortDirection(if (state.sortDirection == StockSortDirection.ASC) StockSortDirection.DESC else StockSortDirection.ASC)
            },
        ) {
            Text(if (state.sortDirection == StockSortDirection.ASC) "Croissant" else "Décroissant")
        }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The loaded count against the total: 20 loaded out of 57 reads "20 article(s) affiché(s)
        // sur 57".
        Text("${state.items.size} article(s) affiché(s) sur ${state.totalItemCount}", Modifier.weight(1f))
        Button(onClick = onOpenMovementEditor) { Text("Nouveau mouvement") }
    }
    // Read once into a local, so the key, type and content lambdas all index the same list.
    val items = state.items
    LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Item keys and content types come from helper objects over that same list, so Compose can
        // keep each row's identity when more articles are appended.
        items(
            count = items.size,
            key = ItemKey(StockItemKey, items),
            contentType = ItemContentType(DefaultContentType, items),
            itemContent = StockItemContent(items, state, onOpenProduct, onOpenProductImage).let { content -> { index -> content(this, index) } },
        )
        // The load-more entry is always the last item, after every loaded article.
        LoadMoreItemContent(state, onLoadMore).let { content -> item { content(this) } }
    }
}

/** The store scope picker: the selected scope's name; a tap opens the choices below it. */
@Composable
private fun ScopeSelector(
    scopeOptions: List<Pair<String, String>>,
    selectedScopeKey: String,
    scopeExpanded: MutableState<Boolean>,
    onScopeSelected: (String) -> Unit,
) {
    Column(Modifier.fillMaxWidth()) {
        OutlinedButton(onClick = { scopeExpanded.value = !scopeExpanded.value }, modifier = Modifier.fillMaxWidth()) {
            // The button names the selected scope, or reads "Magasin" when that key is not among
            // the options.
            Text(scopeOptions.firstOrNull { it.first == selectedScopeKey }?.second ?: "Magasin", Modifier.weight(1f))
            ScopeTrailingIcon(scopeExpanded)
        }
        // The choices open inline below the button, not in a popup, together with a close button.
        if (scopeExpanded.value) {
            ScopeMenuItems(scopeOptions, scopeExpanded, onScopeSelected)
            TextButton(onClick = CloseScopeMenu(scopeExpanded)) { Text("Fermer") }
        }
    }
}

@Composable
private fun MovementsTab(
    state: StockUiState,
    onOpenMovementArticleImage: (StockMovement) -> Unit,
    onLoadMoreMovements: () -> Unit,
    onQueryChanged: (String) -> Unit,
    onTypeChanged: (String) -> Unit,
    onStoreChanged: (String) -> Unit,
    onDateChanged: (String) -> Unit,
    onTechnicianChanged: (String) -> Unit,
    onApply: () -> Unit,
) {
    val filters = state.movementFilters
    // The open or closed state of the filter panel is kept by remembered state, apart from the
    // filter values in StockUiState.
    val filtersExpanded = remember(calculation = FiltersExpandedState)
    TextButton(onClick = { filtersExpanded.value = !filtersExpanded.value }) {
        Text(if (filtersExpanded.value) "Masquer les filtres" else "Filtres")
    }
    if (filtersExpanded.value) {
        OutlinedTextField(filters.query, onQueryChanged, label = { Text("Article") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        // An empty value, listed first, means every type; the other values are the enum names.
        EnumDropdown(
            label = "Type de mouvement",
            selectedValue = filters.type,
            options = listOf(DropdownOption("", "Tous les types")) + StockMovementType.entries.map { DropdownOption(it.name, it.toFrenchLabel()) },
            onSelected = onTypeChanged,
            modifier = Modifier.fillMaxWidth(),
        )
        // Here the empty id stands for all stores, so StoreDropdown leaves out its own "Choisir un
        // magasin" entry.
        StoreDropdown(
            label = "Magasin du mouvement",
            selectedStoreId = filters.store,
            stores = listOf("" to "Tous les magasins") + state.overview.stores.map { it.id to it.name },
            onSelected = onStoreChanged,
        )
        // The date is free text; only the label asks for year-month-day.
        OutlinedTextField(filters.date, onDateChanged, label = { Text("Date (AAAA-MM-JJ)") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        EnumDropdown(
            label = "Technicien",
            selectedValue = filters.technician,
            options = listOf(DropdownOption("", "Tous les techniciens")) +
                state.movementFilterOptions.technicians.map { DropdownOption(it.value, it.label) },
            onSelected = onTechnicianChanged,
            modifier = Modifier.fillMaxWidth(),
        )
        // The fields above change the filter values through their own callbacks; this button is a
        // separate apply action.
        Button(onClick = onApply) { Text("Appliquer les filtres") }
    }
    val movements = state.movements
    // The empty text waits until loading is over, so it does not show during a fetch.
    if (movements.isEmpty() && !state.isLoading) Text("Aucun mouvement.", Modifier.padding(8.dp))
    LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Rows are keyed through the movement id selector, so each row keeps its identity when
        // more movements are loaded.
        items(
            count = movements.size,
            key = ItemKeyAt(MovementIdSelector, movements),
            contentType = ItemContentTypeAt(NullItemKey, movements),
        ) { index -> MovementItemContent(index, movements, onOpenMovementArticleImage) }
        // A load-more item closes the list, as in the overview tab.
        item { LoadMoreMovementsItem(state, onLoadMoreMovements) }
    }
}

@Composable
private fun ErrorsTab(discrepancies: List<StockDiscrepancy>, onReconcile: (String, String) -> Unit) {
    if (discrepancies.isEmpty()) Text("Aucun écart.", Modifier.padding(8.dp))
    LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Rows are keyed by discrepancy id, so a row's identity follows its discrepancy when the
        // list changes.
        items(count = discrepancies.size, key = { discrepancies[it].id }) { index ->
            val discrepancy = discrepancies[index]
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp)) {
                    Text("${discrepancy.articleNumber} · ${discrepancy.articleName}", fontWeight = FontWeight.Bold)
                    Text(discrepancy.storeName)
                    // The quantities are shown as stored; none is computed here. Server 5.0, BINSA
                    // 3.0 and delta 2.0 show as "Serveur : 5 · BINSA : 3 · Écart : 2".
                    Text(
                        "Serveur : ${formatQuantity(discrepancy.serverQuantity)} · BINSA : ${formatQuantity(discrepancy.binsaQuantity)} · " +
                            "Écart : ${formatQuantity(discrepancy.delta)}",
                    )
                    if (discrepancy.message.isNotBlank()) Text(discrepancy.message, style = MaterialTheme.typography.bodySmall)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Both buttons send the discrepancy id together with the side to keep,
                        // "server" or "binsa".
                        OutlinedButton(onClick = { onReconcile(discrepancy.id, "server") }) { Text("Garder le serveur") }
                        OutlinedButton(onClick = { onReconcile(discrepancy.id, "binsa") }) { Text("Garder BINSA") }
                    }
                }
            }
        }
    }
}

/** The article, its quantity in each store and, where editArticles allows, its editable fields. */
@Composable
private fun ArticleDetailPanel(
    state: StockUiState,
    onClose: () -> Unit,
    onDraftChange: ((StockArticleDraft) -> StockArticleDraft) -> Unit,
    onSave: () -> Unit,
    onImageClick: (StockItem) -> Unit,
) {
    // Nothing is drawn without a loaded detail.
    val detail = state.articleDetail ?: return
    val item = detail.item
    val draft = state.articleEditDraft
    LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("${item.articleNumber} · ${item.name}", Modifier.weight(1f), fontWeight = FontWeight.Bold)
                TextButton(onClick = onClose) { Text("Fermer") }
            }
        }
        item { ArticleCardContent(item, onImageClick) }
        // While the article is still loading, the spinner shows below the card that is already
        // there.
        if (state.isArticleLoading) item { CircularProgressIndicator() }
        item { Text("Quantités par magasin", fontWeight = FontWeight.Bold) }
        // One line per store share: a quantity of 4.0 in store "A" reads "A : 4".
        items(count = detail.stores.size) { index ->
            val share = detail.stores[index]
            Text("${share.storeName} : ${formatQuantity(share.quantity)}")
        }
        // canEdit decides between the editable draft and a read-only summary. The article number
        // is not editable in either.
        if (detail.canEdit) {
            item { ArticleDraftFields(draft, onDraftChange, editNumber = false) }
            item {
                // Disabled while isArticleSaving is set, so a second tap cannot call onSave until
                // the save ends.
                Button(onClick = onSave, enabled = !state.isArticleSaving, modifier = Modifier.fillMaxWidth()) {
                    Text(if (state.isArticleSaving) "Enregistrement..." else "Enregistrer l'article")
                }
            }
        } else {
            item {
                Column {
                    // trim() drops the trailing space when the second part is blank: zone "A" with
                    // no shelf reads "Emplacement : A".
                    Text("Emplacement : ${item.zone} ${item.shelf}".trim())
                    Text("Famille : ${item.family} ${item.subFamily}".trim())
                    if (item.description.isNotBlank()) Text(item.description)
                    if (item.references.isNotEmpty()) Text("Références : ${item.references.joinToString(", ")}")
                }
            }
        }
    }
}

/** The fields of an article draft, each written back through [onDraftChange]. */
@Composable
private fun ArticleDraftFields(
    draft: StockArticleDraft,
    onDraftChange: ((StockArticleDraft) -> StockArticleDraft) -> Unit,
    editNumber: Boolean,
) {
    // Each field sends an update function instead of a new draft, so the owner applies the change
    // to its own current draft.
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // The number field shows only with editNumber: the detail panel passes false, the
        // new-article panel passes true.
        if (editNumber) DraftField("Numéro d'article", draft.articleNumber) { v -> onDraftChange { it.copy(articleNumber = v) } }
        DraftField("Nom", draft.name) { v -> onDraftChange { it.copy(name = v) } }
        DraftField("Prix d'achat", draft.purchasePrice) { v -> onDraftChange { it.copy(purchasePrice = v) } }
        DraftField("Prix de vente", draft.salePrice) { v -> onDraftChange { it.copy(salePrice = v) } }
        DraftField("Dernier prix", draft.lastPrice) { v -> onDraftChange { it.copy(lastPrice = v) } }
        DraftField("Références", draft.references) { v -> onDraftChange { it.copy(references = v) } }
        DraftField("Stock minimum", draft.minimumQuantity) { v -> onDraftChange { it.copy(minimumQuantity = v) } }
        DraftField("Zone", draft.zone) { v -> onDraftChange { it.copy(zone = v) } }
        DraftField("Étagère", draft.shelf) { v -> onDraftChange { it.copy(shelf = v) } }
        DraftField("Famille", draft.family) { v -> onDraftChange { it.copy(family = v) } }
        DraftField("Sous-famille", draft.subFamily) { v -> onDraftChange { it.copy(subFamily = v) } }
        DraftField("Description", draft.description) { v -> onDraftChange { it.copy(description = v) } }
    }
}

@Composable
private fun DraftField(label: String, value: String, onValueChange: (String) -> Unit) {
    OutlinedTextField(value, onValueChange, label = { Text(label) }, modifier = Modifier.fillMaxWidth())
}

@Composable
private fun ImagePreviewPanel(preview: StockImagePreview, isLoading: Boolean, onClose: () -> Unit) {
    // remember(preview) restarts at preview.initialIndex whenever a different preview is passed;
    // the thumbnail row changes this same state.
    val selectedIndex = remember(preview) { mutableStateOf(preview.initialIndex) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(preview.title, Modifier.weight(1f), fontWeight = FontWeight.Bold)
        TextButton(onClick = onClose) { Text("Fermer") }
    }
    if (isLoading) CircularProgressIndicator()
    // An index outside the image list gives null and the "Aucune photo." text.
    val current = preview.images.getOrNull(selectedIndex.value)
    if (current == null) {
        Text("Aucune photo.")
    } else {
        // The large view asks for 1024 px, where the thumbnails elsewhere ask for 160.
        StockImageBox(
            source = current,
            contentDescription = preview.title,
            modifier = Modifier.fillMaxWidth().height(320.dp),
            contentScale = ContentScale.Fit,
            requestSize = 1024,
            onClick = null,
        )
    }
    // The thumbnail row is built by StockImagePreviewRow over the same preview and the same
    // selection state.
    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp), content = StockImagePreviewRow(preview, selectedIndex))
}

@Composable
internal fun MovementDialogHeader(onClose: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Nouveau mouvement", Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
        TextButton(onClick = onClose) { Text("Fermer") }
    }
}

@Composable
internal fun CreateNewArticleToggle(draft: StockMovementDraft, onToggleCreateNewArticle: (Boolean) -> Unit) {
    // The click action is built from the callback and the draft, and CreateArticleToggleLabel
    // derives the button text from the draft.
    OutlinedButton(onClick = CreateArticleToggle(onToggleCreateNewArticle, draft)) { CreateArticleToggleLabel(draft) }
}

/** The articles already in the movement, each with its quantity and a remove action. */
@Composable
internal fun MovementDraftItemsSection(
    draft: StockMovementDraft,
    onUpdateMovementDraftArticleQuantity: (String, String) -> Unit,
    onRemoveMovementDraftArticle: (String) -> Unit,
    onImageClick: (StockItem) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Articles du mouvement", fontWeight = FontWeight.Bold)
        // One card per article already in the movement, in the draft's order.
        draft.selectedArticles.forEach { article ->
            Card(Modifier.fillMaxWidth()) {
                Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The draft item is turned into a StockItem so the shared image helpers and
                    // image click can be reused; its quantity is set to 0.
                    val item = article.toStockItem()
                    // The first image is shown, or an empty source, which decodes to nothing and
                    // leaves a plain box.
                    StockImageBox(item.imageSources().firstOrNull() ?: StockImageSource(), article.articleName, Modifier.size(48.dp), ContentScale.Crop, 160, ImageClickAction(onImageClick, item))
                    Column(Modifier.weight(1f).padding(horizontal = 8.dp)) {
                        Text("${article.articleNumber} · ${article.articleName}")
                        OutlinedTextField(
                            value = article.quantity,
                            onValueChange = QuantityChangeAction(onUpdateMovementDraftArticleQuantity, article),
                            label = { Text("Quantité ${article.articleNumber}") },
                            singleLine = true,
                        )
                    }
                    // The remove action is built for this article in the same way.
                    TextButton(onClick = RemoveMovementArticleAction(onRemoveMovementDraftArticle, article)) { Text("Retirer") }
                }
            }
        }
    }
}

@Composable
internal fun AddArticleButton(onStartMovementArticleSelection: () -> Unit) {
    OutlinedButton(onClick = onStartMovementArticleSelection, modifier = Modifier.fillMaxWidth()) { Text("Ajouter un article") }
}

@Composable
internal fun ArticleSearchField(draft: StockMovementDraft, onMovementArticleQueryChange: (String) -> Unit, onOpenScanner: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The text typed here is the draft's articleNumber, which StockScreen also uses to filter
        // the options.
        OutlinedTextField(
            value = draft.articleNumber,
            onValueChange = onMovementArticleQueryChange,
            label = { Text("Article (numéro ou nom)") },
            singleLine = true,
            modifier = Modifier.weight(1f),
        )
        // The scanner is opened only through onOpenScanner; this row keeps no scan result.
        TextButton(onClick = onOpenScanner) { Text("Scanner") }
    }
}

@Composable
internal fun MovementArticleLoadingItem() {
    Row(verticalAlignment = Alignment.CenterVertically) {
        CircularProgressIndicator(Modifier.size(20.dp))
        Text("Chargement des articles...", Modifier.padding(start = 8.dp))
    }
}

@Composable
internal fun MovementNoArticlesItem() {
    Text("Aucun article ne correspond.", Modifier.padding(8.dp))
}

/** An article's image, number, name and quantity, as the option lists and the detail show it. */
@Composable
internal fun ArticleCardContent(item: StockItem, onImageClick: (StockItem) -> Unit) {
    Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
        // The thumbnail carries its own click action, built from the callback and this item.
        StockImageBox(item.imageSources().firstOrNull() ?: StockImageSource(), item.name, Modifier.size(56.dp), ContentScale.Crop, 160, ImageClickAction(onImageClick, item))
        Column(Modifier.padding(start = 8.dp)) {
            Text(item.articleNumber, fontWeight = FontWeight.Bold)
            Text(item.name)
            Text("Quantité : ${formatQuantity(item.quantity)}", style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
internal fun SelectedArticleCard(article: StockItem, onImageClick: (StockItem) -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Text("Article choisi", Modifier.padding(start = 8.dp, top = 8.dp), style = MaterialTheme.typography.labelMedium)
        ArticleCardContent(article, onImageClick)
    }
}

@Composable
internal fun ArticleActions(onCancelMovementArticleSelection: () -> Unit, onAddMovementArticle: () -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton(onClick = onCancelMovementArticleSelection) { Text("Annuler") }
        Button(onClick = onAddMovementArticle) { Text("Ajouter au mouvement") }
    }
}

/** The new article's fields; its number is the one the backend reserved. */
@Composable
internal fun StoreArticleDraftPanel(uiState: StockUiState, onMovementArticleDraftChange: ((StockArticleDraft) -> StockArticleDraft) -> Unit) {
    val draft = uiState.movementDraft.articleDraft
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // The heading shows the draft's current number next to the title.
        Text("Nouvel article ${draft.articleNumber}", fontWeight = FontWeight.Bold)
        ArticleDraftFields(draft, onMovementArticleDraftChange, editNumber = true)
    }
}

/** One dropdown entry: the value handed back and the label shown. */
internal data class DropdownOption(val value: String, val label: String)

/** A labelled choice; a tap opens its options below it, and picking one closes them. */
@Composable
internal fun EnumDropdown(
    label: String,
    selectedValue: String,
    options: List<DropdownOption>,
    onSelected: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    /**
     * Open or closed is remembered per dropdown, so each call site has its own.
     */
    val expanded = remember { mutableStateOf(false) }
    Column(modifier) {
        Text(label, style = MaterialTheme.typography.labelMedium)
        OutlinedButton(onClick = { expanded.value = !expanded.value }, modifier = Modifier.fillMaxWidth()) {
            // When the selected value matches no option, the raw value itself is shown.
            Text(options.firstOrNull { it.value == selectedValue }?.label ?: selectedValue)
        }
        if (expanded.value) {
            // Picking closes the list before the value is passed on.
            DropdownOptions(options) { value ->
                expanded.value = false
                onSelected(value)
            }
        }
    }
}

@Composable
private fun ColumnScope.DropdownOptions(options: List<DropdownOption>, onPick: (String) -> Unit) {
    options.forEach { option ->
        DropdownMenuItem(text = { Text(option.label) }, onClick = { onPick(option.value) })
    }
}

/** A store choice among (id, name) pairs. */
@Composable
internal fun StoreDropdown(
    label: String,
    selectedStoreId: String,
    stores: List<Pair<String, String>>,
    onSelected: (String) -> Unit,
) {
    EnumDropdown(
        label = label,
        selectedValue = selectedStoreId,
        options = listOf(DropdownOption("", "Choisir un magasin")).filter { option -> stores.none { it.first == option.value } } +
            stores.map { DropdownOption(it.first, it.second) },
        onSelected = onSelected,
        modifier = Modifier.fillMaxWidth(),
    )
}

/** One article of the list: image, number, name, quantity and, across all stores, its store. */
@Composable
internal fun StockItemCard(item: StockItem, showScope: Boolean, onClick: () -> Unit, onImageClick: () -> Unit) {
    // Taps on the image go to its own click action; taps anywhere else on the card open the
    // article.
    ElevatedCard(Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            StockImageBox(item.imageSources().firstOrNull() ?: StockImageSource(), item.name, Modifier.size(56.dp), ContentScale.Crop, 160, onImageClick)
            Column(Modifier.weight(1f).padding(start = 8.dp)) {
                Text(item.articleNumber, fontWeight = FontWeight.Bold)
                Text(item.name)
                Text("Quantité : ${formatQuantity(item.quantity)}", style = MaterialTheme.typography.bodySmall)
                // The store name shows only when showScope is set and the item has one.
                if (showScope && !item.storeName.isNullOrBlank()) Text(item.storeName, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/** One movement of the history; a pending one says it waits to be sent. */
@Composable
internal fun MovementCard(movement: StockMovement, onImageClick: () -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // A movement has a single image: its URL with its cached file path.
            val images = StockImageSource(movement.imageUrl, movement.cachedImagePath)
            StockImageBox(images, movement.articleName, Modifier.size(48.dp), ContentScale.Crop, 160, onImageClick)
            Column(Modifier.weight(1f).padding(start = 8.dp)) {
                // An exit of 2.0 reads "Sortie · 2".
                Text("${movement.type.toFrenchLabel()} · ${formatQuantity(movement.quantity)}", fontWeight = FontWeight.Bold)
                Text("${movement.articleNumber} · ${movement.articleName}")
                // Each side shows its name, or its id when the name is missing, and a missing side
                // is left out. Source and destination give "A → B"; a source alone gives just "A".
                val stores = listOfNotNull(movement.sourceStoreName ?: movement.sourceStoreId, movement.destinationStoreName ?: movement.destinationStoreId)
                if (stores.isNotEmpty()) Text(stores.joinToString(" → "), style = MaterialTheme.typography.bodySmall)
                // A zero date formats as blank and is dropped along with a blank technician, so
                // the line never starts or ends with " · ".
                Text(
                    listOf(formatDate(movement.createdAt), movement.technician).filter { it.isNotBlank() }.joinToString(" · "),
                    style = MaterialTheme.typography.bodySmall,
                )
                // The two flags are checked separately, so both lines can show together.
                if (movement.pendingLocal) Text("En attente d'envoi", color = MaterialTheme.colorScheme.tertiary)
                if (movement.queuedOnServer) Text("Synchro BINSA en attente", color = MaterialTheme.colorScheme.tertiary)
            }
        }
    }
}

/**
 * An article image: the cached file when there is one, else an inline data URL; a plain box
 * while there is neither. [requestSize] bounds the decoded size in pixels.
 */
@Composable
internal fun StockImageBox(
    source: StockImageSource,
    contentDescription: String,
    modifier: Modifier,
    contentScale: ContentScale,
    requestSize: Int,
    onClick: (() -> Unit)?,
) {
    // produceState starts with null and decodes on the IO dispatcher. It starts over when the
    // source or requestSize changes, and a null result leaves the box empty.
    val bitmap by produceState<ImageBitmap?>(null, source, requestSize) {
        value = withContext(Dispatchers.IO) { decodeImage(source, requestSize) }
    }
    // A null onClick adds no click handling, as in the large preview.
    val clickable = if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier
    Box(
        modifier.then(clickable).background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(12.dp)),
        contentAlignment = Alignment.Center,
    ) {
        val image = bitmap
        if (image != null) Image(image, contentDescription, Modifier.fillMaxSize(), contentScale = contentScale)
    }
}

private fun decodeImage(source: StockImageSource, requestSize: Int): ImageBitmap? {
    // A non-blank cached path is always used, and a missing file gives null without trying the
    // URL. Otherwise only a data:image/ URL is decoded here; any other URL gives no image.
    val bytes = when {
        source.cachedImagePath.isNotBlank() -> File(source.cachedImagePath).takeIf { it.exists() }?.readBytes()
        // The base64 payload follows the first comma; a decoding failure returns null.
        source.imageUrl.startsWith("data:image/") -> runCatching {
            Base64.decode(source.imageUrl.substringAfter(","), Base64.DEFAULT)
        }.getOrNull()
        else -> null
    } ?: return null
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    // With inJustDecodeBounds, only the width and height are read into bounds, without allocating
    // pixels.
    BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
    var sample = 1
    // The sample size doubles while both sides would still be at least requestSize. 4000 × 3000 at
    // 1024: halving gives 2000 × 1500, both ≥ 1024, so the sample becomes 2. The next step gives
    // 1000 × 750, below 1024, so it stops and decodes at 2000 × 1500.
    while (bounds.outWidth / (sample * 2) >= requestSize && bounds.outHeight / (sample * 2) >= requestSize) sample *= 2
    val options = BitmapFactory.Options().apply { inSampleSize = sample }
    // Bytes that BitmapFactory cannot decode give null, and the box stays empty.
    return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)?.asImageBitmap()
}

/** The item's images, each URL with its cached file where there is one. */
private fun StockItem.imageSources(): List<StockImageSource> {
    // The lists take precedence; when they are empty, the single URL and path stand in. Paths pair
    // with URLs by index: URLs [u1, u2] with paths [p1] give (u1, p1) and (u2, ""). Entries with
    // both parts blank are dropped.
    val urls = imageUrls.ifEmpty { listOf(imageUrl) }
    val paths = cachedImagePaths.ifEmpty { listOf(cachedImagePath) }
    return urls.indices.map { StockImageSource(urls[it], paths.getOrNull(it).orEmpty()) }
        .filter { it.imageUrl.isNotBlank() || it.cachedImagePath.isNotBlank() }
}

/**
 * Only the article number, name and images are carried over; the quantity is fixed at 0.0.
 */
private fun StockMovementDraftItem.toStockItem() = StockItem(
    articleNumber = articleNumber,
    name = articleName,
    quantity = 0.0,
    imageUrl = imageUrl,
    cachedImagePath = cachedImagePath,
    imageUrls = imageUrls,
    cachedImagePaths = cachedImagePaths,
)

internal fun StockMovementType.toFrenchLabel(): String = when (this) {
    StockMovementType.ENTRY -> "Entrée"
    StockMovementType.EXIT -> "Sortie"
    StockMovementType.TRANSFER -> "Transfert"
}

private fun StockTab.toFrenchLabel(): String = when (this) {
    StockTab.OVERVIEW -> "Articles"
    StockTab.MOVEMENTS -> "Mouvements"
    StockTab.ERRORS -> "Écarts"
}

private fun StockItemSortOption.toFrenchLabel(): String = when (this) {
    StockItemSortOption.ARTICLE_NUMBER -> "Numéro d'article"
    StockItemSortOption.NAME -> "Nom"
    StockItemSortOption.QUANTITY -> "Quantité"
    StockItemSortOption.STORE -> "Emplacement"
}

/** Whole quantities without decimals: 3.0 shows as "3", 2.5 as "2.5". */
private fun formatQuantity(value: Double): String =
    if (value % 1.0 == 0.0) value.toLong().toString() else value.toString()

/**
 * Zero or negative times give an empty string. Other times are formatted as day/month/year
 * hours:minutes in the device's time zone.
 */
private fun formatDate(epochMs: Long): String =
    if (epochMs <= 0L) "" else SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.FRANCE).format(Date(epochMs))

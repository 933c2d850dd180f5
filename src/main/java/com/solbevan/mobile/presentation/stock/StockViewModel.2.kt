package com.solbevan.mobile.presentation.stock

import com.solbevan.mobile.domain.model.StockArticleDetail
import com.solbevan.mobile.domain.model.StockArticleDraft
import com.solbevan.mobile.domain.model.StockItem
import com.solbevan.mobile.domain.model.StockMovement
import org.json.JSONObject

private fun StockUiState.mergeDecoratedItems(decoratedItems: List<StockItem>): StockUiState {
    if (decoratedItems.isEmpty()) return this
    // A null storeId keys the same as an empty one. Article numbers must match exactly here,
    // unlike the movement matching below.
    val byKey = decoratedItems.associateBy { "${it.articleNumber}|${it.storeId.orEmpty()}" }
    fun List<StockItem>.withDecoratedImages(): List<StockItem> = map { item ->
        byKey["${item.articleNumber}|${item.storeId.orEmpty()}"] ?: item
    }
    return copy(
        allItems = allItems.withDecoratedImages(),
        visibleItems = visibleItems.withDecoratedImages(),
        movementArticleOptions = movementArticleOptions.withDecoratedImages(),
        movements = movements.withKnownItemImages(decoratedItems),
        articleDetail = articleDetail?.let {
            it.copy(item = byKey["${it.item.articleNumber}|${it.item.storeId.orEmpty()}"] ?: it.item)
        },
    )
}

private fun List<StockMovement>.withKnownItemImages(items: List<StockItem>): List<StockMovement> {
    if (isEmpty() || items.isEmpty()) return this
    // Matching ignores case and surrounding spaces, and only items with an image count. distinctBy
    // keeps the first item per article, whereas associateBy alone would keep the last.
    val itemsByArticle = items
        .filter { it.hasAnyImage() }
        .distinctBy { it.articleNumber.trim().lowercase() }
        .associateBy { it.articleNumber.trim().lowercase() }
    if (itemsByArticle.isEmpty()) return this
    return map { movement ->
        itemsByArticle[movement.articleNumber.trim().lowercase()]?.let { item ->
            val itemHasMoreImages = item.imageUrlList().size > movement.imageUrlList().size ||
                item.cachedImagePathList().size > movement.cachedImagePathList().size
            movement.copy(
                imageUrl = movement.imageUrl.ifBlank { item.imageUrl },
                cachedImagePath = movement.cachedImagePath.ifBlank { item.cachedImagePath },
                imageUrls = if (itemHasMoreImages) item.imageUrls else movement.imageUrls.ifEmpty { item.imageUrls },
                cachedImagePaths = if (itemHasMoreImages) item.cachedImagePaths else movement.cachedImagePaths.ifEmpty { item.cachedImagePaths },
            )
        } ?: movement
    }
}

private fun StockItem.hasAnyImage(): Boolean =
    imageUrl.isNotBlank() || cachedImagePath.isNotBlank() || imageUrls.any { it.isNotBlank() } || cachedImagePaths.any { it.isNotBlank() }

private fun StockMovement.toPreviewStockItem(knownItems: List<StockItem>): StockItem {
    val movementItem = StockItem(
        articleNumber = articleNumber,
        name = articleName,
        0.0,
        imageUrl = imageUrl,
        cachedImagePath = cachedImagePath,
        imageUrls = imageUrls,
        cachedImagePaths = cachedImagePaths,
    )
    // The first match ignoring case wins, but spaces are not trimmed.
    val knownItem = knownItems.firstOrNull { it.articleNumber.equals(articleNumber, ignoreCase = true) }
        ?: return movementItem
    val knownHasMoreImages = knownItem.imageUrlList().size > movementItem.imageUrlList().size ||
        knownItem.cachedImagePathList().size > movementItem.cachedImagePathList().size
    return if (knownHasMoreImages) {
        // The known item supplies the images, but the movement's article number and name are kept.
        knownItem.copy(
            articleNumber = articleNumber,
            name = articleName,
        )
    } else {
        movementItem
    }
}

/**
 * With no list, the single field stands in, and blanks are dropped. An empty list plus a blank
 * imageUrl counts as zero images.
 */
private fun StockItem.imageUrlList(): List<String> =
    (imageUrls.ifEmpty { listOf(imageUrl) }).filter { it.isNotBlank() }

private fun StockItem.cachedImagePathList(): List<String> =
    (cachedImagePaths.ifEmpty { listOf(cachedImagePath) }).filter { it.isNotBlank() }

private fun StockMovement.imageUrlList(): List<String> =
    (imageUrls.ifEmpty { listOf(imageUrl) }).filter { it.isNotBlank() }

private fun StockMovement.cachedImagePathList(): List<String> =
    (cachedImagePaths.ifEmpty { listOf(cachedImagePath) }).filter { it.isNotBlank() }

/**
 * Null numbers become empty text so the draft fields stay editable.
 */
private fun StockArticleDetail.toDraft(): StockArticleDraft = StockArticleDraft(
    articleNumber = item.articleNumber,
    name = item.name,
    purchasePrice = item.purchasePrice?.toString().orEmpty(),
    salePrice = item.salePrice?.toString().orEmpty(),
    lastPrice = item.lastPrice?.toString().orEmpty(),
    references = item.references.joinToString(", "),
    minimumQuantity = item.minimumQuantity?.toString().orEmpty(),
    zone = item.zone,
    shelf = item.shelf,
    family = item.family,
    subFamily = item.subFamily,
    description = item.description,
)

private fun StockArticleDraft.toUpdateJson(): JSONObject {
    // Decimal commas are accepted, so "12,5" becomes 12.5. Text that does not parse gives null,
    // and org.json drops a key put with null. The same value goes out under both "minimumQuantity"
    // and "stockMini".
    val minimumQuantity = minimumQuantity.trim().replace(",", ".").toDoubleOrNull()
    return JSONObject()
        .put("articleNumber", articleNumber)
        .put("name", name)
        .put("purchasePrice", purchasePrice.trim().replace(",", ".").toDoubleOrNull())
        .put("salePrice", salePrice.trim().replace(",", ".").toDoubleOrNull())
        .put("lastPrice", lastPrice.trim().replace(",", ".").toDoubleOrNull())
        .put("references", references)
        .put("minimumQuantity", minimumQuantity)
        .put("stockMini", minimumQuantity)
        .put("zone", zone)
        .put("shelf", shelf)
        .put("family", family)
        .put("subFamily", subFamily)
        .put("description", description)
}

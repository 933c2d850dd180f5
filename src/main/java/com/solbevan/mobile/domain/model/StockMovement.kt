/*
 * Describes one stock movement as an immutable value: an article, a quantity and a movement type,
 * plus attached images and flags for local or server queue state.
 */
package com.solbevan.mobile.domain.model

/**
 * Store ids and names are nullable, so a movement may lack a source or a destination.
 */
data class StockMovement(
    val id: String,
    val type: StockMovementType,
    val articleNumber: String,
    val articleName: String,
    val quantity: Double,
    val sourceStoreId: String? = null,
    val sourceStoreName: String? = null,
    val destinationStoreId: String? = null,
    val destinationStoreName: String? = null,
    val technician: String = "",
    val report: String = "",
    val createdAt: Long = 0,
    val comment: String = "",
    val imageUrl: String = "",
    val cachedImagePath: String = "",
    val imageUrls: List<String> = emptyList(),
    val cachedImagePaths: List<String> = emptyList(),
    val pendingLocal: Boolean = false,
    val queuedOnServer: Boolean = false,
    val localQueueId: Long? = null
)

package com.solbevan.mobile.domain.model

/**
 * Écart de stock d'un article dans un magasin, entre la quantité côté serveur
 * et la quantité BINSA.
 */
data class StockDiscrepancy(
    val id: String,
    val articleNumber: String,
    val articleName: String,
    val storeId: String,
    val storeName: String,
    val serverQuantity: Double,
    val binsaQuantity: Double,
    val delta: Double,
    val message: String = ""
)

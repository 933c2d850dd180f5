/*
 * Form state for a stock article in which every field, including prices and minimum quantity, is
 * raw text.
 */
package com.solbevan.mobile.domain.model

data class StockArticleDraft(
    val articleNumber: String = "",
    val name: String = "",
    val purchasePrice: String = "",
    val salePrice: String = "",
    val lastPrice: String = "",
    val references: String = "",
    val minimumQuantity: String = "",
    val zone: String = "",
    val shelf: String = "",
    val family: String = "",
    val subFamily: String = "",
    val description: String = ""
)

/*
 * Kinds of stock operation a PendingStockAction can queue, held in its actionType field.
 */
package com.solbevan.mobile.domain.model

enum class PendingStockActionType {
    MOVEMENT_CREATE,
    ARTICLE_CREATE_WITH_ENTRY,
    ARTICLE_UPDATE,
}

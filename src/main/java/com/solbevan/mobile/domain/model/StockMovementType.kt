/*
 * Three movement kinds, plus a lenient parser from raw text.
 */
package com.solbevan.mobile.domain.model

enum class StockMovementType {
    ENTRY,
    EXIT,
    TRANSFER;

    companion object {
        fun fromRaw(value: String?): StockMovementType {
            // Input is trimmed and lowercased, so " Sortie " gives EXIT; null, blank or
            // unrecognised text gives ENTRY.
            return when ((value ?: "").trim().lowercase()) {
                "entree", "entrée", "e", "entry" -> ENTRY
                "sortie", "s", "exit" -> EXIT
                "transfert", "transferer", "t", "transfer" -> TRANSFER
                else -> ENTRY
            }
        }
    }
}

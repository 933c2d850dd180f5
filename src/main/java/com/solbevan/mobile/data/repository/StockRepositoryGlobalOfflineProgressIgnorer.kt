/*
 * A progress callback that discards every update it receives.
 */
package com.solbevan.mobile.data.repository

internal object StockRepositoryGlobalOfflineProgressIgnorer : (StockGlobalSyncProgress) -> Unit {
    override fun invoke(progress: StockGlobalSyncProgress) = Unit
}

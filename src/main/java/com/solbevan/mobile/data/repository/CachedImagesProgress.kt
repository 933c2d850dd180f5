/*
 * Turns photo sync counts into global sync progress, reporting only the first, the last and every
 * 25th photo.
 */
package com.solbevan.mobile.data.repository

internal class CachedImagesProgress(
    private val onProgress: (StockGlobalSyncProgress) -> Unit,
) : (Int, Int) -> Unit {
    override fun invoke(done: Int, total: Int) {
        if (done == 1 || done == total || done % 25 == 0) {
            // Photos fill the range 0.45 to 1.0: for example, 50 of 100 gives 0.45 + 0.5 × 0.55 =
            // 0.725.
            onProgress(
                StockGlobalSyncProgress(
                    0.45f + (done.toFloat() / total.toFloat()) * 0.55f,
                    "Synchronisation des photos Stock $done/$total",
                ),
            )
        }
    }
}

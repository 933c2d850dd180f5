package com.solbevan.mobile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * A singleton object that holds ComposableLambda instances to ensure they are only created once
 * rather than at every recomposition.
 */
@Suppress("UNCHECKED_CAST", "ClassName", "ObjectPropertyName")
internal object `ComposableSingletons$StockBarcodeScannerActivityKt` {
    /**
     * The cast restores the function type so callers can invoke it directly with a Composer and an
     * Int.
     */
    internal var lambda_1: (Composer, Int) -> Unit =
        composableLambdaInstance(
            -1832065830,
            false,
            `ComposableSingletons$StockBarcodeScannerActivityKt$1`.INSTANCE
        ) as (Composer, Int) -> Unit

    /**
     * Same reuse as above, but invoking it also needs a RowScope from the caller.
     */
    internal var lambda_2: (RowScope, Composer, Int) -> Unit =
        composableLambdaInstance(
            -2088265639,
            false,
            `ComposableSingletons$StockBarcodeScannerActivityKt$2`.INSTANCE
        ) as (RowScope, Composer, Int) -> Unit
}

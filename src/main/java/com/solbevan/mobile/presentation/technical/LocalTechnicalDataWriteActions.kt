package com.solbevan.mobile.presentation.technical

import androidx.compose.runtime.staticCompositionLocalOf

/**
 * The technical-data write actions a screen provides to its descendants; null where the screen
 * provides none.
 */
val LocalTechnicalDataWriteActions = staticCompositionLocalOf<TechnicalDataWriteActions?> { null }

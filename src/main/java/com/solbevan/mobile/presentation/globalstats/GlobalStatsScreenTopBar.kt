/*
 * Builds the screen's Material 3 top app bar, with the screen title and a text back button that
 * calls onBack when tapped.
 */
package com.solbevan.mobile.presentation.globalstats

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable

internal class GlobalStatsScreenTopBar(
    private val onBack: () -> Unit,
) {
        /**
         * The opt-in is required because TopAppBar is marked experimental in Material 3.
         */
        @OptIn(ExperimentalMaterial3Api::class)
        @Composable
        operator fun invoke() {
            TopAppBar(
                title = {
                    GlobalStatsScreenTitle()
                },
                navigationIcon = {
                    TextButton(onClick = onBack) {
                        GlobalStatsBackLabel()
                    }
                },
            )
        }
    }

/*
 * Supplies the Material 3 theme for Compose screens by building a light and a dark color scheme
 * from app color resources and picking one. The dark scheme applies when the caller forces it or
 * the system is in dark mode, and the light scheme applies otherwise. Anything composed inside
 * reads the chosen colors through MaterialTheme.
 */
package com.solbevan.mobile.presentation.shared

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import com.solbevan.mobile.R

@Composable
fun AndroidMaintenanceComposeTheme(
    forceDark: Boolean = false,
    content: @Composable () -> Unit
) {
    // Both schemes map surface, onSurface, surfaceVariant and onSurfaceVariant to the same four
    // resource ids, so any light/dark difference for those roles comes from resource lookup, not
    // from this code.
    val lightScheme = lightColorScheme(
        primary = colorResource(R.color.md_theme_light_primary),
        onPrimary = colorResource(R.color.md_theme_light_onPrimary),
        background = colorResource(R.color.md_theme_light_background),
        onBackground = colorResource(R.color.md_theme_light_onBackground),
        surface = colorResource(R.color.home_module_surface),
        onSurface = colorResource(R.color.home_module_label),
        surfaceVariant = colorResource(R.color.home_tile_gray),
        onSurfaceVariant = colorResource(R.color.home_module_hint)
    )
    val darkScheme = darkColorScheme(
        primary = colorResource(R.color.md_theme_dark_primary),
        onPrimary = colorResource(R.color.md_theme_dark_onPrimary),
        background = colorResource(R.color.md_theme_dark_background),
        onBackground = colorResource(R.color.md_theme_dark_onBackground),
        surface = colorResource(R.color.home_module_surface),
        onSurface = colorResource(R.color.home_module_label),
        surfaceVariant = colorResource(R.color.home_tile_gray),
        onSurfaceVariant = colorResource(R.color.home_module_hint)
    )

    // forceDark overrides the system setting, so passing true gives the dark scheme even on a
    // light system.
    MaterialTheme(
        colorScheme = if (forceDark || isSystemInDarkTheme()) darkScheme else lightScheme,
        content = content
    )
}

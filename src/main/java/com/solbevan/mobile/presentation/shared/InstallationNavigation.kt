/*
 * Renders a navigation entry point for an installation and turns several installation models into
 * the one location target that the launcher consumes. The composable shows either a compact
 * clickable text or an outlined button, disables it when the target is not usable, and on click
 * passes the current Context and target to InstallationNavigationLauncher.open. The mapping
 * extensions copy the same location fields; the first two build the title from code and name, and
 * the rest reuse displayName. The Context helpers check whether a package is installed and start
 * an activity without throwing, and the launcher relies on them for its fallbacks.
 */
package com.solbevan.mobile.presentation.shared

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.solbevan.mobile.domain.model.InstallationListItem
import com.solbevan.mobile.domain.model.MaintenanceInstallation
import com.solbevan.mobile.domain.model.TechnicianInterventionInstallation
import com.solbevan.mobile.domain.model.TechnicianSafetyStudyInstallation
import com.solbevan.mobile.domain.model.TechnicianWorkOrderInstallation
import java.util.Locale

private const val GOOGLE_MAPS_PACKAGE = "com.google.android.apps.maps"

private const val WAZE_PACKAGE = "com.waze"

private const val UNAVAILABLE_TEXT = "Localisation indisponible"

@Composable
fun InstallationLocationButton(
    target: InstallationLocationTarget,
    modifier: Modifier = Modifier,
    label: String = "Ouvrir navigation",
    compact: Boolean = false,
) {
    // The Context is read during composition so the click lambda can hand it to the launcher; it
    // may or may not be an Activity, and tryStartActivity handles both.
    val context = LocalContext.current
    val usable = target.isUsable()
    // The compact form keeps the caller's label even when the target is unusable and only dims it,
    // while the full button swaps the label for the unavailable text; for example, usable=false
    // and compact=false shows "Localisation indisponible".
    val text = if (usable || compact) label else UNAVAILABLE_TEXT

    // Both layouts carry the same test tag, so tests find the control whichever form is used.
    if (compact) {
        // The compact form is a Text with a button role; when unusable, the click is disabled and
        // the text is drawn in onSurface at 38% alpha instead of primary.
        Text(
            text = text,
            modifier = modifier
                .testTag("installation_location_button")
                .clickable(
                    enabled = usable,
                    role = Role.Button,
                    onClick = { InstallationNavigationLauncher.open(context, target) },
                )
                .padding(horizontal = 4.dp, vertical = 2.dp),
            color = if (usable) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f),
            style = MaterialTheme.typography.bodySmall,
        )
    } else {
        // Disabling the button keeps open from being reached here when isUsable was false at
        // composition time; open still checks the target again itself.
        OutlinedButton(
            onClick = { InstallationNavigationLauncher.open(context, target) },
            modifier = modifier.testTag("installation_location_button"),
            enabled = usable,
        ) {
            Text(text)
        }
    }
}

/**
 * Blank parts are dropped before joining, so code "A12" with a blank name gives "A12" rather than
 * "A12 - ", and if both are blank the title is empty.
 */
fun InstallationListItem.toInstallationLocationTarget(): InstallationLocationTarget =
    InstallationLocationTarget(
        title = listOf(code, name).filter { it.isNotBlank() }.joinToString(" - "),
        latitude = latitude,
        longitude = longitude,
        hasGeolocation = hasGeolocation,
        mapsUrl = mapsUrl,
        address = address,
        postalCode = postalCode,
        city = city,
        mapsSource = mapsSource,
        geolocationSource = geolocationSource,
        geolocationSyncedAt = geolocationSyncedAt,
    )

/**
 * Uses the same title rule as the list item mapping: the non-blank code and name joined by " - ".
 */
fun MaintenanceInstallation.toInstallationLocationTarget(): InstallationLocationTarget =
    InstallationLocationTarget(
        title = listOf(code, name).filter { it.isNotBlank() }.joinToString(" - "),
        latitude = latitude,
        longitude = longitude,
        hasGeolocation = hasGeolocation,
        mapsUrl = mapsUrl,
        address = address,
        postalCode = postalCode,
        city = city,
        mapsSource = mapsSource,
        geolocationSource = geolocationSource,
        geolocationSyncedAt = geolocationSyncedAt,
    )

/**
 * The title is displayName taken as it is; every other field is copied one to one.
 */
fun TechnicianInterventionInstallation.toInstallationLocationTarget(): InstallationLocationTarget =
    InstallationLocationTarget(
        title = displayName,
        latitude = latitude,
        longitude = longitude,
        hasGeolocation = hasGeolocation,
        mapsUrl = mapsUrl,
        address = address,
        postalCode = postalCode,
        city = city,
        mapsSource = mapsSource,
        geolocationSource = geolocationSource,
        geolocationSyncedAt = geolocationSyncedAt,
    )

fun TechnicianWorkOrderInstallation.toInstallationLocationTarget(): InstallationLocationTarget =
    InstallationLocationTarget(
        title = displayName,
        latitude = latitude,
        longitude = longitude,
        hasGeolocation = hasGeolocation,
        mapsUrl = mapsUrl,
        address = address,
        postalCode = postalCode,
        city = city,
        mapsSource = mapsSource,
        geolocationSource = geolocationSource,
        geolocationSyncedAt = geolocationSyncedAt,
    )

fun TechnicianSafetyStudyInstallation.toInstallationLocationTarget(): InstallationLocationTarget =
    InstallationLocationTarget(
        title = displayName,
        latitude = latitude,
        longitude = longitude,
        hasGeolocation = hasGeolocation,
        mapsUrl = mapsUrl,
        address = address,
        postalCode = postalCode,
        city = city,
        mapsSource = mapsSource,
        geolocationSource = geolocationSource,
        geolocationSyncedAt = geolocationSyncedAt,
    )

/**
 * getPackageInfo throws when the package is not found; runCatching turns that, or any other
 * exception, into false. Flags 0 asks for no extra package details.
 */
internal fun Context.isPackageAvailable(packageName: String): Boolean =
    runCatching {
        packageManager.getPackageInfo(packageName, 0)
        true
    }.getOrDefault(false)

internal fun Context.tryStartActivity(intent: Intent): Boolean =
    try {
        // Starting an activity from a non-Activity Context requires FLAG_ACTIVITY_NEW_TASK; the
        // flag is added to the caller's Intent object itself.
        if (this !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        startActivity(intent)
        true
    } catch (_: ActivityNotFoundException) {
        false
    } catch (_: SecurityException) {
        false
    }

/**
 * Locale.US forces a dot as the decimal separator whatever the device locale is, with six
 * decimals; for example, 48.8566 becomes "48.856600".
 */
internal fun Double.formatForDisplay(): String =
    String.format(Locale.US, "%.6f", this)

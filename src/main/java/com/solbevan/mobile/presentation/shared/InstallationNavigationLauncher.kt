/*
 * Opens an installation location in an external navigation app, choosing by which apps are
 * installed and falling back step by step. open rejects unusable targets with a toast, shows a
 * chooser when both Google Maps and Waze are installed, opens the only installed one directly, or
 * otherwise goes to a web URI. Each app path builds a package-bound intent from coordinates first,
 * then a maps URL or address. If that fails it drops to openWebFallback, which shows the same
 * toast when no web URI can be built or opened.
 */
package com.solbevan.mobile.presentation.shared

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import com.google.android.material.dialog.MaterialAlertDialogBuilder

object InstallationNavigationLauncher {
    fun open(context: Context, target: InstallationLocationTarget) {
        if (!target.isUsable()) {
            Toast.makeText(context, "Localisation indisponible", Toast.LENGTH_SHORT).show()
            return
        }

        val googleMapsInstalled = context.isPackageAvailable("com.google.android.apps.maps")
        val wazeInstalled = context.isPackageAvailable("com.waze")

        when {
            // The chooser maps index 0 to Google Maps and any other index to Waze, so reordering
            // the items array means changing this when as well.
            googleMapsInstalled && wazeInstalled -> {
                MaterialAlertDialogBuilder(context)
                    .setTitle("Ouvrir navigation")
                    .setItems(arrayOf("Google Maps", "Waze")) { _, which ->
                        when (which) {
                            0 -> openGoogleMaps(context, target)
                            else -> openWaze(context, target)
                        }
                    }
                    .show()
            }
            googleMapsInstalled -> openGoogleMaps(context, target)
            wazeInstalled -> openWaze(context, target)
            else -> openWebFallback(context, target)
        }
    }

    private fun openGoogleMaps(context: Context, target: InstallationLocationTarget) {
        val intent = googleMapsIntent(target)
        // If the Maps intent cannot start, the web fallback runs with Google links preferred.
        if (!context.tryStartActivity(intent)) {
            openWebFallback(context, target)
        }
    }

    private fun openWaze(context: Context, target: InstallationLocationTarget) {
        val intent = wazeIntent(target)
        // wazeIntent returns null when the target has neither coordinates nor an address; that
        // case and a failed start both go to the web fallback with Waze preferred, so Waze web
        // links are tried before Google ones.
        if (intent == null || !context.tryStartActivity(intent)) {
            openWebFallback(context, target, preferWaze = true)
        }
    }

    private fun openWebFallback(
        context: Context,
        target: InstallationLocationTarget,
        preferWaze: Boolean = false,
    ) {
        val uri = webFallbackUri(target, preferWaze = preferWaze)
        // No package is set on this intent, so any app that handles the URI, such as a browser,
        // may open it.
        val intent = uri?.let { Intent(Intent.ACTION_VIEW, it) }
        if (intent == null || !context.tryStartActivity(intent)) {
            Toast.makeText(context, "Localisation indisponible", Toast.LENGTH_SHORT).show()
        }
    }

    private fun googleMapsIntent(target: InstallationLocationTarget): Intent {
        // The order of preference is coordinates, then usableMapsUrl, then a geo query with the
        // encoded address; for example, latitude 45.5 and longitude 4.8 give
        // "google.navigation:q=45.5,4.8".
        val uri = when {
            target.hasValidCoordinates -> {
                val latitude = target.latitude
                val longitude = target.longitude
                Uri.parse("google.navigation:q=$latitude,$longitude")
            }
            target.usableMapsUrl.isNotBlank() -> Uri.parse(target.usableMapsUrl)
            else -> Uri.parse("geo:0,0?q=${Uri.encode(target.addressQuery)}")
        }

        // setPackage binds the intent to the Maps app, so if that app cannot resolve it,
        // startActivity throws ActivityNotFoundException and tryStartActivity returns false.
        return Intent(Intent.ACTION_VIEW, uri).apply {
            setPackage("com.google.android.apps.maps")
        }
    }

    private fun wazeIntent(target: InstallationLocationTarget): Intent? {
        val uri = when {
            target.hasValidCoordinates -> {
                val latitude = target.latitude
                val longitude = target.longitude
                Uri.parse("waze://?ll=$latitude,$longitude&navigate=yes")
            }
            target.addressQuery.isNotBlank() -> {
                Uri.parse("https://waze.com/ul?q=${Uri.encode(target.addressQuery)}&navigate=yes")
            }
            else -> null
        }

        return uri?.let {
            Intent(Intent.ACTION_VIEW, it).apply {
                setPackage("com.waze")
            }
        }
    }

    /**
     * Waze web links are tried only when preferWaze is set; after them come a Google Maps search
     * by coordinates, the usable maps URL as it is, and then a search by encoded address. If
     * nothing applies the result is null, which open turns into a toast. For example, with
     * preferWaze set, no coordinates and a blank address, a non-blank usableMapsUrl is still used.
     */
    private fun webFallbackUri(
        target: InstallationLocationTarget,
        preferWaze: Boolean,
    ): Uri? =
        when {
            preferWaze && target.hasValidCoordinates -> {
                val latitude = target.latitude
                val longitude = target.longitude
                Uri.parse("https://waze.com/ul?ll=$latitude,$longitude&navigate=yes")
            }
            preferWaze && target.addressQuery.isNotBlank() -> {
                Uri.parse("https://waze.com/ul?q=${Uri.encode(target.addressQuery)}&navigate=yes")
            }
            target.hasValidCoordinates -> {
                val latitude = target.latitude
                val longitude = target.longitude
                Uri.parse("https://www.google.com/maps/search/?api=1&query=$latitude,$longitude")
            }
            target.usableMapsUrl.isNotBlank() -> Uri.parse(target.usableMapsUrl)
            target.addressQuery.isNotBlank() -> {
                Uri.parse("https://www.google.com/maps/search/?api=1&query=${Uri.encode(target.addressQuery)}")
            }
            else -> null
        }
}

/*
 * Opens a dark-themed Compose screen showing technical data for one installation, whose Long id
 * arrives as an intent extra that callers set through the companion's intent builder. onCreate
 * closes the activity with a toast when the id is missing or not positive. Otherwise it builds a
 * repository from a remote API service and a session manager, and derives write actions from the
 * current user. It hands those write actions to the screen through a composition local, and passes
 * the repository's loader in as a function reference.
 */
package com.solbevan.mobile

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.runtime.CompositionLocalProvider
import com.solbevan.mobile.data.remote.RemoteApiService
import com.solbevan.mobile.data.repository.TechnicalDataRepository
import com.solbevan.mobile.presentation.shared.AndroidMaintenanceComposeTheme
import com.solbevan.mobile.presentation.shared.SessionManager
import com.solbevan.mobile.presentation.technical.TechnicalDataScreen
import com.solbevan.mobile.presentation.technical.TechnicalDataWriteActions
import com.solbevan.mobile.presentation.technical.LocalTechnicalDataWriteActions

class TechnicalDataActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so night mode is already in place when the activity
        // initializes.
        delegate.localNightMode = AppCompatDelegate.MODE_NIGHT_YES
        super.onCreate(savedInstanceState)

        // An absent extra reads as 0L, so an intent built without the companion's intent() fails
        // the check below and the activity finishes.
        val installationId = intent.getLongExtra(EXTRA_INSTALLATION_ID, 0L)
        if (installationId <= 0L) {
            Toast.makeText(this, "Installation manquante.", Toast.LENGTH_LONG).show()
            finish()
            // finish() does not stop onCreate, so without this return setContent would still run
            // with the invalid id.
            return
        }

        val sessionManager = SessionManager(this)
        val repository = TechnicalDataRepository(
            api = RemoteApiService(),
            sessionManager = sessionManager,
        )
        // Write actions are picked once here from whoever is the current user when the activity is
        // created.
        val writeActions = TechnicalDataWriteActions.forUser(sessionManager.getCurrentUser(), repository)

        setContent {
            AndroidMaintenanceComposeTheme(forceDark = true) {
                CompositionLocalProvider(
                    LocalTechnicalDataWriteActions provides writeActions,
                ) {
                    TechnicalDataScreen(
                        installationId = installationId,
                        loadTechnicalData = repository::loadTechnicalData,
                        onBackClick = { finish() },
                    )
                }
            }
        }
    }

    companion object {
        private const val EXTRA_INSTALLATION_ID = "extra_installation_id"

        /**
         * Keeping the extra key private and building the Intent here means callers cannot put the
         * id under a mismatched key.
         */
        fun intent(context: Context, installationId: Long): Intent {
            return Intent(context, TechnicalDataActivity::class.java)
                .putExtra(EXTRA_INSTALLATION_ID, installationId)
        }
    }
}

/*
 * Hosts the technician maintenance screen and wires its dependencies: one session manager and one
 * API service are shared by the auth, maintenance and technical-data repositories, and the view
 * model is built from them through a local factory. The Compose screen, forced to a dark theme,
 * reads the view model's state and sends every user action back to view-model methods. One-shot
 * view-model events are collected while the activity is started: they log the user out, show a
 * toast or open the report activity. The report activity's result message is passed back to the
 * view model.
 */
package com.solbevan.mobile

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.solbevan.mobile.data.remote.RemoteApiService
import com.solbevan.mobile.data.repository.AuthRepository
import com.solbevan.mobile.data.repository.AuthRepositorySource
import com.solbevan.mobile.data.repository.TechnicalDataRepository
import com.solbevan.mobile.data.repository.TechnicianMaintenanceRepository
import com.solbevan.mobile.presentation.shared.AndroidMaintenanceComposeTheme
import com.solbevan.mobile.presentation.shared.SessionManager
import com.solbevan.mobile.presentation.technical.LocalTechnicalDataWriteActions
import com.solbevan.mobile.presentation.technical.TechnicalDataWriteActions
import com.solbevan.mobile.presentation.technician.TechnicianMaintenanceUiEvent
import com.solbevan.mobile.presentation.technician.TechnicianMaintenanceViewModel
import com.solbevan.mobile.presentation.technician.TechnicienMaintenanceScreen
import kotlinx.coroutines.launch

class TechnicianMaintenanceActivity : AppCompatActivity() {
    private lateinit var authRepository: AuthRepository
    private lateinit var viewModel: TechnicianMaintenanceViewModel
    /**
     * Registered as a property initializer because result launchers must be registered before the
     * activity is started. The callback uses the lateinit viewModel, which is assigned in onCreate
     * before any report can be launched. A missing result intent or a missing extra hands null to
     * handleReportResult.
     */
    private val reportLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            viewModel.handleReportResult(result.data?.getStringExtra("extra_result_message"))
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so the activity is created with its night mode already fixed,
        // matching the forced dark theme used in setContent.
        delegate.localNightMode = AppCompatDelegate.MODE_NIGHT_YES
        super.onCreate(savedInstanceState)
        val sessionManager = SessionManager(this)
        // This single API service and session manager are shared by all three repositories created
        // below.
        val apiService = RemoteApiService()
        authRepository = AuthRepository(apiService, sessionManager)
        val repository = TechnicianMaintenanceRepository(applicationContext, apiService, sessionManager)
        val technicalDataRepository = TechnicalDataRepository(
            api = apiService,
            sessionManager = sessionManager,
        )
        // The write actions are chosen once, from the user current at creation time, and are
        // exposed to the whole screen through the composition local provided below.
        val technicalDataActions = TechnicalDataWriteActions.forUser(sessionManager.getCurrentUser(), technicalDataRepository)
        // The provider returns the retained view model after a configuration change, so the
        // factory, and the repositories passed into it, are only used when no instance exists yet.
        viewModel = ViewModelProvider(
            this,
            Factory(AuthRepositorySource(authRepository), repository)
        ).get(TechnicianMaintenanceViewModel::class.java)
        observeEvents()
        setContent {
            AndroidMaintenanceComposeTheme(forceDark = true) {
                CompositionLocalProvider(LocalTechnicalDataWriteActions provides technicalDataActions) {
                    // Collects state only while the lifecycle is at least STARTED, so the screen
                    // stops reading updates in the background.
                    val state by viewModel.uiState.collectAsStateWithLifecycle()
                    TechnicienMaintenanceScreen(
                        uiState = state,
                        onBack = { finish() },
                        onLoadTechnicalData = technicalDataRepository::loadTechnicalData,
                        onRefresh = viewModel::refresh,
                        onSearchModeSelected = viewModel::updateSearchMode,
                        onTabSelected = viewModel::selectTab,
                        onDateFilterSelected = viewModel::selectDateFilter,
                        onSearchQueryChange = viewModel::updateSearchQuery,
                        onToggleMultiSelectionMode = viewModel::toggleMultiSelectionMode,
                        onToggleInstallationSelection = viewModel::toggleInstallationSelection,
                        onInstallationClick = viewModel::openInstallation,
                        onDoneMaintenanceClick = { operation ->
                            viewModel.openDoneMaintenance(
                                eventId = operation.eventId,
                                reportId = operation.reportId,
                                installationId = operation.installationId,
                            )
                        },
                        onOpenBatch = viewModel::openBatchReport,
                        onRetryDoneMaintenances = viewModel::retryDoneMaintenances,
                        onDismissError = viewModel::dismissErrorMessage,
                        onDismissSuccess = viewModel::dismissSuccessMessage
                    )
                }
            }
        }
        // Runs on every onCreate, including after a rotation when the view model is retained.
        viewModel.initialize()
    }

    private fun observeEvents() {
        lifecycleScope.launch {
            // Collection is cancelled on stop and restarted on start, so navigation and toasts
            // only happen while the activity is visible.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.events.collect { event ->
                    when (event) {
                        // Logs out, opens the login screen, then finishes so that going back does
                        // not return to this screen.
                        TechnicianMaintenanceUiEvent.SessionExpired -> {
                            authRepository.logout()
                            startActivity(Intent(this@TechnicianMaintenanceActivity, LoginActivity::class.java))
                            finish()
                        }
                        is TechnicianMaintenanceUiEvent.ToastMessage -> {
                            Toast.makeText(this@TechnicianMaintenanceActivity, event.message, Toast.LENGTH_LONG).show()
                        }
                        is TechnicianMaintenanceUiEvent.OpenReport -> {
                            // Launched through reportLauncher rather than startActivity, so the
                            // report's result message comes back to handleReportResult.
                            reportLauncher.launch(
                                TechnicianMaintenanceReportActivity.intent(
                                    context = this@TechnicianMaintenanceActivity,
                                    installationId = event.installationId,
                                    source = event.source,
                                    isExternalAccess = event.externalAccess,
                                    isReadOnly = event.readOnly,
                                    batchInstallationIds = event.batchInstallationIds,
                                    templateInstallationId = event.templateInstallationId,
                                    historyEventId = event.historyEventId,
                                    historyReportId = event.historyReportId,
                                )
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds only TechnicianMaintenanceViewModel from the shared auth source and repository, and
     * rejects any other class.
     */
    private class Factory(
        private val authSource: AuthRepositorySource,
        private val repository: TechnicianMaintenanceRepository,
    ) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // The check accepts the view-model class or one of its supertypes. The unchecked cast
            // to T relies on this check.
            if (modelClass.isAssignableFrom(TechnicianMaintenanceViewModel::class.java)) {
                @Suppress("UNCHECKED_CAST")
                return TechnicianMaintenanceViewModel(authSource, repository) as T
            }
            throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
        }
    }

    companion object {
        /**
         * Builds a plain intent with no extras. This screen reads its data from the session and
         * the repositories.
         */
        fun intent(context: Context): Intent = Intent(context, TechnicianMaintenanceActivity::class.java)
    }
}

/*
 * Hosts the global statistics screen: it builds a session manager and auth repository, gets a
 * GlobalStatsViewModel through a private factory, and passes its UI state into GlobalStatsScreen.
 * User actions on the screen flow back through method references to view model setters and
 * toggles. One-off events are collected separately while the activity is started, and a
 * SessionExpired event logs the user out and moves them to LoginActivity.
 */
package com.solbevan.mobile

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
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
import com.solbevan.mobile.data.repository.GlobalStatsDataSource
import com.solbevan.mobile.data.repository.GlobalStatsRepository
import com.solbevan.mobile.presentation.globalstats.GlobalStatsScreen
import com.solbevan.mobile.presentation.globalstats.GlobalStatsUiEvent
import com.solbevan.mobile.presentation.globalstats.GlobalStatsViewModel
import com.solbevan.mobile.presentation.shared.SessionManager
import kotlinx.coroutines.launch

class GlobalStatsActivity : AppCompatActivity() {

    /**
     * Kept as a field so the event handler can call logout when the session expires.
     */
    private lateinit var authRepository: AuthRepository
    private lateinit var viewModel: GlobalStatsViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val sessionManager = SessionManager(this)
        authRepository = AuthRepository(RemoteApiService(), sessionManager)
        // ViewModelProvider keeps the view model across configuration changes, so the factory only
        // runs when no instance is stored yet for this activity.
        viewModel = ViewModelProvider(
            this,
            GlobalStatsViewModelFactory(
                AuthRepositorySource(authRepository),
                GlobalStatsRepository(this, sessionManager)
            )
        )[GlobalStatsViewModel::class.java]

        // The collector is set up here, but it only starts receiving once the lifecycle reaches
        // STARTED.
        observeEvents()

        setContent {
            // Collection stops below STARTED, and each new state recomposes the screen.
            val uiState by viewModel.uiState.collectAsStateWithLifecycle()
            GlobalStatsScreen(
                uiState = uiState,
                onNavigateBack = { finish() },
                onRetry = { viewModel.refresh() },
                onRefresh = { viewModel.refresh() },
                onFromYearChange = viewModel::setFromYear,
                onToYearChange = viewModel::setToYear,
                onGranularityChange = viewModel::setGranularity,
                onToggleReports = viewModel::toggleReportsSeries,
                onToggleIntervention = viewModel::toggleInterventionsSeries,
                onToggleInstallation = viewModel::toggleInstallationsSeries,
                onSortChange = viewModel::setSortBy,
                onSortOrderChange = viewModel::setSortOrder
            )
        }

        // This runs on every onCreate, including recreation with a retained view model.
        viewModel.initialize()
    }

    private fun observeEvents() {
        lifecycleScope.launch {
            // Collection is cancelled on stop and restarted on start, so this block handles no
            // events while the activity is stopped.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.events.collect { event ->
                    when (event) {
                        // The toast is shown first, then the session is cleared. LoginActivity is
                        // launched next, and finish removes this screen so Back cannot return to
                        // it.
                        GlobalStatsUiEvent.SessionExpired -> {
                            Toast.makeText(this@GlobalStatsActivity, getString(R.string.session_expired), Toast.LENGTH_LONG).show()
                            authRepository.logout()
                            startActivity(Intent(this@GlobalStatsActivity, LoginActivity::class.java))
                            finish()
                        }
                        else -> Unit
                    }
                }
            }
        }
    }

    private class GlobalStatsViewModelFactory(
        private val authSource: AuthRepositorySource,
        private val dataSource: GlobalStatsDataSource
    ) : ViewModelProvider.Factory {
        /**
         * The cast holds because the isAssignableFrom check guarantees that T is a supertype of
         * GlobalStatsViewModel.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            if (modelClass.isAssignableFrom(GlobalStatsViewModel::class.java)) {
                return GlobalStatsViewModel(authSource, dataSource) as T
            }
            // Any other requested view model class is rejected.
            throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
        }
    }
}

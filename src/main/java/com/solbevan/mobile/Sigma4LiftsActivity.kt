/*
 * Hosts the lifts screen. It builds the session, API and repository objects by hand, gets a
 * Sigma4LiftsViewModel through a private factory, and renders its state with Compose. Screen
 * callbacks call view model methods directly. A separate coroutine listens for one-off events
 * while the activity is started, and acts only on SessionExpired, by logging out and switching to
 * the login screen.
 */
package com.solbevan.mobile

import android.content.Intent
import android.os.Bundle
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
import com.solbevan.mobile.data.repository.Sigma4LiftsRepository
import com.solbevan.mobile.presentation.shared.SessionManager
import kotlinx.coroutines.launch

class Sigma4LiftsActivity : AppCompatActivity() {
    private lateinit var authRepository: AuthRepository

    private lateinit var viewModel: Sigma4LiftsViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val sessionManager = SessionManager(this)
        val apiService = RemoteApiService()
        authRepository = AuthRepository(apiService, sessionManager)
        val repository = Sigma4LiftsRepository(apiService, sessionManager)
        // ViewModelProvider keeps an existing view model across configuration changes, so the
        // factory and the repositories passed to it are used only when no view model exists yet.
        viewModel = ViewModelProvider(this, Factory(authRepository, repository))
            .get(Sigma4LiftsViewModel::class.java)

        observeEvents()

        setContent {
            val state by viewModel.uiState.collectAsStateWithLifecycle()
            Sigma4LiftsScreen(
                state = state,
                onBack = { finish() },
                onRefresh = { viewModel.refresh() },
                onTabSelected = { viewModel.selectTab(it) },
                onLiftSelected = { viewModel.selectLift(it) },
            )
        }
        // Called on every onCreate, including recreation after a configuration change, on a view
        // model that may have been kept from before.
        viewModel.initialize()
    }

    private fun observeEvents() {
        lifecycleScope.launch {
            // Events are collected only while the activity is at least STARTED, and collection
            // restarts each time it is started again, so events emitted while stopped are not
            // handled by this collector.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.events.collect { event ->
                    if (event == Sigma4LiftsEvent.SessionExpired) {
                        authRepository.logout()
                        startActivity(Intent(this@Sigma4LiftsActivity, LoginActivity::class.java))
                        finish()
                    }
                }
            }
        }
    }

    private class Factory(
        private val authRepository: AuthRepository,
        private val repository: Sigma4LiftsRepository,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Any requested class that is not assignable from Sigma4LiftsViewModel reaches the
            // exception below, so this factory creates only that view model.
            if (modelClass.isAssignableFrom(Sigma4LiftsViewModel::class.java)) {
                return Sigma4LiftsViewModel(authRepository, repository) as T
            }
            throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
        }
    }
}

/*
 * Hosts the technician reminder screen. onCreate builds a SessionManager and a RemoteApiService
 * that is shared by the auth and reminder repositories, then gets the view model through the local
 * Factory. The Compose screen renders the view model's uiState and passes user actions to its
 * methods. A separate coroutine handles one-off events: an expired session logs out and returns to
 * LoginActivity, and a message event shows a long toast.
 */
package com.solbevan.mobile

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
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
import com.solbevan.mobile.data.repository.TechnicianReminderRepository
import com.solbevan.mobile.presentation.shared.AndroidMaintenanceComposeTheme
import com.solbevan.mobile.presentation.shared.SessionManager
import com.solbevan.mobile.presentation.technician.TechnicianReminderScreen
import com.solbevan.mobile.presentation.technician.TechnicianReminderUiEvent
import com.solbevan.mobile.presentation.technician.TechnicianReminderViewModel
import kotlinx.coroutines.launch

class TechnicianReminderActivity : AppCompatActivity() {
    companion object {
        /**
         * Builds an explicit intent for opening this screen from any Context.
         */
        fun intent(context: Context): Intent = Intent(context, TechnicianReminderActivity::class.java)
    }

    private lateinit var authRepository: AuthRepository
    private lateinit var viewModel: TechnicianReminderViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        // Night mode is forced before super.onCreate so the delegate applies it as the activity is
        // first set up, and the Compose theme is passed true to match.
        delegate.localNightMode = AppCompatDelegate.MODE_NIGHT_YES
        super.onCreate(savedInstanceState)
        val sessionManager = SessionManager(this)
        val apiService = RemoteApiService()
        authRepository = AuthRepository(apiService, sessionManager)
        val repository = TechnicianReminderRepository(this, apiService, sessionManager)
        // The provider returns the existing view model after a configuration change, so the
        // Factory and its repositories are only used the first time; repositories built on later
        // onCreate calls go unused by the view model.
        viewModel = ViewModelProvider(
            this,
            Factory(AuthRepositorySource(authRepository), repository),
        )[TechnicianReminderViewModel::class.java]
        observeEvents()
        setContent {
            AndroidMaintenanceComposeTheme(true) {
                val state by viewModel.uiState.collectAsStateWithLifecycle()
                TechnicianReminderScreen(
                    uiState = state,
                    onBack = { finish() },
                    onRefresh = viewModel::refresh,
                    onSelectTab = viewModel::selectTab,
                    onValidate = viewModel::validateReminder,
                    onDismissMessage = viewModel::dismissMessage,
                )
            }
        }
        // Runs on every onCreate, including after a configuration change when the view model
        // instance is reused.
        viewModel.initialize()
    }

    private fun observeEvents() {
        lifecycleScope.launch {
            // Events are collected only between onStart and onStop, and collection restarts each
            // time the activity starts again.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.events.collect { event ->
                    when (event) {
                        // The session is cleared first, then this screen is replaced by the login
                        // screen.
                        TechnicianReminderUiEvent.SessionExpired -> {
                            authRepository.logout()
                            startActivity(Intent(this@TechnicianReminderActivity, LoginActivity::class.java))
                            finish()
                        }

                        is TechnicianReminderUiEvent.ToastMessage -> {
                            Toast.makeText(this@TechnicianReminderActivity, event.message, Toast.LENGTH_LONG).show()
                        }
                    }
                }
            }
        }
    }

    private class Factory(
        private val authSource: AuthRepositorySource,
        private val repository: TechnicianReminderRepository,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Only TechnicianReminderViewModel or a supertype of it can be created, so the
            // unchecked cast to T holds.
            if (modelClass.isAssignableFrom(TechnicianReminderViewModel::class.java)) {
                return TechnicianReminderViewModel(authSource, repository) as T
            }
            // Any other requested class fails at once rather than returning the wrong type.
            throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
        }
    }
}

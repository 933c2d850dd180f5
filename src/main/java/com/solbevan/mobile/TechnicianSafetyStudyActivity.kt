/*
 * Hosts the technician safety study screen in forced dark mode. onCreate builds the session
 * manager, API service and repositories by hand and passes them to the view model through the
 * private Factory. The Compose screen renders the view model's state and sends every user action
 * straight to a view model method. One-off events travel separately through observeEvents: an
 * expired session logs out and returns to login, and messages become long toasts.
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
import com.solbevan.mobile.data.repository.TechnicianSafetyStudyRepository
import com.solbevan.mobile.presentation.shared.AndroidMaintenanceComposeTheme
import com.solbevan.mobile.presentation.shared.SessionManager
import com.solbevan.mobile.presentation.technician.TechnicianSafetyStudyScreen
import com.solbevan.mobile.presentation.technician.TechnicianSafetyStudyUiEvent
import com.solbevan.mobile.presentation.technician.TechnicianSafetyStudyViewModel
import kotlinx.coroutines.launch

class TechnicianSafetyStudyActivity : AppCompatActivity() {
    private lateinit var authRepository: AuthRepository
    private lateinit var viewModel: TechnicianSafetyStudyViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        // Night mode is set before super.onCreate so the first configuration is already dark,
        // matching the forceDark = true passed to the Compose theme below.
        delegate.localNightMode = AppCompatDelegate.MODE_NIGHT_YES
        super.onCreate(savedInstanceState)

        // One SessionManager and one RemoteApiService are shared by the auth repository and the
        // study repository.
        val sessionManager = SessionManager(this)
        val apiService = RemoteApiService()
        authRepository = AuthRepository(apiService, sessionManager)
        // The provider is scoped to this activity, so after a configuration change it returns the
        // existing view model and the Factory is not called; the repositories built here are then
        // left unused.
        viewModel = ViewModelProvider(
            this,
            Factory(
                AuthRepositorySource(authRepository),
                TechnicianSafetyStudyRepository(applicationContext, apiService, sessionManager),
            ),
        )[TechnicianSafetyStudyViewModel::class.java]

        observeEvents()

        setContent {
            AndroidMaintenanceComposeTheme(forceDark = true) {
                // collectAsStateWithLifecycle collects only while the activity is at least
                // STARTED, so the screen stops receiving state while it is in the background.
                val state by viewModel.uiState.collectAsStateWithLifecycle()
                TechnicianSafetyStudyScreen(
                    uiState = state,
                    onBack = { finish() },
                    onRefresh = viewModel::refresh,
                    onSelectTab = viewModel::selectTab,
                    onOpenStudy = viewModel::startOrOpenStudy,
                    onCloseDetail = viewModel::closeDetail,
                    onUpdateDraft = viewModel::updateDraft,
                    onUpdateChecklistItem = viewModel::updateChecklistItem,
                    onAddChecklistItem = viewModel::addChecklistItem,
                    onRemoveChecklistItem = viewModel::removeChecklistItem,
                    onSaveDraft = viewModel::saveDraft,
                    onComplete = viewModel::completeStudy,
                    onDismissMessage = viewModel::dismissMessage,
                )
            }
        }

        // This runs on every onCreate, including recreations where the view model already exists,
        // and comes after the event collector and content have been set up.
        viewModel.initialize()
    }

    private fun observeEvents() {
        lifecycleScope.launch {
            // Collection is cancelled when the activity stops and restarts when it starts again,
            // so navigation and toasts never fire while the screen is hidden.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.events.collect { event ->
                    when (event) {
                        TechnicianSafetyStudyUiEvent.SessionExpired -> {
                            // Logging out happens before login opens, and finish then removes this
                            // screen from the back stack so Back cannot return to it.
                            authRepository.logout()
                            startActivity(Intent(this@TechnicianSafetyStudyActivity, LoginActivity::class.java))
                            finish()
                        }
                        is TechnicianSafetyStudyUiEvent.ToastMessage -> {
                            Toast.makeText(this@TechnicianSafetyStudyActivity, event.message, Toast.LENGTH_LONG).show()
                        }
                    }
                }
            }
        }
    }

    private class Factory(
        private val authSource: AuthRepositorySource,
        private val repository: TechnicianSafetyStudyRepository,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Only TechnicianSafetyStudyViewModel or a supertype of it is accepted; any other
            // requested class reaches the throw below.
            if (modelClass.isAssignableFrom(TechnicianSafetyStudyViewModel::class.java)) {
                return TechnicianSafetyStudyViewModel(authSource, repository) as T
            }
            throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
        }
    }

    companion object {
        /**
         * Gives callers a ready Intent without naming this class themselves; the given context is
         * used only to build the Intent.
         */
        fun intent(context: Context): Intent = Intent(context, TechnicianSafetyStudyActivity::class.java)
    }
}

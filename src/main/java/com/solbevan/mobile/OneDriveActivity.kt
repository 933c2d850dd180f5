/*
 * Hosts the OneDrive browser screen. It builds the session manager, API service and both
 * repositories by hand, gets a OneDriveViewModel through a private factory, and draws the view
 * model's UI state with Compose. Folder taps go to the view model, while file and breadcrumb taps
 * open their web URL in an outside viewer. A coroutine collects view model events and, on session
 * expiry, logs out and hands over to the login screen. Event collection starts before initialize()
 * is called, so events sent during setup are not missed.
 */
package com.solbevan.mobile

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.getValue
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.solbevan.mobile.data.remote.RemoteApiService
import com.solbevan.mobile.data.repository.AuthRepository
import com.solbevan.mobile.data.repository.OneDriveRepository
import com.solbevan.mobile.presentation.shared.SessionManager
import kotlinx.coroutines.launch

class OneDriveActivity : AppCompatActivity() {

    private lateinit var authRepository: AuthRepository
    private lateinit var viewModel: OneDriveViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // One SessionManager and one RemoteApiService instance are passed to both repositories.
        val sessionManager = SessionManager(this)
        val remoteApiService = RemoteApiService()
        authRepository = AuthRepository(remoteApiService, sessionManager)
        val oneDriveRepository = OneDriveRepository(this, remoteApiService, sessionManager)

        // ViewModelProvider returns the stored view model after a configuration change, so the
        // factory runs only when none exists yet for this activity.
        viewModel = ViewModelProvider(
            this,
            Factory(authRepository, oneDriveRepository)
        )[OneDriveViewModel::class.java]

        observeEvents()

        setContent {
            val state by viewModel.uiState.collectAsStateWithLifecycle()
            OneDriveScreen(
                state = state,
                onBack = { finish() },
                onRefresh = viewModel::refresh,
                onOpenParent = viewModel::openParentFolder,
                onOpenBreadcrumb = { url ->
                    if (url.isNotBlank()) {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    }
                },
                onOpenItem = { item ->
                    if (item.isFolder) {
                        viewModel.openFolder(item)
                    } else if (item.webUrl.isNotBlank()) {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(item.webUrl)))
                    }
                }
            )
        }

        // Runs on every onCreate, including after recreation, even when the retained view model
        // already holds state.
        viewModel.initialize()
    }

    private fun observeEvents() {
        lifecycleScope.launch {
            // Collection is cancelled when the activity drops below STARTED and restarts when it
            // returns, so events are handled only while it is visible.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.events.collect { event ->
                    if (event is OneDriveEvent.SessionExpired) {
                        // The session is cleared before LoginActivity starts, and finish() takes
                        // this screen off the back stack.
                        authRepository.logout()
                        startActivity(Intent(this@OneDriveActivity, LoginActivity::class.java))
                        finish()
                    }
                }
            }
        }
    }

    private class Factory(
        private val authRepository: AuthRepository,
        private val repository: OneDriveRepository
    ) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // isAssignableFrom also accepts a request for a supertype of OneDriveViewModel; any
            // other class throws.
            if (modelClass.isAssignableFrom(OneDriveViewModel::class.java)) {
                @Suppress("UNCHECKED_CAST")
                return OneDriveViewModel(
                    authRepository = authRepository,
                    repository = repository
                ) as T
            }
            throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
        }
    }
}

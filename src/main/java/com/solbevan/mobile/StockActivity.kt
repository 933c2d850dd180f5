/*
 * Hosts the stock screen: builds the auth and stock repositories around one shared SessionManager,
 * obtains a StockViewModel through a private factory, and renders StockScreen with its state.
 * Every UI callback goes straight to a ViewModel method, so all stock logic sits in the ViewModel.
 * One-off events (session expiry, toasts) are collected separately from the screen state and
 * handled here. Barcode scans come back through an activity-result launcher and are passed into
 * the ViewModel as an article number.
 */
package com.solbevan.mobile

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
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
import com.solbevan.mobile.data.repository.StockRepository
import com.solbevan.mobile.presentation.shared.AndroidMaintenanceComposeTheme
import com.solbevan.mobile.presentation.shared.SessionManager
import com.solbevan.mobile.presentation.stock.StockScreen
import com.solbevan.mobile.presentation.stock.StockUiEvent
import com.solbevan.mobile.presentation.stock.StockViewModel
import kotlinx.coroutines.launch

class StockActivity : AppCompatActivity() {
    /**
     * Kept as a field rather than a local because the session-expiry handler in observeEvents must
     * call logout on it.
     */
    private lateinit var authRepository: AuthRepository
    /**
     * Assigned in onCreate; the scan callback and the event collector both read it, and neither
     * can run before onCreate has set it.
     */
    private lateinit var viewModel: StockViewModel

    /**
     * Registered as a field initializer because result launchers must be registered before the
     * activity reaches STARTED. A missing result intent or extra turns into an empty string via
     * orEmpty.
     */
    private val scannerLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        val scannedArticleNumber = result.data?.getStringExtra("extra_article_number").orEmpty()
        // A cancelled scan or a scan with no article number ends up blank and is ignored, so the
        // current search or draft is left unchanged.
        if (scannedArticleNumber.isNotBlank()) {
            viewModel.applyScannedArticleNumber(scannedArticleNumber)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so the delegate applies night mode while the activity is being
        // created, matching the forced dark theme below.
        delegate.localNightMode = AppCompatDelegate.MODE_NIGHT_YES
        super.onCreate(savedInstanceState)

        // One SessionManager instance is handed to both repositories, so the auth and stock code
        // work with the same session.
        val sessionManager = SessionManager(this)
        authRepository = AuthRepository(RemoteApiService(), sessionManager)
        val authRepositorySource = AuthRepositorySource(authRepository)
        val stockRepository = StockRepository(applicationContext, sessionManager)

        // ViewModelProvider returns the retained instance after a configuration change, so the
        // factory, and the repositories passed to it, are only used when no StockViewModel exists
        // yet.
        viewModel = ViewModelProvider(
            this,
            Factory(authRepositorySource, stockRepository),
        )[StockViewModel::class.java]

        // Called before setContent; collection only actually runs while the activity is at least
        // STARTED.
        observeEvents()

        setContent {
            AndroidMaintenanceComposeTheme(forceDark = true) {
                // Collection of uiState pauses below STARTED, and each new value recomposes
                // StockScreen.
                val state by viewModel.uiState.collectAsStateWithLifecycle()
                StockScreen(
                    state = state,
                    onBackClick = ::finish,
                    onRefreshClick = viewModel::refresh,
                    onSelectTab = viewModel::selectTab,
                    onSelectScope = viewModel::selectScope,
                    onSearchChange = viewModel::updateSearchQuery,
                    onSelectSort = viewModel::updateSortOption,
                    onToggleSortDirection = viewModel::updateSortDirection,
                    onLoadMore = viewModel::loadMoreItems,
                    onOpenProduct = viewModel::openArticle,
                    onOpenProductImage = viewModel::openItemImagePreview,
                    onOpenMovementArticleImage = viewModel::openMovementImagePreview,
                    onCloseImagePreview = viewModel::closeImagePreview,
                    onCloseProduct = viewModel::closeArticle,
                    onProductDraftChange = viewModel::updateArticleDraft,
                    onSaveProduct = viewModel::saveArticle,
                    onOpenMovementEditor = viewModel::openMovementEditor,
                    onCloseMovementEditor = viewModel::closeMovementEditor,
                    onMovementTypeSelected = viewModel::updateMovementType,
                    onMovementSourceChanged = viewModel::updateMovementSourceStore,
                    onMovementDestinationChanged = viewModel::updateMovementDestinationStore,
                    onStartMovementArticleSelection = viewModel::startMovementArticleSelection,
                    onCancelMovementArticleSelection = viewModel::cancelMovementArticleSelection,
                    onMovementArticleQueryChanged = viewModel::updateMovementArticleQuery,
                    onMovementArticleClicked = viewModel::selectMovementArticle,
                    onMovementQuantityChanged = viewModel::updateMovementQuantity,
                    onAddMovementArticle = viewModel::addMovementArticleToDraft,
                    onMovementDraftChanged = viewModel::updateMovementDraftArticleQuantity,
                    onRemoveMovementDraftArticle = viewModel::removeMovementDraftArticle,
                    onToggleCreateNewArticle = viewModel::toggleCreateNewArticle,
                    onMovementArticleDraftChanged = viewModel::updateMovementArticleDraft,
                    onSubmitMovement = viewModel::submitMovement,
                    onOpenBarcodeScanner = {
                        scannerLauncher.launch(Intent(this, StockBarcodeScannerActivity::class.java))
                    },
                    onLoadMoreMovements = viewModel::loadMoreMovements,
                    onMovementFilterQueryChanged = viewModel::updateMovementFilterQuery,
                    onMovementFilterTypeChanged = viewModel::updateMovementFilterType,
                    onMovementFilterStoreChanged = viewModel::updateMovementFilterStore,
                    onMovementFilterDateChanged = viewModel::updateMovementFilterDate,
                    onMovementFilterTechnicianChanged = viewModel::updateMovementFilterTechnician,
                    onApplyMovementFilters = viewModel::applyMovementFilters,
                    onReconcileDiscrepancy = viewModel::reconcileDiscrepancy,
                )
            }
        }

        // Runs on every onCreate, including after recreation, when the ViewModel it reaches may be
        // the retained one.
        viewModel.initialize()
    }

    private fun observeEvents() {
        lifecycleScope.launch {
            // The block is cancelled when the activity stops and started again on each return to
            // STARTED, so toasts and navigation are not handled while it is in the background.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.events.collect { event ->
                    when (event) {
                        // Logout clears the session, then LoginActivity opens and this activity
                        // finishes so Back cannot return to the stock screen.
                        StockUiEvent.SessionExpired -> {
                            authRepository.logout()
                            startActivity(Intent(this@StockActivity, LoginActivity::class.java))
                            finish()
                        }
                        is StockUiEvent.ToastMessage -> {
                            Toast.makeText(this@StockActivity, event.message, Toast.LENGTH_LONG).show()
                        }
                    }
                }
            }
        }
    }

    /**
     * Needed because StockViewModel takes constructor arguments, which the default provider
     * factory cannot supply.
     */
    private class Factory(
        private val authSource: AuthRepositorySource,
        private val repository: StockRepository,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // The cast to T is unchecked but only reached when the requested class accepts a
            // StockViewModel.
            if (modelClass.isAssignableFrom(StockViewModel::class.java)) {
                return StockViewModel(authSource, repository) as T
            }
            // Any other ViewModel class requested through this factory fails immediately instead
            // of returning a wrong type.
            throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
        }
    }
}

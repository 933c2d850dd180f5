/*
 * Hosts the technician's isolated maintenance report screen, wiring its repositories and view
 * model by hand and rendering the view model's state with Compose. Screen callbacks go either
 * straight to the view model or to system launchers for the gallery, camera, camera permission and
 * barcode scanner. Each launcher hands its result back to the view model, which owns all report
 * state. The activity itself only draws uiState and reacts to one-off events. In onCreate, event
 * observation starts first, then the content is set, and initialize is called last.
 */
package com.solbevan.mobile

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.core.content.ContextCompat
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
import com.solbevan.mobile.data.repository.TechnicianIsolatedReportRepository
import com.solbevan.mobile.presentation.shared.AndroidMaintenanceComposeTheme
import com.solbevan.mobile.presentation.shared.SessionManager
import com.solbevan.mobile.presentation.technical.LocalTechnicalDataWriteActions
import com.solbevan.mobile.presentation.technical.TechnicalDataWriteActions
import com.solbevan.mobile.presentation.technician.TechnicianIsolatedReportScreen
import com.solbevan.mobile.presentation.technician.TechnicianIsolatedReportUiEvent
import com.solbevan.mobile.presentation.technician.TechnicianIsolatedReportViewModel
import com.solbevan.mobile.presentation.technician.TechnicianMaintenancePhotoProcessor
import kotlinx.coroutines.launch

class TechnicianIsolatedReportActivity : AppCompatActivity() {
    companion object {
        /**
         * Builds an explicit intent with no extras, so nothing needs to be passed in to open this
         * screen.
         */
        fun intent(context: Context): Intent {
            return Intent(context, TechnicianIsolatedReportActivity::class.java)
        }
    }

    /**
     * Assigned in onCreate before any launcher callback or event collector can run, and every
     * launcher callback below dereferences it.
     */
    private lateinit var viewModel: TechnicianIsolatedReportViewModel
    /**
     * Kept as a field only so the SessionExpired branch can call logout on it.
     */
    private lateinit var authRepository: AuthRepository

    /**
     * Launchers must be registered before the activity reaches STARTED, which is why all four are
     * field initializers. The uri list, which is empty when the picker is cancelled, is forwarded
     * unchanged.
     */
    private val photoPickerLauncher = registerForActivityResult(
        ActivityResultContracts.GetMultipleContents()
    ) { uris ->
        viewModel.processPhotoUris(uris)
    }

    /**
     * TakePicturePreview yields a small Bitmap, or null when the user backs out, and that null is
     * forwarded as is.
     */
    private val cameraPreviewLauncher = registerForActivityResult(
        ActivityResultContracts.TakePicturePreview()
    ) { bitmap ->
        viewModel.processCameraBitmap(bitmap)
    }

    /**
     * The result code is not checked. A missing intent or missing extra becomes an empty string,
     * so a cancelled scan still calls applyScannedMaterialArticle with "".
     */
    private val materialScannerLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        viewModel.applyScannedMaterialArticle(
            result.data?.getStringExtra("extra_article_number").orEmpty()
        )
    }

    /**
     * Only launched from launchCamera when CAMERA is not yet granted. On grant it opens the
     * preview camera at once, so the user does not tap again.
     */
    private val cameraPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            cameraPreviewLauncher.launch(null)
        } else {
            Toast.makeText(this, "Permission camera refusee.", Toast.LENGTH_LONG).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so the night configuration applies from creation. With
        // forceDark below, the screen renders dark regardless of the system setting.
        delegate.localNightMode = AppCompatDelegate.MODE_NIGHT_YES
        super.onCreate(savedInstanceState)
        val sessionManager = SessionManager(this)
        // One api service and one session manager are shared by the auth, report and
        // technical-data repositories.
        val apiService = RemoteApiService()
        authRepository = AuthRepository(apiService, sessionManager)
        val repository = TechnicianIsolatedReportRepository(
            applicationContext,
            apiService,
            sessionManager,
        )
        val technicalDataRepository = TechnicalDataRepository(apiService, sessionManager)
        // Write actions are chosen once from the user current at creation and are not re-evaluated
        // later in this activity's life.
        val technicalDataWriteActions = TechnicalDataWriteActions.forUser(sessionManager.getCurrentUser(), technicalDataRepository)
        val authUserSource = AuthRepositorySource(authRepository)
        val photoProcessor = TechnicianMaintenancePhotoProcessor(applicationContext)
        // ViewModelProvider returns a stored instance after a configuration change, so the
        // factory, and the repositories passed to it, are only used when none exists yet.
        viewModel = ViewModelProvider(
            this,
            Factory(authUserSource, repository, photoProcessor),
        )[TechnicianIsolatedReportViewModel::class.java]

        // Started before setContent and initialize, so the collector is in place before the view
        // model is asked to load.
        observeEvents()

        setContent {
            AndroidMaintenanceComposeTheme(forceDark = true) {
                // Makes the write actions available to every composable inside the report screen
                // without threading them through parameters.
                CompositionLocalProvider(
                    LocalTechnicalDataWriteActions provides technicalDataWriteActions,
                ) {
                    // Collection pauses while the activity is below STARTED and resumes with the
                    // latest state.
                    val state by viewModel.uiState.collectAsStateWithLifecycle()
                    // onLoadTechnicalData calls the repository directly and bypasses the view
                    // model. onBack simply finishes the activity.
                    TechnicianIsolatedReportScreen(
                        state = state,
                        onBack = { finish() },
                        onLoadTechnicalData = technicalDataRepository::loadTechnicalData,
                        onRefresh = viewModel::refresh,
                        onOpenInstallationSearch = viewModel::openInstallationSearch,
                        onCloseToMain = viewModel::closeToMain,
                        onSearchQueryChange = viewModel::updateSearchQuery,
                        onOpenReportForInstallation = viewModel::openReportForInstallation,
                        onDraftInstallationChange = viewModel::updateDraft,
                        onMaterialQueryChange = viewModel::updateMaterialQuery,
                        onMaterialQuantityChange = viewModel::updateMaterialQuantity,
                        onMaterialArticleSelected = viewModel::selectMaterialArticle,
                        onScanMaterialArticle = {
                            materialScannerLauncher.launch(
                                Intent(
                                    this@TechnicianIsolatedReportActivity,
                                    StockBarcodeScannerActivity::class.java,
                                ),
                            )
                        },
                        onAddMaterialLine = viewModel::addMaterialLine,
                        onRemoveMaterialLine = viewModel::removeMaterialLine,
                        onPickFromGallery = {
                            photoPickerLauncher.launch("image/*")
                        },
                        onOpenCamera = { launchCamera() },
                        onRemovePhoto = viewModel::removePhoto,
                        onSubmitReport = viewModel::submitReport,
                        onDismissError = viewModel::dismissErrorMessage,
                        onDismissSuccess = viewModel::dismissSuccessMessage,
                    )
                }
            }
        }

        // Runs on every onCreate, including after rotation with the retained view model.
        viewModel.initialize()
    }

    /**
     * Permission is checked at tap time. When granted, the preview opens with a null input;
     * otherwise a request is made and its callback decides.
     */
    private fun launchCamera() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            cameraPreviewLauncher.launch(null)
        } else {
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    private fun observeEvents() {
        lifecycleScope.launch {
            // Collection is cancelled on stop and restarted on start, so toasts and navigation
            // only happen while the screen is visible.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.events.collect { event ->
                    when (event) {
                        // Logs out, opens login, then finishes so that back navigation does not
                        // return to this report.
                        TechnicianIsolatedReportUiEvent.SessionExpired -> {
                            authRepository.logout()
                            startActivity(
                                Intent(
                                    this@TechnicianIsolatedReportActivity,
                                    LoginActivity::class.java,
                                ),
                            )
                            finish()
                        }

                        is TechnicianIsolatedReportUiEvent.ToastMessage -> {
                            Toast.makeText(
                                this@TechnicianIsolatedReportActivity,
                                event.message,
                                Toast.LENGTH_LONG,
                            ).show()
                        }
                    }
                }
            }
        }
    }

    private class Factory(
        private val authSource: AuthRepositorySource,
        private val repository: TechnicianIsolatedReportRepository,
        private val photoProcessor: TechnicianMaintenancePhotoProcessor,
    ) : ViewModelProvider.Factory {
        /**
         * The cast is unchecked but only reached after the isAssignableFrom guard.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            if (modelClass.isAssignableFrom(TechnicianIsolatedReportViewModel::class.java)) {
                return TechnicianIsolatedReportViewModel(
                    authSource = authSource,
                    repository = repository,
                    photoProcessor = photoProcessor,
                ) as T
            }
            // Any other ViewModel class requested through this factory fails immediately.
            throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
        }
    }
}

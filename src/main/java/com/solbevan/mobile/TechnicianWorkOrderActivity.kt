/*
 * Hosts the technician work-order screen, a dark-themed Compose UI whose callbacks go straight to
 * a TechnicianWorkOrderViewModel, while the activity handles the parts that need it: gallery,
 * camera, camera permission, barcode-scanner results and navigation. onCreate builds one
 * SessionManager and one RemoteApiService, shares them across the auth, work-order and
 * technical-data repositories, and hands these to the view model through a private Factory. The UI
 * reads the view model's uiState. The activity collects its one-off events to show toasts or, when
 * the session expires, log out and switch to the login screen.
 */
package com.solbevan.mobile

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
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
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.solbevan.mobile.data.remote.RemoteApiService
import com.solbevan.mobile.data.repository.AuthRepository
import com.solbevan.mobile.data.repository.AuthRepositorySource
import com.solbevan.mobile.data.repository.TechnicalDataRepository
import com.solbevan.mobile.data.repository.TechnicianWorkOrderRepository
import com.solbevan.mobile.presentation.shared.AndroidMaintenanceComposeTheme
import com.solbevan.mobile.presentation.shared.SessionManager
import com.solbevan.mobile.presentation.technical.LocalTechnicalDataWriteActions
import com.solbevan.mobile.presentation.technical.TechnicalDataWriteActions
import com.solbevan.mobile.presentation.technician.TechnicianMaintenancePhotoProcessor
import com.solbevan.mobile.presentation.technician.TechnicianWorkOrderScreen
import com.solbevan.mobile.presentation.technician.TechnicianWorkOrderUiEvent
import com.solbevan.mobile.presentation.technician.TechnicianWorkOrderViewModel
import kotlinx.coroutines.launch

class TechnicianWorkOrderActivity : AppCompatActivity() {

    /**
     * Both are assigned in onCreate. The result callbacks below read viewModel, so they rely on
     * onCreate having run before any launched picker or scanner returns.
     */
    private lateinit var viewModel: TechnicianWorkOrderViewModel
    private lateinit var authRepository: AuthRepository

    // Photo picker : galerie
    private val photoPickerLauncher = registerForActivityResult(
        ActivityResultContracts.GetMultipleContents()
    ) { uris: List<Uri> ->
        viewModel.processPhotoUris(uris)
    }

    // Photo camera : appareil photo
    private val cameraPreviewLauncher = registerForActivityResult(
        ActivityResultContracts.TakePicturePreview()
    ) { bitmap: Bitmap? ->
        viewModel.processCameraBitmap(bitmap)
    }

    // Scan matériel : retourne l'article scanné
    private val materialScannerLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val scanned = result.data?.getStringExtra("extra_article_number")
        // A cancelled scan, or a result without the article extra, reaches the view model as an
        // empty string rather than null.
        viewModel.applyScannedMaterialArticle(scanned.orEmpty())
    }

    // Permission caméra
    private val cameraPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted: Boolean ->
        if (granted) {
            // TakePicturePreview takes no input, so null is passed. The captured Bitmap arrives in
            // cameraPreviewLauncher's callback.
            cameraPreviewLauncher.launch(null)
        } else {
            Toast.makeText(this, "Permission camera refusee.", Toast.LENGTH_LONG).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so the forced night mode is already in place when the delegate
        // creates the activity, matching forceDark in the theme below.
        delegate.localNightMode = AppCompatDelegate.MODE_NIGHT_YES
        super.onCreate(savedInstanceState)

        // These two instances are shared by every repository built here, so they all see the same
        // session.
        val sessionManager = SessionManager(this)
        val apiService = RemoteApiService()
        authRepository = AuthRepository(apiService, sessionManager)
        val workOrderRepository = TechnicianWorkOrderRepository(
            context = applicationContext,
            api = apiService,
            sessionManager = sessionManager,
        )
        val technicalDataRepository = TechnicalDataRepository(
            api = apiService,
            sessionManager = sessionManager,
        )
        // Write actions are chosen once, from the user stored at creation time, and are provided
        // to the whole Compose tree below.
        val technicalDataWriteActions = TechnicalDataWriteActions.forUser(sessionManager.getCurrentUser(), technicalDataRepository)

        // ViewModelProvider returns the existing view model after a configuration change, so the
        // Factory, and the repositories passed to it, are used only when no instance exists yet
        // for this activity.
        viewModel = ViewModelProvider(
            this,
            Factory(
                authSource = AuthRepositorySource(authRepository),
                repository = workOrderRepository,
                photoProcessor = TechnicianMaintenancePhotoProcessor(applicationContext),
            ),
        )[TechnicianWorkOrderViewModel::class.java]

        // Started before setContent so the event collection is set up before the UI and the
        // initialize call can produce events.
        observeEvents()

        setContent {
            AndroidMaintenanceComposeTheme(
                forceDark = true,
            ) {
                CompositionLocalProvider(
                    LocalTechnicalDataWriteActions provides technicalDataWriteActions,
                ) {
                    // Each new uiState value triggers recomposition, and collection stops while
                    // the activity is below STARTED.
                    val uiState by viewModel.uiState.collectAsStateWithLifecycle()

                    TechnicianWorkOrderScreen(
                        uiState = uiState,
                        onBack = { finish() },
                        loadTechnicalData = technicalDataRepository::loadTechnicalData,
                        onRefresh = viewModel::refresh,
                        onSelectTab = viewModel::selectTab,
                        onOpenWorkOrder = viewModel::openDetail,
                        onCloseDetail = viewModel::closeDetail,
                        onUpdateReportDraft = viewModel::updateReportDraft,
                        onUpdateChecklistItem = viewModel::updateChecklistItem,
                        onSubmitReport = viewModel::submitReport,
                        onOpenCreatePanel = viewModel::openCreatePanel,
                        onCloseCreatePanel = viewModel::closeCreatePanel,
                        onCreateQueryChange = viewModel::updateCreateQuery,
                        onCreateReasonChange = viewModel::updateCreateReason,
                        onCreateContactNameChange = viewModel::updateCreateContactName,
                        onCreateClientContactChange = viewModel::updateCreateClientContact,
                        onCreateAssignedOperatorChange = viewModel::updateCreateAssignedOperator,
                        onCreateWorkOrder = viewModel::createWorkOrder,
                        onUpdateMaterialDraft = viewModel::updateMaterialArticle,
                        onUpdateMaterialLabel = viewModel::updateMaterialLabel,
                        onUpdateMaterialQuantity = viewModel::updateMaterialQuantity,
                        onSelectMaterialSuggestion = viewModel::selectMaterialArticle,
                        onScanMaterialArticle = {
                            materialScannerLauncher.launch(
                                Intent(this, StockBarcodeScannerActivity::class.java)
                            )
                        },
                        onAddMaterial = viewModel::addMaterialLine,
                        onRemoveMaterial = viewModel::removeMaterialLine,
                        onPickFromGallery = { photoPickerLauncher.launch("image/*") },
                        onTakePhotoCamera = ::launchCamera,
                        onRemovePhoto = viewModel::removePhoto,
                        onDismissError = viewModel::dismissErrorMessage,
                        onDismissSuccess = viewModel::dismissSuccessMessage,
                    )
                }
            }
        }

        // Runs on every onCreate, including after recreation with a retained view model, and only
        // after the content and event collection are set up.
        viewModel.initialize()
    }

    /**
     * If permission is already granted, the preview capture opens at once. Otherwise the system
     * dialog is shown, and cameraPermissionLauncher opens the camera only if the user grants it.
     */
    private fun launchCamera() {
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            cameraPreviewLauncher.launch(null)
        } else {
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    private fun observeEvents() {
        lifecycleScope.launch {
            // Collection is cancelled when the activity drops below STARTED and restarts when it
            // returns. Events are therefore handled only while the activity is visible.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.events.collect { event ->
                    when (event) {
                        // Logout runs before the login screen is opened. finish() removes this
                        // screen so Back does not return to an expired session.
                        TechnicianWorkOrderUiEvent.SessionExpired -> {
                            authRepository.logout()
                            startActivity(Intent(this@TechnicianWorkOrderActivity, LoginActivity::class.java))
                            finish()
                        }
                        is TechnicianWorkOrderUiEvent.ToastMessage -> {
                            Toast.makeText(
                                this@TechnicianWorkOrderActivity,
                                event.message,
                                Toast.LENGTH_LONG,
                            ).show()
                        }
                        else -> Unit
                    }
                }
            }
        }
    }

    /**
     * Carries the dependencies that TechnicianWorkOrderViewModel needs into ViewModelProvider,
     * which can only build view models through a factory.
     */
    private class Factory(
        private val authSource: AuthRepositorySource,
        private val repository: TechnicianWorkOrderRepository,
        private val photoProcessor: TechnicianMaintenancePhotoProcessor,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // The unchecked cast holds because only a class assignable from
            // TechnicianWorkOrderViewModel reaches it.
            if (modelClass.isAssignableFrom(TechnicianWorkOrderViewModel::class.java)) {
                return TechnicianWorkOrderViewModel(
                    authSource = authSource,
                    repository = repository,
                    photoProcessor = photoProcessor,
                ) as T
            }
            // Any other requested view model type fails immediately instead of returning an
            // unrelated instance.
            throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
        }
    }

    companion object {
        /**
         * Builds an explicit intent with no extras. Everything the screen needs is rebuilt in
         * onCreate from the session and the repositories.
         */
        fun intent(context: Context): Intent = Intent(context, TechnicianWorkOrderActivity::class.java)
    }
}

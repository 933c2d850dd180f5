/*
 * Runs the technician intervention screen. onCreate builds the session manager, API service and
 * repositories, gets the view model through the private Factory, and renders a Compose screen
 * whose callbacks all go to that view model. Results from the gallery, camera and barcode scanner
 * launchers are passed into the view model. One-shot events come back the other way through
 * observeEvents: session expiry, toasts and the return home. The launchers are fields so they are
 * registered before the activity starts, as the activity result API requires; their callbacks rely
 * on viewModel having been assigned in onCreate.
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
import com.solbevan.mobile.data.repository.TechnicianInterventionRepository
import com.solbevan.mobile.presentation.shared.AndroidMaintenanceComposeTheme
import com.solbevan.mobile.presentation.shared.SessionManager
import com.solbevan.mobile.presentation.technician.TechnicianMaintenancePhotoProcessor
import com.solbevan.mobile.presentation.technician.TechnicianInterventionScreen
import com.solbevan.mobile.presentation.technician.TechnicianInterventionUiEvent
import com.solbevan.mobile.presentation.technician.TechnicianInterventionViewModel
import kotlinx.coroutines.launch

class TechnicianInterventionActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before any launcher result or event can arrive; reading it earlier
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var viewModel: TechnicianInterventionViewModel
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
        // When the scanner returns no extra, for example after a cancel, an empty article number
        // is passed rather than null.
        viewModel.applyScannedMaterialArticle(scanned.orEmpty())
    }

    // Permission caméra
    private val cameraPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted: Boolean ->
        if (granted) {
            // Reached only after the user grants the permission; a preview capture takes no input,
            // and its Bitmap comes back null when the user cancels.
            cameraPreviewLauncher.launch(null)
        } else {
            Toast.makeText(this, "Permission camera refusee.", Toast.LENGTH_LONG).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so the activity starts in dark mode instead of switching after
        // creation; it matches forceDark = true in setContent.
        delegate.localNightMode = AppCompatDelegate.MODE_NIGHT_YES
        super.onCreate(savedInstanceState)

        val sessionManager = SessionManager(this)
        val apiService = RemoteApiService()
        authRepository = AuthRepository(apiService, sessionManager)
        // These objects are rebuilt on every onCreate, while a view model kept across a
        // configuration change holds the ones it was first created with. This instance's
        // authRepository is still the one used for logout in observeEvents.
        val interventionRepository = TechnicianInterventionRepository(
            context = applicationContext,
            api = apiService,
            sessionManager = sessionManager,
        )

        // ViewModelProvider returns the existing instance after a configuration change, and
        // Factory runs only when none exists.
        viewModel = ViewModelProvider(
            this,
            Factory(
                authSource = AuthRepositorySource(authRepository),
                repository = interventionRepository,
                photoProcessor = TechnicianMaintenancePhotoProcessor(applicationContext),
            ),
        )[TechnicianInterventionViewModel::class.java]

        // Collection starts only once the activity reaches STARTED, not at this call.
        observeEvents()

        setContent {
            AndroidMaintenanceComposeTheme(forceDark = true) {
                // Collection pauses below STARTED, so the screen reads the latest state again when
                // it comes back.
                val uiState by viewModel.uiState.collectAsStateWithLifecycle()

                TechnicianInterventionScreen(
                    uiState = uiState,
                    onBack = { finish() },
                    onRefresh = viewModel::refresh,
                    onSelectTab = viewModel::selectTab,
                    onOpenIntervention = viewModel::openDetail,
                    onCloseDetail = viewModel::closeDetail,
                    onUpdateReportDraft = viewModel::updateReportDraft,
                    onSubmitReport = viewModel::submitReport,
                    onMaterialQueryChange = viewModel::updateMaterialArticleQuery,
                    onMaterialQuantityChange = viewModel::updateMaterialQuantity,
                    onSelectMaterialArticle = viewModel::selectMaterialArticle,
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
                    onTransferTargetChange = viewModel::updateTransferTarget,
                    onTransfer = viewModel::transferSelectedIntervention,
                    onOpenCreatePanel = viewModel::openCreatePanel,
                    onCloseCreatePanel = viewModel::closeCreatePanel,
                    onCreateQueryChange = viewModel::updateCreateQuery,
                    onCreateTitleChange = viewModel::updateCreateTitle,
                    onCreateContactNameChange = viewModel::updateCreateContactName,
                    onCreateIntervention = viewModel::createIntervention,
                    onDismissError = viewModel::dismissErrorMessage,
                    onDismissSuccess = viewModel::dismissSuccessMessage,
                )
            }
        }

        // Runs on every onCreate, including after a configuration change where the same view model
        // instance is returned.
        viewModel.initialize()
    }

    /**
     * With the permission already granted the capture opens at once; otherwise the request runs
     * first, and its callback either opens the camera or shows a toast.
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
            // Collection is cancelled when the activity stops and restarts at STARTED, so toasts
            // and navigation happen only while the screen is visible.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.events.collect { event ->
                    when (event) {
                        TechnicianInterventionUiEvent.SessionExpired -> {
                            // The session is cleared before LoginActivity opens, and finish
                            // removes this screen so Back cannot return to it.
                            authRepository.logout()
                            startActivity(Intent(this@TechnicianInterventionActivity, LoginActivity::class.java))
                            finish()
                        }
                        is TechnicianInterventionUiEvent.ToastMessage -> {
                            Toast.makeText(
                                this@TechnicianInterventionActivity,
                                event.message,
                                Toast.LENGTH_LONG,
                            ).show()
                        }
                        // A report saved on the server closes the screen, back to the home screen.
                        TechnicianInterventionUiEvent.NavigateHome -> finish()
                    }
                }
            }
        }
    }

    /**
     * Passes the dependencies built in onCreate to the view model constructor, which the default
     * factory cannot supply.
     */
    private class Factory(
        private val authSource: AuthRepositorySource,
        private val repository: TechnicianInterventionRepository,
        private val photoProcessor: TechnicianMaintenancePhotoProcessor,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Only TechnicianInterventionViewModel is supported. Any other class requested through
            // this Factory throws below.
            if (modelClass.isAssignableFrom(TechnicianInterventionViewModel::class.java)) {
                // The cast is unchecked, but it is only reached when modelClass accepts
                // TechnicianInterventionViewModel.
                return TechnicianInterventionViewModel(
                    authSource = authSource,
                    repository = repository,
                    photoProcessor = photoProcessor,
                ) as T
            }
            throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
        }
    }

    companion object {
        /**
         * The intent carries no extras, so callers need only a Context to open this screen.
         */
        fun intent(context: Context): Intent = Intent(context, TechnicianInterventionActivity::class.java)
    }
}

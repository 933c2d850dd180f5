/*
 * Hosts a maintenance report screen for an installation or a batch, built from launch extras and
 * driven by a ViewModel. onCreate builds the repositories and the ViewModel, starts the event
 * collector, sets the Compose content, and then passes the extras to initialize. The gallery,
 * camera and scanner launchers feed their results back into the ViewModel. ViewModel events come
 * back here to show a toast, log out, or finish with a result. Callers build the launch intent
 * with the companion intent(); the keys it writes are private, and only the result key is public.
 */
package com.solbevan.mobile

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.activity.compose.setContent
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
import com.solbevan.mobile.data.repository.TechnicalDataRepository
import com.solbevan.mobile.data.repository.TechnicianMaintenanceRepository
import com.solbevan.mobile.presentation.shared.AndroidMaintenanceComposeTheme
import com.solbevan.mobile.presentation.shared.SessionManager
import com.solbevan.mobile.presentation.technician.TechnicianMaintenancePhotoProcessor
import com.solbevan.mobile.presentation.technician.TechnicianMaintenanceReportScreen
import com.solbevan.mobile.presentation.technician.TechnicianMaintenanceReportUiEvent
import com.solbevan.mobile.presentation.technician.TechnicianMaintenanceReportViewModel
import java.io.File
import kotlinx.coroutines.launch

/**
 * Hosts the maintenance report of one installation (or of a batch) that the maintenance list
 * opens; a submitted report finishes with its message in [EXTRA_RESULT_MESSAGE].
 */
class TechnicianMaintenanceReportActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate. The session-expired event uses it to log out before LoginActivity
     * opens.
     */
    private lateinit var authRepository: AuthRepository
    /**
     * Assigned in onCreate before observeEvents and setContent, because the launcher callbacks and
     * the event collector all read it.
     */
    private lateinit var viewModel: TechnicianMaintenanceReportViewModel

    /**
     * A cancelled picker yields an empty list, which is passed on unchanged.
     */
    private val photoPickerLauncher = registerForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris: List<Uri> ->
        viewModel.processPhotoUris(uris)
    }

    // The camera preview is written to a cache file so it goes through the same photo path as a
    // picked image.
    private val cameraLauncher = registerForActivityResult(ActivityResultContracts.TakePicturePreview()) { bitmap: Bitmap? ->
        if (bitmap == null) return@registerForActivityResult
        // The millisecond timestamp gives each capture its own cache file, so a second shot does
        // not overwrite the first.
        val file = File(cacheDir, "maintenance_photo_${System.currentTimeMillis()}.jpg")
        // The JPEG is written at quality 90. use closes the stream before the file URI is handed
        // on, so the file is complete when read.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // A one-item list sends the camera shot through the same processPhotoUris path as gallery
        // picks.
        viewModel.processPhotoUris(listOf(Uri.fromFile(file)))
    }

    /**
     * A cancelled scan, or a result without the article extra, reaches the ViewModel as an empty
     * string.
     */
    private val scannerLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        viewModel.handleMaterialScannerResult(result.data?.getStringExtra("extra_article_number").orEmpty())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Night mode is forced before super.onCreate, so the first configuration is already dark.
        delegate.localNightMode = AppCompatDelegate.MODE_NIGHT_YES
        super.onCreate(savedInstanceState)
        // The single SessionManager and RemoteApiService are shared by the auth, maintenance and
        // technical-data repositories.
        val sessionManager = SessionManager(this)
        val apiService = RemoteApiService()
        authRepository = AuthRepository(apiService, sessionManager)
        val repository = TechnicianMaintenanceRepository(applicationContext, apiService, sessionManager)
        // The technical-data repository is never given to the ViewModel. Its loadTechnicalData
        // goes straight to the screen as a callback.
        val technicalDataRepository = TechnicalDataRepository(apiService, sessionManager)
        // After a configuration change, the provider returns the retained ViewModel, and the
        // Factory is used only when none exists yet.
        viewModel = ViewModelProvider(
            this,
            Factory(AuthRepositorySource(authRepository), repository, TechnicianMaintenancePhotoProcessor(this)),
        )[TechnicianMaintenanceReportViewModel::class.java]
        // Collection starts before the content is set, so events emitted during initialize are not
        // missed once the activity is STARTED.
        observeEvents()
        setContent {
            AndroidMaintenanceComposeTheme(forceDark = true) {
                // State collection pauses while the lifecycle is below STARTED.
                val state by viewModel.uiState.collectAsStateWithLifecycle()
                TechnicianMaintenanceReportScreen(
                    uiState = state,
                    onBack = { finish() },
                    onSelectTab = viewModel::selectTab,
                    onSelectBatchInstallation = viewModel::selectBatchInstallation,
                    onLoadTechnicalData = technicalDataRepository::loadTechnicalData,
                    onUpdateFields = viewModel::updateFields,
                    onReplaceChecklist = viewModel::replaceChecklist,
                    onToggleAllChecklist = viewModel::toggleAllChecklist,
                    onMaterialArticleChange = viewModel::updateMaterialArticle,
                    onMaterialLabelChange = viewModel::updateMaterialLabel,
                    onMaterialQuantityChange = viewModel::updateMaterialQuantity,
                    onAddMaterial = viewModel::addMaterialLine,
                    onScanMaterial = ::launchScanner,
                    onPickPhotos = { photoPickerLauncher.launch("image/*") },
                    onTakePhoto = { cameraLauncher.launch(null) },
                    onRemovePhoto = viewModel::removePhoto,
                    onAddReminder = viewModel::addReminder,
                    onReplaceReminders = viewModel::replaceReminders,
                    onAcknowledgeAlerts = viewModel::acknowledgeOpeningAlerts,
                    onDismissError = viewModel::dismissErrorMessage,
                    onSubmit = viewModel::submit,
                )
            }
        }
        // This runs on every onCreate, including recreations. Missing extras fall back to
        // defaults: ids 0, booleans false, an empty batch list, empty history ids. A blank or
        // missing source becomes "local"; for example, source "" is read as "local".
        viewModel.initialize(
            installationId = intent.getLongExtra(EXTRA_INSTALLATION_ID, 0L),
            source = intent.getStringExtra(EXTRA_SOURCE).orEmpty().ifBlank { "local" },
            externalAccess = intent.getBooleanExtra(EXTRA_EXTERNAL_ACCESS, false),
            readOnly = intent.getBooleanExtra(EXTRA_READ_ONLY, false),
            batchInstallationIds = intent.getLongArrayExtra(EXTRA_BATCH_INSTALLATION_IDS)?.toList().orEmpty(),
            templateInstallationId = intent.getLongExtra(EXTRA_TEMPLATE_INSTALLATION_ID, 0L),
            historyEventId = intent.getStringExtra(EXTRA_HISTORY_EVENT_ID).orEmpty(),
            historyReportId = intent.getStringExtra(EXTRA_HISTORY_REPORT_ID).orEmpty(),
        )
    }

    /** The scanner is the stock module's; the scanned article comes back as its result. */
    private fun launchScanner() {
        // The ViewModel is told about the scan, with an empty string, before the scanner opens.
        viewModel.prepareMaterialScanner("")
        // The scanner is started by class name, so it resolves only at run time. If no such
        // activity exists, the catch shows a toast instead of crashing.
        try {
            scannerLauncher.launch(Intent().setClassName(this, "com.solbevan.mobile.StockBarcodeScannerActivity"))
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(this, "Scanner indisponible.", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Events are handled only while the activity is at least STARTED. Collection stops below that
     * and restarts on return.
     */
    private fun observeEvents() {
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.events.collect { event ->
                    when (event) {
                        // Logging out comes first, then the login screen opens. finish() drops
                        // this screen from the back stack.
                        TechnicianMaintenanceReportUiEvent.SessionExpired -> {
                            authRepository.logout()
                            startActivity(Intent(this@TechnicianMaintenanceReportActivity, LoginActivity::class.java))
                            finish()
                        }
                        is TechnicianMaintenanceReportUiEvent.ToastMessage ->
                            Toast.makeText(this@TechnicianMaintenanceReportActivity, event.message, Toast.LENGTH_LONG).show()
                        is TechnicianMaintenanceReportUiEvent.SubmitSuccess -> finishWith(event.message)
                        // A batch with failures stays open on its progress so the errors can be read.
                        is TechnicianMaintenanceReportUiEvent.BatchCompleted ->
                            if (event.hasFailures) {
                                // With failures, no result is set and the activity stays open, so
                                // the caller gets nothing until a later finish.
                                Toast.makeText(this@TechnicianMaintenanceReportActivity, event.message, Toast.LENGTH_LONG).show()
                            } else {
                                // A batch with no failures ends the same way as a single submit.
                                finishWith(event.message)
                            }
                    }
                }
            }
        }
    }

    /**
     * RESULT_OK carries the message under EXTRA_RESULT_MESSAGE. Back or onBack finish without
     * calling this, so no result is set.
     */
    private fun finishWith(message: String) {
        setResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_RESULT_MESSAGE, message))
        finish()
    }

    /**
     * Holds the three dependencies until the provider asks for an instance.
     */
    private class Factory(
        private val authSource: AuthRepositorySource,
        private val repository: TechnicianMaintenanceRepository,
        private val photoProcessor: TechnicianMaintenancePhotoProcessor,
    ) : ViewModelProvider.Factory {
        /**
         * The unchecked cast is reached only after the isAssignableFrom check passes.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            if (modelClass.isAssignableFrom(TechnicianMaintenanceReportViewModel::class.java)) {
                return TechnicianMaintenanceReportViewModel(authSource, repository, photoProcessor) as T
            }
            // Any other ViewModel class asked of this Factory throws.
            throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
        }
    }

    companion object {
        /**
         * Public so the launching screen can read the message from the result intent.
         */
        const val EXTRA_RESULT_MESSAGE = "extra_result_message"
        /**
         * The input keys are private, so the companion intent() is the only way to set them.
         */
        private const val EXTRA_INSTALLATION_ID = "extra_installation_id"
        private const val EXTRA_SOURCE = "extra_source"
        private const val EXTRA_EXTERNAL_ACCESS = "extra_external_access"
        private const val EXTRA_READ_ONLY = "extra_read_only"
        private const val EXTRA_BATCH_INSTALLATION_IDS = "extra_batch_installation_ids"
        private const val EXTRA_TEMPLATE_INSTALLATION_ID = "extra_template_installation_id"
        private const val EXTRA_HISTORY_EVENT_ID = "extra_history_event_id"
        private const val EXTRA_HISTORY_REPORT_ID = "extra_history_report_id"

        /**
         * The batch id list is stored as a LongArray; onCreate reads it back with
         * getLongArrayExtra and toList.
         */
        fun intent(
            context: Context,
            installationId: Long,
            source: String,
            isExternalAccess: Boolean,
            isReadOnly: Boolean,
            batchInstallationIds: List<Long>,
            templateInstallationId: Long,
            historyEventId: String,
            historyReportId: String,
        ): Intent = Intent(context, TechnicianMaintenanceReportActivity::class.java)
            .putExtra(EXTRA_INSTALLATION_ID, installationId)
            .putExtra(EXTRA_SOURCE, source)
            .putExtra(EXTRA_EXTERNAL_ACCESS, isExternalAccess)
            .putExtra(EXTRA_READ_ONLY, isReadOnly)
            .putExtra(EXTRA_BATCH_INSTALLATION_IDS, batchInstallationIds.toLongArray())
            .putExtra(EXTRA_TEMPLATE_INSTALLATION_ID, templateInstallationId)
            .putExtra(EXTRA_HISTORY_EVENT_ID, historyEventId)
            .putExtra(EXTRA_HISTORY_REPORT_ID, historyReportId)
    }
}

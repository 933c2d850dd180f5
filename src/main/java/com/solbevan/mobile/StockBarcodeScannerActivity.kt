/*
 * Shows a camera scanner only once the CAMERA permission is held, either already granted at
 * creation or granted through the launcher, and then sets the Compose content. The screen's
 * PreviewView factory hands the new view to bindCamera, which waits for the CameraX provider on
 * the main executor and binds a preview and an analysis use case. Frames are analysed on a
 * single-thread executor that lives from onCreate to onDestroy. Decoded values come back through
 * onBarcodeDetected, where the delivered flag lets exactly one result through before finishing,
 * while the Fermer button finishes without any result.
 */
package com.solbevan.mobile

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import com.solbevan.mobile.presentation.shared.AndroidMaintenanceComposeTheme
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Scans an article's QR or barcode with the back camera (CameraX preview and analysis, ML Kit
 * decoding) and finishes with the first decoded value in [EXTRA_ARTICLE_NUMBER], as the stock
 * movement editor and the technician material pickers expect. Without the camera permission it
 * closes without a result.
 */
class StockBarcodeScannerActivity : AppCompatActivity() {
    /**
     * A single thread means frames are analysed one at a time, never in parallel.
     */
    private lateinit var analysisExecutor: ExecutorService
    /**
     * Read and written only inside runOnUiThread, so a burst of detections, such as the same code
     * in consecutive frames, yields one result.
     */
    private var delivered = false

    /**
     * Declared as a field initializer because registerForActivityResult must be called before the
     * activity reaches STARTED.
     */
    private val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            showScanner()
        } else {
            // Finishing without setResult leaves the caller with RESULT_CANCELED.
            Toast.makeText(this, "Autorisation caméra refusée.", Toast.LENGTH_LONG).show()
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created before the permission branch because onDestroy shuts it down unconditionally,
        // and an uninitialized lateinit would throw there.
        analysisExecutor = Executors.newSingleThreadExecutor()
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            showScanner()
        } else {
            // The request is asynchronous, so the window has no content until the launcher
            // callback runs.
            permissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        analysisExecutor.shutdown()
    }

    private fun showScanner() {
        // Reached only with the permission held, so no PreviewView, and therefore no camera
        // binding, exists without it.
        setContent {
            AndroidMaintenanceComposeTheme {
                ScannerScreen(onClose = ::finish, bindPreview = ::bindCamera)
            }
        }
    }

    /** Binds the preview and the analysis to this activity's lifecycle once CameraX is ready. */
    private fun bindCamera(previewView: PreviewView) {
        val providerFuture = ProcessCameraProvider.getInstance(this)
        providerFuture.addListener({
            // Catches both a failed provider future and a failed binding, for example when there
            // is no back camera; the activity then stays open with its Fermer button.
            runCatching {
                val provider = providerFuture.get()
                val preview = Preview.Builder().build().also { it.setSurfaceProvider(previewView.surfaceProvider) }
                // KEEP_ONLY_LATEST drops frames that arrive while the analyzer is busy, so slow
                // decoding never builds a queue.
                val analysis = ImageAnalysis.Builder()
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .build()
                    .also { it.setAnalyzer(analysisExecutor, BarcodeAnalyzer(::onBarcodeDetected)) }
                // Clears earlier bindings so that a repeated call does not stack duplicate use
                // cases.
                provider.unbindAll()
                provider.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis)
            }.onFailure {
                Toast.makeText(this, "Caméra indisponible.", Toast.LENGTH_LONG).show()
            }
        }, ContextCompat.getMainExecutor(this))
    }

    /** The analyzer's callback: the first decoded value ends the scan. */
    fun onBarcodeDetected(value: String) {
        runOnUiThread {
            // isFinishing covers a close or an earlier finish that happens between the detection
            // and this runnable.
            if (delivered || isFinishing) return@runOnUiThread
            delivered = true
            // A scan of "A-1042" returns RESULT_OK with extra_article_number = "A-1042".
            setResult(RESULT_OK, Intent().putExtra(EXTRA_ARTICLE_NUMBER, value))
            finish()
        }
    }

    companion object {
        /**
         * The key that callers read the scanned value from.
         */
        const val EXTRA_ARTICLE_NUMBER = "extra_article_number"
    }
}

/**
 * The opt-in is required by TopAppBar.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ScannerScreen(onClose: () -> Unit, bindPreview: (PreviewView) -> Unit) {
    Surface(Modifier.fillMaxSize()) {
        Box(Modifier.fillMaxSize()) {
            // The factory runs when the view is created, which is the moment the camera gets bound
            // to it.
            AndroidView(
                factory = { ctx -> PreviewView(ctx).also { bindPreview(it) } },
                modifier = Modifier.fillMaxSize()
            )
            // Semi-transparent overlay on top of the camera preview
            Column(
                Modifier
                    .fillMaxWidth()
                    .align(Alignment.TopCenter)
                    .background(Color(0x66000000))
                    .padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start
            ) {
                TopAppBar(title = { Text("Scanner") }, navigationIcon = {
                    TextButton(onClick = onClose) { Text("Fermer") }
                })
                // onPrimary keeps the hint readable on the darkened overlay.
                Text(
                    "Cadre le QR ou le code-barres de l'article.",
                    color = MaterialTheme.colorScheme.onPrimary
                )
            }
        }
    }
}

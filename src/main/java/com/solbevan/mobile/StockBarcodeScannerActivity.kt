package com.solbevan.mobile

import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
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

/**
 * Full-screen camera preview with a close action; onClose runs only from the app bar button.
 */
@Composable
private fun ScannerScreen(onClose: () -> Unit, bindPreview: (PreviewView) -> Unit) {
    Surface(Modifier.fillMaxSize()) {
        // Box draws children in declaration order, so the preview stays underneath and the
        // 0x66000000 band (about 40% opaque black) sits on top.
        Box(Modifier.fillMaxSize()) {
            // The factory runs only when the view is created, so bindPreview is not repeated on
            // recomposition.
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
                Text(
                    "Cadre le QR ou le code-barres de l'article.",
                    color = MaterialTheme.colorScheme.onPrimary
                )
            }
        }
    }
}

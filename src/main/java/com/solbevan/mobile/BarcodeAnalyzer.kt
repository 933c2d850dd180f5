/*
 * Passes CameraX analysis frames to ML Kit barcode scanning and hands the raw value of the first
 * barcode with non-blank content to onDetected, once per frame where one is found. Each frame is
 * closed at once when it has no media image, or else only after scanning finishes.
 */
package com.solbevan.mobile

import androidx.camera.core.ExperimentalGetImage
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.common.InputImage

internal class BarcodeAnalyzer(
    private val onDetected: (String) -> Unit
) : ImageAnalysis.Analyzer {
    private val scanner: BarcodeScanner = BarcodeScanning.getClient()

    @androidx.annotation.OptIn(ExperimentalGetImage::class)
    override fun analyze(imageProxy: ImageProxy) {
        val mediaImage = imageProxy.image ?: run {
            imageProxy.close()
            return
        }

        val inputImage = InputImage.fromMediaImage(mediaImage, imageProxy.imageInfo.rotationDegrees)
        scanner.process(inputImage)
            .addOnSuccessListener { barcodes ->
                barcodes.firstOrNull { !it.rawValue.isNullOrBlank() }?.rawValue?.let(onDetected)
            }
            .addOnCompleteListener {
                // This runs after both success and failure, so the frame stays open while ML Kit
                // reads the image and is still released if scanning fails.
                imageProxy.close()
            }
    }
}

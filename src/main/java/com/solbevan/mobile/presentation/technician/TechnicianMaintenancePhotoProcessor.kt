/*
 * Turns a picked image or an in-memory bitmap into a MaintenancePhotoItem that holds a JPEG data
 * URL. process decodes the URI with power-of-two downsampling and recycles that bitmap afterwards.
 * processBitmap leaves the caller's bitmap alone. Both run processBitmapInternal on the IO
 * dispatcher, which scales the image and then re-encodes it smaller and at lower quality until it
 * fits the optional byte limit.
 */
package com.solbevan.mobile.presentation.technician

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Base64
import com.solbevan.mobile.domain.model.MaintenancePhotoItem
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class TechnicianMaintenancePhotoProcessor(context: Context) {
    private val appContext = context.applicationContext

    suspend fun process(
        uri: Uri,
        maxSide: Int = 1600,
        jpegQuality: Int = 72,
        maxDataUrlBytes: Int? = null
    ): MaintenancePhotoItem = withContext(Dispatchers.IO) {
        val bitmap = decodeBitmap(uri) ?: throw IOException("Impossible de lire la photo selectionnee.")

        try {
            processBitmapInternal(
                bitmap = bitmap,
                filename = resolveFilename(uri),
                maxSide = maxSide,
                jpegQuality = jpegQuality,
                maxDataUrlBytes = maxDataUrlBytes
            )
        } finally {
            // The decoded bitmap belongs to this method, so it is recycled here even when
            // processing throws. processBitmapInternal recycles only the copies it scales itself.
            bitmap.recycle()
        }
    }

    /**
     * The caller keeps ownership of bitmap and must recycle it. The defaults here are smaller
     * (1280 px, quality 70).
     */
    suspend fun processBitmap(
        bitmap: Bitmap,
        filename: String = "photo_${System.currentTimeMillis()}.jpg",
        maxSide: Int = 1280,
        jpegQuality: Int = 70,
        maxDataUrlBytes: Int? = null
    ): MaintenancePhotoItem = withContext(Dispatchers.IO) {
        processBitmapInternal(
            bitmap = bitmap,
            filename = filename,
            maxSide = maxSide,
            jpegQuality = jpegQuality,
            maxDataUrlBytes = maxDataUrlBytes
        )
    }

    private fun decodeBitmap(uri: Uri): Bitmap? {
        // The first pass reads only the dimensions without allocating pixels. That stream is
        // consumed, so the second pass opens the URI again.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        appContext.contentResolver.openInputStream(uri)?.use { stream ->
            BitmapFactory.decodeStream(stream, null, bounds)
        }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null

        val options = BitmapFactory.Options().apply {
            // Sampling always targets 1600 px, whatever maxSide was passed to process. The exact
            // size is reached later in resizeBitmap.
            inSampleSize = calculateInSampleSize(bounds.outWidth, bounds.outHeight, 1600)
        }
        return appContext.contentResolver.openInputStream(uri)?.use { stream ->
            BitmapFactory.decodeStream(stream, null, options)
        }
    }

    private fun resizeBitmap(bitmap: Bitmap, maxSide: Int): Bitmap {
        val width = bitmap.width
        val height = bitmap.height
        if (width <= maxSide && height <= maxSide) return bitmap

        // Scales by the longer side and keeps the aspect ratio. For example, 3000x2000 with
        // maxSide 1600 gives a scale of 0.533 and a 1600x1066 result.
        val scale = maxSide.toFloat() / if (width >= height) width.toFloat() else height.toFloat()
        return Bitmap.createScaledBitmap(
            bitmap,
            (width * scale).toInt().coerceAtLeast(1),
            (height * scale).toInt().coerceAtLeast(1),
            true
        )
    }

    private fun processBitmapInternal(
        bitmap: Bitmap,
        filename: String,
        maxSide: Int,
        jpegQuality: Int,
        maxDataUrlBytes: Int?
    ): MaintenancePhotoItem {
        var currentMaxSide = maxSide
        var currentQuality = jpegQuality.coerceIn(10, 100)
        var decoded = resizeBitmap(bitmap, currentMaxSide)
        // resizeBitmap returns the same instance when no scaling is needed, so identity tells
        // whether decoded is a copy owned here. The incoming bitmap is never recycled by this
        // method.
        var hasOwnedScaledCopy = decoded !== bitmap

        try {
            // Shrink quality and size step by step until the data URL fits the limit.
            repeat(8) {
                val bytes = compressJpeg(decoded, currentQuality)
                val dataUrl = "data:image/jpeg;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP)

                // The limit counts the whole data URL, prefix included. Base64 is ASCII, so the
                // UTF-8 size equals the string length. A null limit returns on the first pass.
                if (maxDataUrlBytes == null || dataUrl.toByteArray(Charsets.UTF_8).size <= maxDataUrlBytes) {
                    return MaintenancePhotoItem(
                        id = "photo-${System.currentTimeMillis()}",
                        filename = "${filename.substringBeforeLast('.').ifBlank { "photo" }}.jpg",
                        mime = "image/jpeg",
                        capturedAt = Instant.now().toString(),
                        dataUrl = dataUrl
                    )
                }

                // Each failed pass drops quality by 10, down to 35, and the side by 18%, down to
                // 640. From 72 and 1600, quality goes 62, 52, 42, 35 and the side goes 1312, 1075,
                // 881, 722, 640.
                currentQuality = (currentQuality - 10).coerceAtLeast(35)
                currentMaxSide = (currentMaxSide * 0.82f).toInt().coerceAtLeast(640)
                val resized = resizeBitmap(decoded, currentMaxSide)
                if (hasOwnedScaledCopy && resized !== decoded) decoded.recycle()
                decoded = resized
                hasOwnedScaledCopy = decoded !== bitmap
            }
        } finally {
            // This also runs after the early return, once the data URL string exists, so the last
            // owned copy is released.
            if (hasOwnedScaledCopy) decoded.recycle()
        }

        throw IOException("Photo trop volumineuse apres compression.")
    }

    private fun compressJpeg(bitmap: Bitmap, jpegQuality: Int): ByteArray =
        ByteArrayOutputStream().use { output ->
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality.coerceIn(10, 100), output)) {
                throw IOException("Compression JPEG impossible.")
            }
            output.toByteArray()
        }

    private fun calculateInSampleSize(width: Int, height: Int, maxSide: Int): Int {
        var sampleSize = 1
        var currentWidth = width
        var currentHeight = height
        // Halves until both sides are at most twice maxSide. For example, 6000x4000 with 1600
        // gives a sample size of 2, which decodes to 3000x2000.
        while (currentWidth > maxSide * 2 || currentHeight > maxSide * 2) {
            sampleSize *= 2
            currentWidth /= 2
            currentHeight /= 2
        }
        return sampleSize.coerceAtLeast(1)
    }

    private fun resolveFilename(uri: Uri): String {
        val displayName = runCatching {
            appContext.contentResolver.query(
                uri,
                arrayOf(OpenableColumns.DISPLAY_NAME),
                null,
                null,
                null
            )?.use { cursor ->
                val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (index >= 0 && cursor.moveToFirst()) cursor.getString(index) else null
            }
        }.getOrNull().orEmpty().ifBlank { uri.lastPathSegment.orEmpty() }

        // Only the last extension is dropped, so "a.b.png" becomes "a.b.jpg". A name with no dot
        // is kept whole.
        val basename = displayName.substringBeforeLast('.').trim()
        return if (basename.isBlank()) "photo_${System.currentTimeMillis()}.jpg" else "$basename.jpg"
    }
}

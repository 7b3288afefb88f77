package com.evsadex.sentinel.ocr

import android.graphics.Bitmap
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import kotlinx.coroutines.tasks.await
import kotlin.coroutines.cancellation.CancellationException

/**
 * Recognizes Latin-script text in bitmaps using ML Kit.
 */
class OcrScanner {

    private val latinRecognizer: TextRecognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)

    /**
     * Returns recognized text, or an empty string on failure.
     */
    suspend fun recognize(bitmap: Bitmap): String {
        // Rotation 0 assumes the bitmap is already upright.
        val image = InputImage.fromBitmap(bitmap, 0)
        // Any failure but cancellation becomes an empty string, so callers cannot tell an error
        // from a bitmap with no text.
        return runCatching { latinRecognizer.process(image).await().text }
            .onFailure { if (it is CancellationException) throw it }
            .getOrDefault("")
    }
}

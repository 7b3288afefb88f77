// Stand-in for ML Kit's InputImage, of just the member that OcrScanner calls: ML Kit's recognition
// is native Android code with no JVM build. The bitmap is kept for TextRecognizer to read.
package com.google.mlkit.vision.common

import android.graphics.Bitmap

class InputImage private constructor(val bitmap: Bitmap) {
    companion object {
        /** Only upright images are read, as OcrScanner gives them: [rotationDegrees] is unused. */
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int) = InputImage(bitmap)
    }
}

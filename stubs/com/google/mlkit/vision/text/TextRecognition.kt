// Stand-in for ML Kit's text recognition, of just the members that OcrScanner calls: ML Kit runs
// native Android code with no JVM build, so the recognition is handed to Tess4J over Debian's
// Tesseract (tesseract-ocr, tesseract-ocr-eng) and its English data.
package com.google.mlkit.vision.text

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.awt.image.BufferedImage
import net.sourceforge.tess4j.Tesseract
import net.sourceforge.tess4j.TesseractException

object TextRecognition {
    fun getClient(options: TextRecognizerOptions) = TextRecognizer()
}

class TextRecognizer {
    private val tesseract = Tesseract().apply {
        setDatapath("/usr/share/tesseract-ocr/5/tessdata")
        setLanguage("eng")
    }

    /** A task that completes with the text in the image's pixels, or fails with Tesseract's error. */
    fun process(image: InputImage): Task<Text> {
        val bitmap = image.bitmap
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val picture = BufferedImage(bitmap.width, bitmap.height, BufferedImage.TYPE_INT_RGB)
        picture.setRGB(0, 0, bitmap.width, bitmap.height, pixels, 0, bitmap.width)
        return try {
            Tasks.forResult(Text(tesseract.doOCR(picture)))
        } catch (e: TesseractException) {
            Tasks.forException(e)
        }
    }
}

class Text(val text: String)

// Stand-in for ML Kit's Latin-script recognizer options: the one value that OcrScanner passes.
package com.google.mlkit.vision.text.latin

class TextRecognizerOptions private constructor() {
    companion object {
        val DEFAULT_OPTIONS = TextRecognizerOptions()
    }
}

// Stand-in for ML Kit's bundled Chinese text recognition, which is not served here. The app's
// ocr/ChineseOcr reaches it by reflection under these class and member names; recognition is
// handed on to Debian's tesseract with its Chinese data (tesseract IN.png stdout -l chi_sim).
// A recognition result; ChineseOcr reads the whole text from the field zba.
package com.google.mlkit.vision.text.bundled.common;

public final class RecognizedText {
    private final String zba;

    RecognizedText(String text) {
        zba = text;
    }
}

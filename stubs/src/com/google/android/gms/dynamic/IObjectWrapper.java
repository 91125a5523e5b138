// Stand-in for ML Kit's bundled Chinese text recognition, which is not served here. The app's
// ocr/ChineseOcr reaches it by reflection under these class and member names; recognition is
// handed on to Debian's tesseract with its Chinese data (tesseract IN.png stdout -l chi_sim).
package com.google.android.gms.dynamic;

public interface IObjectWrapper {
}

// Stand-in for ML Kit's bundled Chinese text recognition, which is not served here. The app's
// ocr/ChineseOcr reaches it by reflection under these class and member names; recognition is
// handed on to Debian's tesseract with its Chinese data (tesseract IN.png stdout -l chi_sim).
// Image metadata: format, width, height, rotation and timestamp in microseconds. The stand-in
// reads the size and rotation from the bitmap itself, which ChineseOcr passes upright.
package com.google.android.gms.internal.mlkit_vision_text_bundled_common;

public final class zbnx {
    private final int format;
    private final int width;
    private final int height;
    private final int rotation;
    private final long timestampMicros;

    public zbnx(int format, int width, int height, int rotation, long timestampMicros) {
        this.format = format;
        this.width = width;
        this.height = height;
        this.rotation = rotation;
        this.timestampMicros = timestampMicros;
    }
}

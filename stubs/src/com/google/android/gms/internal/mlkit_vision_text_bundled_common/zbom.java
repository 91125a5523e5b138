// Stand-in for ML Kit's bundled Chinese text recognition, which is not served here. The app's
// ocr/ChineseOcr reaches it by reflection under these class and member names; recognition is
// handed on to Debian's tesseract with its Chinese data (tesseract IN.png stdout -l chi_sim).
// Recognizer options: model config, module, a third name ChineseOcr leaves null, a flag, a
// mode, the language and a second flag. tesseract always runs with chi_sim.
package com.google.android.gms.internal.mlkit_vision_text_bundled_common;

public final class zbom {
    private final String config;
    private final String module;
    private final String third;
    private final boolean firstFlag;
    private final int mode;
    private final String language;
    private final boolean secondFlag;

    public zbom(String config, String module, String third, boolean firstFlag, int mode, String language,
            boolean secondFlag) {
        this.config = config;
        this.module = module;
        this.third = third;
        this.firstFlag = firstFlag;
        this.mode = mode;
        this.language = language;
        this.secondFlag = secondFlag;
    }
}

// Stand-in for ML Kit's bundled Chinese text recognition, which is not served here. The app's
// ocr/ChineseOcr reaches it by reflection under these class and member names; recognition is
// handed on to Debian's tesseract with its Chinese data (tesseract IN.png stdout -l chi_sim).
package com.google.mlkit.vision.text.bundled.common;

import android.content.Context;
import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbom;

public final class BundledTextRecognizerCreator {
    public BundledTextRecognizerCreator() {
    }

    public TesseractTextRecognizer newTextRecognizerWithOptions(IObjectWrapper context, zbom options) {
        Context unwrapped = ObjectWrapper.unwrap(context);
        return new TesseractTextRecognizer(unwrapped);
    }
}

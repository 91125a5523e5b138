// Stand-in for ML Kit's bundled Chinese text recognition, which is not served here. The app's
// ocr/ChineseOcr reaches it by reflection under these class and member names; recognition is
// handed on to Debian's tesseract with its Chinese data (tesseract IN.png stdout -l chi_sim).
// The recognizer: zbc loads it, zbb recognises a wrapped bitmap, zbd releases it.
package com.google.mlkit.vision.text.bundled.common;

import android.content.Context;
import android.graphics.Bitmap;
import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbnx;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class TesseractTextRecognizer {
    private final Context context;
    private boolean loaded;

    TesseractTextRecognizer(Context context) {
        this.context = context;
    }

    public void zbc() {
        loaded = true;
    }

    public RecognizedText zbb(IObjectWrapper image, zbnx metadata) throws IOException, InterruptedException {
        if (!loaded) throw new IllegalStateException("recognizer not loaded");
        Bitmap bitmap = ObjectWrapper.unwrap(image);
        File dir = context != null ? context.getCacheDir() : null;
        File png = File.createTempFile("ocr", ".png", dir);
        File errors = File.createTempFile("ocr", ".err", dir);
        try {
            try (OutputStream out = new FileOutputStream(png)) {
                if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                    throw new IOException("could not write the bitmap as PNG");
                }
            }
            // --psm 6 reads each row on one line, in reading order as ML Kit does; tesseract's default
            // page segmentation splits "label: value" rows into columns or drops faint labels.
            Process process = new ProcessBuilder("tesseract", png.getAbsolutePath(), "stdout", "-l", "chi_sim", "--psm", "6")
                    .redirectError(errors)
                    .start();
            byte[] output;
            try (InputStream in = process.getInputStream()) {
                output = in.readAllBytes();
            }
            int exit = process.waitFor();
            if (exit != 0) {
                String message = new String(Files.readAllBytes(errors.toPath()), StandardCharsets.UTF_8).trim();
                throw new IOException("tesseract exited with " + exit + ": " + message);
            }
            // tesseract ends its text with a line break.
            return new RecognizedText(new String(output, StandardCharsets.UTF_8).trim());
        } finally {
            png.delete();
            errors.delete();
        }
    }

    public void zbd() {
        loaded = false;
    }
}

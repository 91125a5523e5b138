// Stand-in for ML Kit's bundled Chinese text recognition, which is not served here. The app's
// ocr/ChineseOcr reaches it by reflection under these class and member names; recognition is
// handed on to Debian's tesseract with its Chinese data (tesseract IN.png stdout -l chi_sim).
package com.google.android.gms.dynamic;

public final class ObjectWrapper<T> implements IObjectWrapper {
    private final T wrapped;

    private ObjectWrapper(T wrapped) {
        this.wrapped = wrapped;
    }

    public static <T> IObjectWrapper wrap(T object) {
        return new ObjectWrapper<>(object);
    }

    @SuppressWarnings("unchecked")
    public static <T> T unwrap(IObjectWrapper wrapper) {
        return wrapper == null ? null : ((ObjectWrapper<T>) wrapper).wrapped;
    }
}

// Stand-in for the Amap 3D map SDK (com.amap.api.maps), which is not served here.
// Only what the app's MapScreen calls; no map tiles.
package com.amap.api.maps;

import android.content.Context;

public final class MapsInitializer {
    private static volatile boolean privacyShown;
    private static volatile boolean privacyAgreed;
    private static volatile String apiKey = "";

    private MapsInitializer() {
    }

    public static void updatePrivacyShow(Context context, boolean isContains, boolean isShow) {
        privacyShown = isContains && isShow;
    }

    public static void updatePrivacyAgree(Context context, boolean isAgree) {
        privacyAgreed = isAgree;
    }

    public static void setApiKey(String key) {
        apiKey = key == null ? "" : key;
    }

    // A MapView built before the privacy text was shown and agreed to gets no map.
    static boolean privacyCleared() {
        return privacyShown && privacyAgreed;
    }
}

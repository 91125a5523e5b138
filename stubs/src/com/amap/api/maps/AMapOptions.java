// Stand-in for the Amap 3D map SDK (com.amap.api.maps), which is not served here.
// Only what the app's MapScreen calls; no map tiles.
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;

public final class AMapOptions {
    private CameraPosition camera;

    public AMapOptions camera(CameraPosition camera) {
        this.camera = camera;
        return this;
    }

    CameraPosition getCamera() {
        return camera;
    }
}

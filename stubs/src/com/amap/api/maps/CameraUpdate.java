// Stand-in for the Amap 3D map SDK (com.amap.api.maps), which is not served here.
// Only what the app's MapScreen calls; no map tiles.
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;

public final class CameraUpdate {
    private final LatLng target;
    private final float zoom;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    // The camera this update gives on a view of the given size.
    CameraPosition apply(int width, int height) {
        if (bounds == null) return CameraPosition.fromLatLngZoom(target, AMap.clampZoom(zoom));
        // Fitting bounds needs the view's size.
        if (width <= 0 || height <= 0) {
            throw new IllegalStateException("map view has no size yet");
        }
        double left = AMap.worldX(bounds.southwest.longitude);
        double right = AMap.worldX(bounds.northeast.longitude);
        double top = AMap.worldY(bounds.northeast.latitude);
        double bottom = AMap.worldY(bounds.southwest.latitude);
        LatLng center = AMap.latLngOf((left + right) / 2, (top + bottom) / 2);
        double usableWidth = Math.max(1, width - 2 * padding);
        double usableHeight = Math.max(1, height - 2 * padding);
        double spanX = Math.max(right - left, 1e-12) * AMap.TILE;
        double spanY = Math.max(bottom - top, 1e-12) * AMap.TILE;
        double fit = Math.min(usableWidth / spanX, usableHeight / spanY);
        return CameraPosition.fromLatLngZoom(center, AMap.clampZoom((float) (Math.log(fit) / Math.log(2))));
    }
}

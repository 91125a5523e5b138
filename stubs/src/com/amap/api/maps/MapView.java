// Stand-in for the Amap 3D map SDK (com.amap.api.maps), which is not served here.
// A plain View with no map tiles: it draws each marker of its AMap where it falls in the
// camera's view (the marker's icon bitmap, or a plain dot) and hands a tap on a marker to the
// marker listener, any other tap to the map click listener.
package com.amap.api.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import java.util.List;

public class MapView extends View {
    private static final int BACKGROUND = 0xFFEDEAE2;
    private static final int DOT_COLOR = 0xFFE53935;
    private static final float DOT_RADIUS = 12f;

    private final AMap map;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float downX;
    private float downY;
    private long downTime;
    private boolean tapping;

    public MapView(Context context, AMapOptions options) {
        super(context);
        map = MapsInitializer.privacyCleared() ? new AMap(this, options.getCamera()) : null;
    }

    public AMap getMap() {
        return map;
    }

    // Lifecycle calls the app forwards; with no tiles and no GL surface there is nothing to do.
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(BACKGROUND);
        if (map == null) return;
        for (Marker marker : map.markers()) {
            RectF box = markerBox(marker);
            if (box == null) continue;
            Bitmap icon = iconOf(marker);
            if (icon != null) {
                canvas.drawBitmap(icon, box.left, box.top, null);
            } else {
                paint.setColor(DOT_COLOR);
                canvas.drawCircle(box.centerX(), box.centerY(), DOT_RADIUS, paint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                downTime = event.getEventTime();
                tapping = true;
                return true;
            case MotionEvent.ACTION_MOVE:
                int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                if (Math.hypot(event.getX() - downX, event.getY() - downY) > slop) tapping = false;
                return true;
            case MotionEvent.ACTION_UP:
                if (tapping) {
                    boolean longPress = event.getEventTime() - downTime >= ViewConfiguration.getLongPressTimeout();
                    performClick();
                    tap(downX, downY, longPress);
                }
                tapping = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                tapping = false;
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void tap(float x, float y, boolean longPress) {
        if (map == null) return;
        AMap.OnMapLongClickListener longListener = map.mapLongClickListener();
        if (longPress && longListener != null) {
            longListener.onMapLongClick(latLngAt(x, y));
            return;
        }
        // The marker drawn last lies on top, so it is hit first.
        List<Marker> markers = map.markers();
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker marker = markers.get(i);
            RectF box = markerBox(marker);
            if (box != null && box.contains(x, y)) {
                AMap.OnMarkerClickListener listener = map.markerClickListener();
                if (listener != null) listener.onMarkerClick(marker);
                return;
            }
        }
        AMap.OnMapClickListener listener = map.mapClickListener();
        if (listener != null) listener.onMapClick(latLngAt(x, y));
    }

    private static Bitmap iconOf(Marker marker) {
        MarkerOptions options = marker.getOptions();
        return options.getIcon() != null ? options.getIcon().getBitmap() : null;
    }

    // Where the marker is drawn on this view: its icon placed by its anchor, or a dot centred on
    // its position.
    private RectF markerBox(Marker marker) {
        LatLng position = marker.getPosition();
        if (position == null) return null;
        CameraPosition camera = map.getCameraPosition();
        double scale = AMap.TILE * Math.pow(2, camera.zoom);
        float x = (float) (getWidth() / 2.0
                + (AMap.worldX(position.longitude) - AMap.worldX(camera.target.longitude)) * scale);
        float y = (float) (getHeight() / 2.0
                + (AMap.worldY(position.latitude) - AMap.worldY(camera.target.latitude)) * scale);
        Bitmap icon = iconOf(marker);
        if (icon == null) {
            return new RectF(x - DOT_RADIUS, y - DOT_RADIUS, x + DOT_RADIUS, y + DOT_RADIUS);
        }
        MarkerOptions options = marker.getOptions();
        float left = x - options.getAnchorU() * icon.getWidth();
        float top = y - options.getAnchorV() * icon.getHeight();
        return new RectF(left, top, left + icon.getWidth(), top + icon.getHeight());
    }

    private LatLng latLngAt(float x, float y) {
        CameraPosition camera = map.getCameraPosition();
        double scale = AMap.TILE * Math.pow(2, camera.zoom);
        double worldX = AMap.worldX(camera.target.longitude) + (x - getWidth() / 2.0) / scale;
        double worldY = AMap.worldY(camera.target.latitude) + (y - getHeight() / 2.0) / scale;
        return AMap.latLngOf(worldX, worldY);
    }
}

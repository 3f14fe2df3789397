// Stand-in for MapLibre's native location component: keeps activation, enabled, camera and render
// modes, the puck options and the last location pushed with forceLocationUpdate; while tracking, a
// pushed location moves the camera there. A map tap near the puck calls the location click listeners.
package org.maplibre.android.location;

import android.graphics.PointF;
import android.location.Location;
import java.util.ArrayList;
import java.util.List;
import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.location.modes.CameraMode;
import org.maplibre.android.location.modes.RenderMode;
import org.maplibre.android.maps.MapLibreMap;

public final class LocationComponent {
    private final MapLibreMap map;
    private final List<OnCameraTrackingChangedListener> trackingListeners = new ArrayList<>();
    private final List<OnLocationClickListener> clickListeners = new ArrayList<>();
    private boolean activated, enabled;
    private int cameraMode = CameraMode.NONE, renderMode = RenderMode.NORMAL;
    private LocationComponentOptions options;
    private Location lastKnownLocation;

    public LocationComponent(MapLibreMap map) { this.map = map; }

    public void activateLocationComponent(LocationComponentActivationOptions activation) {
        activated = true;
        options = activation.options;
        map.addOnMapClickListener(at -> {
            if (!enabled || lastKnownLocation == null || clickListeners.isEmpty()) return false;
            PointF puck = map.getProjection().toScreenLocation(new LatLng(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude()));
            PointF tap = map.getProjection().toScreenLocation(at);
            if (Math.hypot(puck.x - tap.x, puck.y - tap.y) > 24 * density()) return false;
            for (OnLocationClickListener l : new ArrayList<>(clickListeners)) l.onLocationComponentClick();
            return true;
        });
    }

    public boolean isLocationComponentActivated() { return activated; }

    /**
     * This stub never checks activation here or in the other setters and getters; MapLibre throws
     * LocationComponentNotInitializedException when they are called before activation.
     */
    public void setLocationComponentEnabled(boolean on) { enabled = on; }

    public boolean isLocationComponentEnabled() { return enabled; }

    public void applyStyle(LocationComponentOptions options) { this.options = options; }

    public LocationComponentOptions getLocationComponentOptions() { return options; }

    public int getRenderMode() { return renderMode; }

    public void setRenderMode(int mode) { renderMode = mode; }

    public int getCameraMode() { return cameraMode; }

    public void setCameraMode(int mode) { setCameraMode(mode, 750, null, null, null, null); }

    /** Null zoom, bearing or tilt keeps the camera's; the transition ends at once. */
    public void setCameraMode(int mode, long duration, Double zoom, Double bearing, Double tilt,
                              OnLocationCameraTransitionListener listener) {
        boolean changed = mode != cameraMode;
        cameraMode = mode;
        CameraPosition.Builder c = new CameraPosition.Builder(map.getCameraPosition());
        if (zoom != null) c.zoom(zoom);
        if (bearing != null) c.bearing(bearing);
        if (tilt != null) c.tilt(tilt);
        map.setCameraPosition(c.build());
        follow();
        if (changed) for (OnCameraTrackingChangedListener l : new ArrayList<>(trackingListeners)) l.onCameraTrackingChanged(mode);
        if (listener != null) listener.onLocationCameraTransitionFinished(mode);
    }

    /**
     * This stub zooms in any camera mode, at once, and ignores the duration; MapLibre ignores this
     * call while the camera mode is NONE, and otherwise animates over the duration.
     */
    public void zoomWhileTracking(double zoom, long duration) {
        map.setCameraPosition(new CameraPosition.Builder(map.getCameraPosition()).zoom(zoom).build());
    }

    /**
     * Empty: camera changes here never animate, so there is no padding animation to cancel, unlike
     * in MapLibre.
     */
    public void cancelPaddingWhileTrackingAnimation() {}

    public void forceLocationUpdate(Location location) {
        lastKnownLocation = location;
        follow();
    }

    public Location getLastKnownLocation() { return lastKnownLocation; }

    public void addOnCameraTrackingChangedListener(OnCameraTrackingChangedListener l) { trackingListeners.add(l); }

    public void addOnLocationClickListener(OnLocationClickListener l) { clickListeners.add(l); }

    // Tracking modes centre the camera on the location; the GPS ones also turn it to the
    // location's bearing (north up for TRACKING_GPS_NORTH).
    private void follow() {
        if (cameraMode == CameraMode.NONE || lastKnownLocation == null) return;
        CameraPosition.Builder c = new CameraPosition.Builder(map.getCameraPosition())
            .target(new LatLng(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude()));
        if (cameraMode == CameraMode.TRACKING_GPS && lastKnownLocation.hasBearing()) c.bearing(lastKnownLocation.getBearing());
        if (cameraMode == CameraMode.TRACKING_GPS_NORTH) c.bearing(0);
        map.setCameraPosition(c.build());
    }

    private float density() { return android.content.res.Resources.getSystem().getDisplayMetrics().density; }
}

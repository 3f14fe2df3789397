// Stand-in for MapLibre's native library: the camera changes the app asks for.
package org.maplibre.android.camera;

import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.geometry.LatLngBounds;

/**
 * Each update is a lambda that reads the map's camera when applied and passes through the builder,
 * so zoomIn at zoom 25.5 stays at 25.5.
 */
public final class CameraUpdateFactory {
    private CameraUpdateFactory() {}

    public static CameraUpdate newLatLngZoom(LatLng latLng, double zoom) {
        return m -> new CameraPosition.Builder(m.getCameraPosition()).target(latLng).zoom(zoom).build();
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int paddingLeft, int paddingTop, int paddingRight, int paddingBottom) {
        return m -> {
            CameraPosition fit = m.getCameraForLatLngBounds(bounds, new int[] {paddingLeft, paddingTop, paddingRight, paddingBottom});
            return new CameraPosition.Builder(m.getCameraPosition()).target(fit.target).zoom(fit.zoom).bearing(0).tilt(0).build();
        };
    }

    public static CameraUpdate zoomIn() {
        return m -> new CameraPosition.Builder(m.getCameraPosition()).zoom(m.getCameraPosition().zoom + 1).build();
    }

    public static CameraUpdate zoomOut() {
        return m -> new CameraPosition.Builder(m.getCameraPosition()).zoom(m.getCameraPosition().zoom - 1).build();
    }

    public static CameraUpdate paddingTo(double[] padding) {
        return m -> new CameraPosition.Builder(m.getCameraPosition()).padding(padding).build();
    }

    public static CameraUpdate paddingTo(double left, double top, double right, double bottom) {
        return paddingTo(new double[] {left, top, right, bottom});
    }
}

// Stand-in for MapLibre's native library: the camera changes the app asks for.
package org.maplibre.android.camera;

import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.geometry.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {}

    public static CameraUpdate newLatLngZoom(LatLng latLng, double zoom) {
        return m -> new CameraPosition.Builder(m.getCameraPosition()).target(latLng).zoom(zoom).build();
    }

    /** Centres the box and picks the largest zoom that fits it inside the view less the padding (north up). */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int paddingLeft, int paddingTop, int paddingRight, int paddingBottom) {
        return m -> {
            double[] sw = mercator(bounds.latitudeSouth, bounds.longitudeWest);
            double[] ne = mercator(bounds.latitudeNorth, bounds.longitudeEast);
            float density = m.getProjection().density();
            double w = Math.max(1, m.getProjection().width() - paddingLeft - paddingRight);
            double h = Math.max(1, m.getProjection().height() - paddingTop - paddingBottom);
            double dx = Math.max(1e-12, ne[0] - sw[0]), dy = Math.max(1e-12, sw[1] - ne[1]);
            double zoom = Math.log(Math.min(w / dx, h / dy) / (512 * density)) / Math.log(2);
            double y = (sw[1] + ne[1]) / 2;
            double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
            LatLng centre = new LatLng(lat, (bounds.longitudeWest + bounds.longitudeEast) / 2);
            return new CameraPosition.Builder(m.getCameraPosition()).target(centre).zoom(zoom).bearing(0).tilt(0).build();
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

    /** Web Mercator x, y in 0..1 of the world. */
    static double[] mercator(double lat, double lon) {
        double s = Math.sin(Math.toRadians(Math.max(-85.0511, Math.min(85.0511, lat))));
        return new double[] {(lon + 180) / 360, 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)};
    }
}

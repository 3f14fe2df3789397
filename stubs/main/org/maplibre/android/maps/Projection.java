// Stand-in for MapLibre's native library: Web Mercator between the camera and the view's pixels
// (512 dp world at zoom 0, north up: bearing, tilt and padding are left out).
package org.maplibre.android.maps;

import android.graphics.PointF;
import android.util.DisplayMetrics;
import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.geometry.LatLngBounds;
import org.maplibre.android.geometry.VisibleRegion;

/**
 * Positions are Web Mercator x, y in 0..1 scaled by the world size, with the camera target at the
 * view's centre; with no rotation, getVisibleRegion's box is read straight from its projected
 * corners.
 */
public class Projection {
    private final MapLibreMap map;
    private final MapView view;

    Projection(MapLibreMap map, MapView view) {
        this.map = map;
        this.view = view;
    }

    public PointF toScreenLocation(LatLng at) {
        CameraPosition c = map.getCameraPosition();
        double size = worldSize(c.zoom);
        double[] p = mercator(at), t = mercator(c.target);
        return new PointF((float) ((p[0] - t[0]) * size + width() / 2.0), (float) ((p[1] - t[1]) * size + height() / 2.0));
    }

    public LatLng fromScreenLocation(PointF point) {
        CameraPosition c = map.getCameraPosition();
        double size = worldSize(c.zoom);
        double[] t = mercator(c.target);
        double x = t[0] + (point.x - width() / 2.0) / size, y = t[1] + (point.y - height() / 2.0) / size;
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360 - 180);
    }

    public VisibleRegion getVisibleRegion() {
        LatLng farLeft = fromScreenLocation(new PointF(0, 0));
        LatLng farRight = fromScreenLocation(new PointF(width(), 0));
        LatLng nearLeft = fromScreenLocation(new PointF(0, height()));
        LatLng nearRight = fromScreenLocation(new PointF(width(), height()));
        return new VisibleRegion(farLeft, farRight, nearLeft, nearRight, LatLngBounds.from(
            farLeft.getLatitude(), farRight.getLongitude(), nearLeft.getLatitude(), farLeft.getLongitude()));
    }

    /** The camera centring the box at the largest zoom that fits it inside the view less the padding. */
    CameraPosition cameraFor(LatLngBounds b, int[] padding) {
        double[] sw = mercator(new LatLng(b.latitudeSouth, b.longitudeWest));
        double[] ne = mercator(new LatLng(b.latitudeNorth, b.longitudeEast));
        // Padding wider than the view still leaves 1 px, and a one-point box gets a span of 1e-12,
        // so its zoom ends at the builder's 25.5 cap.
        double w = Math.max(1, width() - padding[0] - padding[2]), h = Math.max(1, height() - padding[1] - padding[3]);
        double dx = Math.max(1e-12, ne[0] - sw[0]), dy = Math.max(1e-12, sw[1] - ne[1]);
        double zoom = Math.log(Math.min(w / dx, h / dy) / worldSize(0)) / Math.log(2);
        double y = (sw[1] + ne[1]) / 2;
        LatLng centre = new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))),
            (b.longitudeWest + b.longitudeEast) / 2);
        return new CameraPosition.Builder().target(centre).zoom(zoom).build();
    }

    private double worldSize(double zoom) {
        return 512 * Math.pow(2, zoom) * view.getResources().getDisplayMetrics().density;
    }

    // Before layout the view has no size: the screen's is taken.
    private int width() {
        DisplayMetrics dm = view.getResources().getDisplayMetrics();
        return view.getWidth() > 0 ? view.getWidth() : dm.widthPixels;
    }

    private int height() {
        DisplayMetrics dm = view.getResources().getDisplayMetrics();
        return view.getHeight() > 0 ? view.getHeight() : dm.heightPixels;
    }

    /** Web Mercator x, y in 0..1 of the world. */
    private static double[] mercator(LatLng at) {
        double s = Math.sin(Math.toRadians(Math.max(-85.0511, Math.min(85.0511, at.getLatitude()))));
        return new double[] {(at.getLongitude() + 180) / 360, 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)};
    }
}

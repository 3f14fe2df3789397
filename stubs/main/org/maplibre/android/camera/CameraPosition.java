// Stand-in for MapLibre's native library: the camera (target, zoom, bearing, tilt, padding).
package org.maplibre.android.camera;

import org.maplibre.android.geometry.LatLng;

/**
 * No equals or hashCode here, so two positions compare by identity; MapLibre's CameraPosition
 * compares its fields by value.
 */
public final class CameraPosition {
    public final LatLng target;
    public final double zoom;
    public final double tilt;
    public final double bearing;
    public final double[] padding;

    public CameraPosition(LatLng target, double zoom, double tilt, double bearing, double[] padding) {
        this.target = target;
        this.zoom = zoom;
        this.tilt = tilt;
        this.bearing = bearing;
        this.padding = padding;
    }

    @Override public String toString() {
        return "Target: " + target + ", Zoom:" + zoom + ", Bearing:" + bearing + ", Tilt:" + tilt;
    }

    public static final class Builder {
        private LatLng target;
        private double zoom, tilt, bearing;
        private double[] padding = new double[4];

        public Builder() {}

        public Builder(CameraPosition p) {
            target = p.target; zoom = p.zoom; tilt = p.tilt; bearing = p.bearing; padding = p.padding;
        }

        public Builder target(LatLng target) { this.target = target; return this; }
        public Builder zoom(double zoom) { this.zoom = Math.max(0, Math.min(25.5, zoom)); return this; }
        public Builder bearing(double bearing) { this.bearing = ((bearing % 360) + 360) % 360; return this; }
        public Builder tilt(double tilt) { this.tilt = tilt; return this; }
        public Builder padding(double[] padding) { this.padding = padding; return this; }

        public CameraPosition build() { return new CameraPosition(target, zoom, tilt, bearing, padding); }
    }
}

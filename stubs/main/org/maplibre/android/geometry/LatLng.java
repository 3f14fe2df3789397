// Stand-in for MapLibre's native library: a geographic position in degrees.
package org.maplibre.android.geometry;

public class LatLng {
    private final double latitude;
    private final double longitude;

    /**
     * Any value is kept here; MapLibre's LatLng throws IllegalArgumentException for a latitude
     * that is NaN or outside -90..90.
     */
    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() { return latitude; }
    public double getLongitude() { return longitude; }

    /** Great-circle distance in metres (earth radius 6378137 m). */
    public double distanceTo(LatLng other) {
        double p1 = Math.toRadians(latitude), p2 = Math.toRadians(other.latitude);
        double dp = p2 - p1, dl = Math.toRadians(other.longitude - longitude);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * 6378137.0 * Math.asin(Math.min(1.0, Math.sqrt(a)));
    }

    @Override public boolean equals(Object o) {
        return o instanceof LatLng && ((LatLng) o).latitude == latitude && ((LatLng) o).longitude == longitude;
    }

    @Override public int hashCode() { return Double.hashCode(latitude) * 31 + Double.hashCode(longitude); }

    @Override public String toString() { return "LatLng [latitude=" + latitude + ", longitude=" + longitude + "]"; }
}

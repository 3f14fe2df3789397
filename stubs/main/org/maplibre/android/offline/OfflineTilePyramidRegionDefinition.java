// Stand-in for MapLibre's native library: an offline region's style URL, box, zoom range and pixel ratio.
package org.maplibre.android.offline;

import org.maplibre.android.geometry.LatLngBounds;

/**
 * Lacks MapLibre's includeIdeographs option, and adds the package-private tileCount estimate so
 * that OfflineRegion can apply the tile limit without a tile server.
 */
public class OfflineTilePyramidRegionDefinition {
    private final String styleURL;
    private final LatLngBounds bounds;
    private final double minZoom, maxZoom;
    private final float pixelRatio;

    public OfflineTilePyramidRegionDefinition(String styleURL, LatLngBounds bounds, double minZoom, double maxZoom, float pixelRatio) {
        this.styleURL = styleURL;
        this.bounds = bounds;
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
        this.pixelRatio = pixelRatio;
    }

    public String getStyleURL() { return styleURL; }
    public LatLngBounds getBounds() { return bounds; }
    public double getMinZoom() { return minZoom; }
    public double getMaxZoom() { return maxZoom; }
    public float getPixelRatio() { return pixelRatio; }

    /** 512 px tiles covering the box at each whole zoom of the range. */
    long tileCount() {
        long n = 0;
        for (int z = (int) Math.floor(minZoom); z <= (int) Math.ceil(maxZoom); z++) {
            int max = (1 << z) - 1;
            long x = tile(bounds.longitudeEast, z, true) - tile(bounds.longitudeWest, z, true) + 1;
            long y = tile(bounds.latitudeSouth, z, false) - tile(bounds.latitudeNorth, z, false) + 1;
            n += Math.min(x, max + 1) * Math.min(y, max + 1);
        }
        return n;
    }

    private static int tile(double deg, int z, boolean lon) {
        double f;
        if (lon) f = (deg + 180) / 360;
        else {
            double s = Math.sin(Math.toRadians(Math.max(-85.0511, Math.min(85.0511, deg))));
            f = 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
        }
        return (int) Math.max(0, Math.min((1 << z) - 1, Math.floor(f * (1 << z))));
    }
}

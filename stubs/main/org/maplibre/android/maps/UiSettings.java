// Stand-in for MapLibre's native library: the gesture and ornament switches, kept as set.
package org.maplibre.android.maps;

/**
 * Setters here only store the flags; MapLibre's also show or hide the matching views.
 */
public final class UiSettings {
    private boolean rotateGestures = true, tiltGestures = true, attribution = true, logo = true, compass = true;
    private boolean compassFadeFacingNorth = true;

    public boolean isRotateGesturesEnabled() { return rotateGestures; }
    public void setRotateGesturesEnabled(boolean on) { rotateGestures = on; }
    public boolean isTiltGesturesEnabled() { return tiltGestures; }
    public void setTiltGesturesEnabled(boolean on) { tiltGestures = on; }
    public boolean isAttributionEnabled() { return attribution; }
    public void setAttributionEnabled(boolean on) { attribution = on; }
    public boolean isLogoEnabled() { return logo; }
    public void setLogoEnabled(boolean on) { logo = on; }
    public boolean isCompassEnabled() { return compass; }
    public void setCompassEnabled(boolean on) { compass = on; }
    public boolean isCompassFadeWhenFacingNorth() { return compassFadeFacingNorth; }
    public void setCompassFadeFacingNorth(boolean on) { compassFadeFacingNorth = on; }
}

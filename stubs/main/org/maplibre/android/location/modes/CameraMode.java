// Stand-in for MapLibre's native library: how the camera follows the location.
package org.maplibre.android.location.modes;

public final class CameraMode {
    private CameraMode() {}

    public static final int NONE = 0x00000008;
    public static final int TRACKING = 0x00000018;
    public static final int TRACKING_COMPASS = 0x00000020;
    public static final int TRACKING_GPS = 0x00000022;
    public static final int TRACKING_GPS_NORTH = 0x00000024;
}

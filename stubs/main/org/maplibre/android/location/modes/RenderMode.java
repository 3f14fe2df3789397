// Stand-in for MapLibre's native library: how the location puck is drawn.
package org.maplibre.android.location.modes;

public final class RenderMode {
    private RenderMode() {}

    public static final int NORMAL = 0x00000012;
    public static final int COMPASS = 0x00000004;
    public static final int GPS = 0x00000008;
}

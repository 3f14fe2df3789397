// Stand-in for MapLibre's native library: the puck's look, kept as set.
package org.maplibre.android.location;

import android.content.Context;

public class LocationComponentOptions {
    private final int gpsDrawable, backgroundDrawable, backgroundDrawableStale;
    private final float accuracyAlpha;

    private LocationComponentOptions(Builder b) {
        gpsDrawable = b.gpsDrawable;
        backgroundDrawable = b.backgroundDrawable;
        backgroundDrawableStale = b.backgroundDrawableStale;
        accuracyAlpha = b.accuracyAlpha;
    }

    /**
     * The context is ignored and the drawables default to 0; MapLibre's builder reads its defaults
     * from the library's location component style.
     */
    public static Builder builder(Context context) { return new Builder(); }

    public int gpsDrawable() { return gpsDrawable; }
    public int backgroundDrawable() { return backgroundDrawable; }
    public int backgroundDrawableStale() { return backgroundDrawableStale; }
    public float accuracyAlpha() { return accuracyAlpha; }

    public static class Builder {
        private int gpsDrawable, backgroundDrawable, backgroundDrawableStale;
        private float accuracyAlpha = 0.15f;

        public Builder gpsDrawable(int res) { gpsDrawable = res; return this; }
        public Builder backgroundDrawable(int res) { backgroundDrawable = res; return this; }
        public Builder backgroundDrawableStale(int res) { backgroundDrawableStale = res; return this; }
        public Builder accuracyAlpha(float alpha) { accuracyAlpha = alpha; return this; }

        public LocationComponentOptions build() { return new LocationComponentOptions(this); }
    }
}

// Stand-in for MapLibre's native library: what the location component is activated with (the puck
// options; there is no location engine here, the app pushes fixes with forceLocationUpdate).
package org.maplibre.android.location;

import android.content.Context;
import org.maplibre.android.maps.Style;

public class LocationComponentActivationOptions {
    final LocationComponentOptions options;

    private LocationComponentActivationOptions(LocationComponentOptions options) { this.options = options; }

    public static Builder builder(Context context, Style style) { return new Builder(context); }

    public static class Builder {
        private final Context context;
        private LocationComponentOptions options;

        Builder(Context context) { this.context = context; }

        public Builder useDefaultLocationEngine(boolean use) { return this; }
        public Builder locationComponentOptions(LocationComponentOptions options) { this.options = options; return this; }

        public LocationComponentActivationOptions build() {
            return new LocationComponentActivationOptions(options != null ? options : LocationComponentOptions.builder(context).build());
        }
    }
}

// Stand-in for MapLibre's native library: the one-time initialisation, which here only keeps the context.
package org.maplibre.android;

import android.content.Context;

public final class MapLibre {
    private static MapLibre instance;
    private final Context context;

    private MapLibre(Context context) { this.context = context; }

    public static synchronized MapLibre getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext())
            instance = new MapLibre(context.getApplicationContext());
        return instance;
    }
}

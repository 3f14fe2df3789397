// Stand-in for MapLibre's native offline database: one per application context, keeping the regions
// (definition, metadata) and the resources put into it in memory. Callbacks run on the main looper.
// Test-facing: getResource(url).
package org.maplibre.android.offline;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class OfflineManager {
    private static final Map<Context, OfflineManager> instances = new WeakHashMap<>();

    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<OfflineRegion> regions = new ArrayList<>();
    private final Map<String, byte[]> resources = new HashMap<>();
    private long nextId = 1;
    long tileCountLimit = 6000;

    private OfflineManager() {}

    public static synchronized OfflineManager getInstance(Context context) {
        return instances.computeIfAbsent(context.getApplicationContext(), c -> new OfflineManager());
    }

    public void setOfflineMapboxTileCountLimit(long limit) { tileCountLimit = limit; }

    /**
     * This stub never calls onError.
     */
    public void listOfflineRegions(ListOfflineRegionsCallback callback) {
        OfflineRegion[] list = regions.toArray(new OfflineRegion[0]);
        main.post(() -> callback.onList(list));
    }

    public void createOfflineRegion(OfflineTilePyramidRegionDefinition definition, byte[] metadata,
                                    CreateOfflineRegionCallback callback) {
        OfflineRegion region = new OfflineRegion(this, nextId++, definition, metadata);
        regions.add(region);
        main.post(() -> callback.onCreate(region));
    }

    /**
     * Only url and data are kept; MapLibre also stores modified, expires, etag and mustRevalidate
     * with the resource.
     */
    public void putResourceWithUrl(String url, byte[] data, long modified, long expires, String etag, boolean mustRevalidate) {
        resources.put(url, data);
    }

    /** Test-facing: the data last put under that URL, or null. */
    public byte[] getResource(String url) { return resources.get(url); }

    void remove(OfflineRegion region) { regions.remove(region); }

    public interface ListOfflineRegionsCallback {
        void onList(OfflineRegion[] offlineRegions);

        void onError(String error);
    }

    public interface CreateOfflineRegionCallback {
        void onCreate(OfflineRegion offlineRegion);

        void onError(String error);
    }
}

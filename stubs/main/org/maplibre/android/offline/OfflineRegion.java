// Stand-in for MapLibre's native offline region: kept in memory by OfflineManager. With no tile
// server, setting it ACTIVE completes it at once (unless it has more tiles than the limit): the status counts come from the definition
// (its tiles plus the style) and the size is that of the stored style. Callbacks run on the main looper.
package org.maplibre.android.offline;

import android.os.Handler;
import android.os.Looper;

public class OfflineRegion {
    public static final int STATE_INACTIVE = 0;
    public static final int STATE_ACTIVE = 1;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final OfflineManager manager;
    private final long id;
    private final OfflineTilePyramidRegionDefinition definition;
    private final byte[] metadata;
    private OfflineRegionObserver observer;
    private int state = STATE_INACTIVE;
    private boolean complete;

    OfflineRegion(OfflineManager manager, long id, OfflineTilePyramidRegionDefinition definition, byte[] metadata) {
        this.manager = manager;
        this.id = id;
        this.definition = definition;
        this.metadata = metadata;
    }

    public long getId() { return id; }
    public OfflineTilePyramidRegionDefinition getDefinition() { return definition; }
    public byte[] getMetadata() { return metadata; }

    public void setObserver(OfflineRegionObserver observer) { this.observer = observer; }

    public void setDownloadState(int state) {
        this.state = state;
        if (state != STATE_ACTIVE) return;
        // As the real database, more tiles than the manager's limit stop the download.
        long limit = manager.tileCountLimit;
        boolean over = definition.tileCount() > limit;
        complete = complete || !over;
        main.post(() -> {
            if (observer == null) return;
            if (over) observer.mapboxTileCountLimitExceeded(limit);
            else observer.onStatusChanged(status());
        });
    }

    public void getStatus(OfflineRegionStatusCallback callback) { main.post(() -> callback.onStatus(status())); }

    public void invalidate(OfflineRegionInvalidateCallback callback) { main.post(callback::onInvalidate); }

    public void delete(OfflineRegionDeleteCallback callback) {
        manager.remove(this);
        main.post(callback::onDelete);
    }

    private OfflineRegionStatus status() {
        long required = definition.tileCount() + 1;
        byte[] style = manager.getResource(definition.getStyleURL());
        return new OfflineRegionStatus(state, complete ? required : 0, complete && style != null ? style.length : 0, required);
    }

    public interface OfflineRegionObserver {
        void onStatusChanged(OfflineRegionStatus status);

        void onError(OfflineRegionError error);

        void mapboxTileCountLimitExceeded(long limit);
    }

    public interface OfflineRegionStatusCallback {
        void onStatus(OfflineRegionStatus status);

        void onError(String error);
    }

    public interface OfflineRegionInvalidateCallback {
        void onInvalidate();

        void onError(String error);
    }

    public interface OfflineRegionDeleteCallback {
        void onDelete();

        void onError(String error);
    }
}

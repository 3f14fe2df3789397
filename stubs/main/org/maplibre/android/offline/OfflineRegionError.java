// Stand-in for MapLibre's native library: an offline download error (reason such as
// "REASON_NOT_FOUND", and a message).
package org.maplibre.android.offline;

public class OfflineRegionError {
    private final String reason;
    private final String message;

    public OfflineRegionError(String reason, String message) {
        this.reason = reason;
        this.message = message;
    }

    public String getReason() { return reason; }
    public String getMessage() { return message; }
}

// Stand-in for MapLibre's native library: told when the camera's tracking mode changes or is dismissed.
package org.maplibre.android.location;

public interface OnCameraTrackingChangedListener {
    void onCameraTrackingDismissed();

    void onCameraTrackingChanged(int currentMode);
}

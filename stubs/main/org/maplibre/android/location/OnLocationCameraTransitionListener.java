// Stand-in for MapLibre's native library: told when a camera mode change has finished.
package org.maplibre.android.location;

public interface OnLocationCameraTransitionListener {
    void onLocationCameraTransitionFinished(int cameraMode);

    void onLocationCameraTransitionCanceled(int cameraMode);
}

// Stand-in for MapLibre's native library: told when the location puck is tapped.
package org.maplibre.android.location;

public interface OnLocationClickListener {
    void onLocationComponentClick();
}

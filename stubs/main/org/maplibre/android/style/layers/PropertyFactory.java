// Stand-in for MapLibre's native library: makes the layer properties the app sets.
package org.maplibre.android.style.layers;

public final class PropertyFactory {
    private PropertyFactory() {}

    /** "visible" or "none". */
    public static PropertyValue<String> visibility(String value) { return new PropertyValue<>("visibility", value); }
}

// Stand-in for MapLibre's native library: a style source, known by its id.
package org.maplibre.android.style.sources;

import java.util.Collections;
import java.util.List;
import org.maplibre.geojson.Feature;

public class Source {
    private final String id;
    private List<Feature> tileFeatures = Collections.emptyList();

    public Source(String id) { this.id = id; }

    public String getId() { return id; }

    /** Test-facing: the features this (vector) source's tiles hold, as the renderer would draw them. */
    public void setTileFeatures(List<Feature> features) { tileFeatures = features; }

    /** The features a layer of this source shows (GeoJsonSource: what was set on it). */
    public List<Feature> shownFeatures() { return tileFeatures; }
}

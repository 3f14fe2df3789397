// Stand-in for MapLibre's native library: a GeoJSON source that keeps what is set on it
// (getFeatures, getUri) so tests can read it back.
package org.maplibre.android.style.sources;

import java.net.URI;
import java.util.Collections;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.FeatureCollection;
import org.maplibre.geojson.Geometry;

public class GeoJsonSource extends Source {
    private FeatureCollection features = FeatureCollection.fromFeatures(Collections.emptyList());
    private String uri;

    public GeoJsonSource(String id) { super(id); }

    public GeoJsonSource(String id, String geoJson) {
        super(id);
        setGeoJson(geoJson);
    }

    public GeoJsonSource(String id, URI uri) {
        super(id);
        this.uri = uri.toString();
    }

    public void setGeoJson(FeatureCollection fc) { features = fc; }

    public void setGeoJson(Feature feature) { features = FeatureCollection.fromFeature(feature); }

    public void setGeoJson(Geometry geometry) { setGeoJson(Feature.fromGeometry(geometry)); }

    /** A FeatureCollection, a Feature or a bare geometry. */
    public void setGeoJson(String json) {
        String type;
        try {
            type = new JSONObject(json).optString("type");
        } catch (JSONException e) {
            throw new IllegalArgumentException("GeoJSON: " + e.getMessage(), e);
        }
        if ("FeatureCollection".equals(type)) features = FeatureCollection.fromJson(json);
        else if ("Feature".equals(type)) setGeoJson(Feature.fromJson(json));
        else setGeoJson(Feature.fromJson("{\"type\":\"Feature\",\"properties\":{},\"geometry\":" + json + "}"));
    }

    public String getUri() { return uri; }

    @Override public List<Feature> shownFeatures() { return getFeatures(); }

    /** Test-facing: the features last set (empty when none). */
    public List<Feature> getFeatures() {
        List<Feature> fs = features.features();
        return fs == null ? Collections.emptyList() : fs;
    }
}

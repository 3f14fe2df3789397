// Stand-in for MapLibre's native style: parses the style JSON into its sources and layers (by id,
// with layout visibility) and keeps the images added, so tests can read them back.
package org.maplibre.android.maps;

import android.graphics.Bitmap;
import java.net.URI;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.maplibre.android.style.layers.Layer;
import org.maplibre.android.style.sources.GeoJsonSource;
import org.maplibre.android.style.sources.Source;

public class Style {
    private final String json;
    private final Map<String, Source> sources = new LinkedHashMap<>();
    private final Map<String, Layer> layers = new LinkedHashMap<>();
    private final Map<String, Bitmap> images = new HashMap<>();

    private Style(String json) {
        this.json = json;
        try {
            JSONObject style = new JSONObject(json);
            JSONObject src = style.optJSONObject("sources");
            if (src != null) for (Iterator<String> ids = src.keys(); ids.hasNext(); ) {
                String id = ids.next();
                JSONObject s = src.getJSONObject(id);
                // Only geojson sources get their own class here; every other type becomes a plain
                // Source, whereas MapLibre gives typed sources such as VectorSource.
                if ("geojson".equals(s.optString("type"))) {
                    Object data = s.opt("data");
                    sources.put(id, data instanceof String ? new GeoJsonSource(id, URI.create((String) data))
                        : data == null ? new GeoJsonSource(id) : new GeoJsonSource(id, data.toString()));
                } else sources.put(id, new Source(id));
            }
            JSONArray ls = style.optJSONArray("layers");
            if (ls != null) for (int i = 0; i < ls.length(); i++) {
                JSONObject l = ls.getJSONObject(i);
                JSONObject layout = l.optJSONObject("layout");
                layers.put(l.getString("id"), new Layer(l.getString("id"), l.optString("source"),
                    layout == null ? "visible" : layout.optString("visibility", "visible")));
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException("style JSON: " + e.getMessage(), e);
        }
    }

    public String getJson() { return json; }

    /**
     * Always true in this stub, while MapLibre's turns false once the style is replaced.
     */
    public boolean isFullyLoaded() { return true; }

    public Source getSource(String id) { return sources.get(id); }

    @SuppressWarnings("unchecked")
    public <T extends Source> T getSourceAs(String id) { return (T) sources.get(id); }

    public Layer getLayer(String id) { return layers.get(id); }

    public void addImage(String name, Bitmap image) { images.put(name, image); }

    public Bitmap getImage(String name) { return images.get(name); }

    public interface OnStyleLoaded { void onStyleLoaded(Style style); }

    public static class Builder {
        private String json;

        public Builder fromJson(String styleJson) { json = styleJson; return this; }

        Style build() { return new Style(json); }
    }
}

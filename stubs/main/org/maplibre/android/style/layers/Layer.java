// Stand-in for MapLibre's native library: a style layer, known by its id and source, keeping the
// properties set on it (getVisibility) so tests can read them back.
package org.maplibre.android.style.layers;

import java.util.HashMap;
import java.util.Map;

public class Layer {
    private final String id;
    private final String sourceId;
    private final Map<String, PropertyValue<?>> properties = new HashMap<>();

    public Layer(String id, String sourceId, String visibility) {
        this.id = id;
        this.sourceId = sourceId;
        setProperties(PropertyFactory.visibility(visibility));
    }

    public String getId() { return id; }

    public String getSourceId() { return sourceId; }

    public void setProperties(PropertyValue<?>... values) {
        for (PropertyValue<?> v : values) properties.put(v.name, v);
    }

    @SuppressWarnings("unchecked")
    public PropertyValue<String> getVisibility() { return (PropertyValue<String>) properties.get("visibility"); }
}

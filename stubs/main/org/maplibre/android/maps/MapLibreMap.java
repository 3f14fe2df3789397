// Stand-in for MapLibre's native map: keeps the camera, the style and the listeners so that tests
// can read them back; camera changes apply at once. Test-facing: performClick/performLongClick fire
// the tap listeners as a tap at that place would.
package org.maplibre.android.maps;

import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;
import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.camera.CameraUpdate;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.geometry.LatLngBounds;
import org.maplibre.android.location.LocationComponent;
import org.maplibre.android.style.layers.Layer;
import org.maplibre.android.style.sources.Source;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.Geometry;
import org.maplibre.geojson.LineString;
import org.maplibre.geojson.MultiLineString;
import org.maplibre.geojson.MultiPoint;
import org.maplibre.geojson.MultiPolygon;
import org.maplibre.geojson.Point;
import org.maplibre.geojson.Polygon;

public final class MapLibreMap {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final Projection projection;
    private final LocationComponent locationComponent = new LocationComponent(this);
    private final List<OnMapClickListener> clickListeners = new ArrayList<>();
    private final List<OnMapLongClickListener> longClickListeners = new ArrayList<>();
    private final List<OnCameraIdleListener> idleListeners = new ArrayList<>();
    private CameraPosition camera = new CameraPosition.Builder().target(new LatLng(0, 0)).build();
    private Style style;

    MapLibreMap(MapView view) { projection = new Projection(this, view); }

    public UiSettings getUiSettings() { return uiSettings; }
    public Projection getProjection() { return projection; }
    public LocationComponent getLocationComponent() { return locationComponent; }

    public CameraPosition getCameraPosition() { return camera; }

    public void setCameraPosition(CameraPosition position) {
        camera = position;
        main.post(() -> { for (OnCameraIdleListener l : new ArrayList<>(idleListeners)) l.onCameraIdle(); });
    }

    public void moveCamera(CameraUpdate update) { setCameraPosition(update.getCameraPosition(this)); }

    /** No animation: the camera is at its end at once. */
    public void animateCamera(CameraUpdate update) { moveCamera(update); }

    public CameraPosition getCameraForLatLngBounds(LatLngBounds bounds, int[] padding) {
        return projection.cameraFor(bounds, padding);
    }

    /** The style is parsed and handed over on the main looper; getStyle gives it from then on. */
    public void setStyle(Style.Builder builder, Style.OnStyleLoaded callback) {
        Style loaded = builder.build();
        main.post(() -> {
            style = loaded;
            if (callback != null) callback.onStyleLoaded(loaded);
        });
    }

    public Style getStyle() { return style; }

    public void addOnMapClickListener(OnMapClickListener l) { clickListeners.add(l); }
    public void addOnMapLongClickListener(OnMapLongClickListener l) { longClickListeners.add(l); }
    public void addOnCameraIdleListener(OnCameraIdleListener l) { idleListeners.add(l); }

    /** Test-facing: a tap at that place; listeners run in order until one consumes it. */
    public boolean performClick(LatLng at) {
        for (OnMapClickListener l : new ArrayList<>(clickListeners)) if (l.onMapClick(at)) return true;
        return false;
    }

    /** Test-facing: a long press at that place. */
    public boolean performLongClick(LatLng at) {
        for (OnMapLongClickListener l : new ArrayList<>(longClickListeners)) if (l.onMapLongClick(at)) return true;
        return false;
    }

    /** Features of the visible layers' sources (GeoJSON, or tile features a test set) with a vertex inside the box, top layer first. */
    public List<Feature> queryRenderedFeatures(RectF box, String... layerIds) {
        List<Feature> hits = new ArrayList<>();
        if (style == null) return hits;
        for (String id : layerIds) {
            Layer layer = style.getLayer(id);
            if (layer == null || "none".equals(layer.getVisibility().value)) continue;
            Source src = style.getSource(layer.getSourceId());
            if (src == null) continue;
            for (Feature f : src.shownFeatures())
                if (inBox(f.geometry(), box)) hits.add(f);
        }
        return hits;
    }

    private boolean inBox(Geometry g, RectF box) {
        for (Point p : points(g)) {
            PointF s = projection.toScreenLocation(new LatLng(p.latitude(), p.longitude()));
            if (box.contains(s.x, s.y)) return true;
        }
        return false;
    }

    private static List<Point> points(Geometry g) {
        List<Point> out = new ArrayList<>();
        if (g instanceof Point) out.add((Point) g);
        else if (g instanceof MultiPoint) out.addAll(((MultiPoint) g).coordinates());
        else if (g instanceof LineString) out.addAll(((LineString) g).coordinates());
        else if (g instanceof MultiLineString) for (List<Point> l : ((MultiLineString) g).coordinates()) out.addAll(l);
        else if (g instanceof Polygon) for (List<Point> l : ((Polygon) g).coordinates()) out.addAll(l);
        else if (g instanceof MultiPolygon)
            for (List<List<Point>> p : ((MultiPolygon) g).coordinates()) for (List<Point> l : p) out.addAll(l);
        return out;
    }

    public interface OnMapClickListener { boolean onMapClick(LatLng point); }

    public interface OnMapLongClickListener { boolean onMapLongClick(LatLng point); }

    public interface OnCameraIdleListener { void onCameraIdle(); }
}

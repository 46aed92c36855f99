// Stand-in for Dynmap: its core behind org.dynmap.DynmapCommonAPI (no registry serves it); only what this mod uses.
package dynmap;

import java.io.File;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.dynmap.DynmapCommonAPI;
import org.dynmap.markers.AreaMarker;
import org.dynmap.markers.MarkerAPI;
import org.dynmap.markers.MarkerIcon;
import org.dynmap.markers.MarkerSet;

/**
 * Dynmap's core as the start runs it, with the API the mod reaches: a marker API that keeps its marker sets and
 * their area markers in memory and prints one line for each area marker created, changed or deleted, and the
 * players' visibility on the map (visible unless hidden). It renders nothing and serves no web page; at its start
 * it makes {@code web/js} in its folder if missing, as Dynmap unpacks its web files on its first start.
 */
public final class StandInDynmap implements DynmapCommonAPI, MarkerAPI {

    private final Map<String, Layer> sets = new LinkedHashMap<>();
    private final Set<String> hidden = new HashSet<>();

    /** Starts over Dynmap's folder ({@code dynmap} in the server's folder). */
    public StandInDynmap(File folder) {
        new File(folder, "web/js").mkdirs();
    }

    @Override
    public MarkerAPI getMarkerAPI() {
        return this;
    }

    @Override
    public String getDynmapCoreVersion() {
        return "stand-in";
    }

    @Override
    public void setPlayerVisiblity(String player, boolean visible) {
        if (visible) hidden.remove(player);
        else hidden.add(player);
    }

    @Override
    public boolean getPlayerVisbility(String player) {
        return !hidden.contains(player);
    }

    @Override
    public MarkerSet getMarkerSet(String id) {
        return sets.get(id);
    }

    @Override
    public MarkerSet createMarkerSet(String id, String label, Set<MarkerIcon> iconLimit, boolean persistent) {
        Layer set = new Layer(id, label);
        sets.put(id, set);
        return set;
    }

    /** A marker set: its area markers by id. */
    private final class Layer implements MarkerSet {
        final String id;
        String label;
        int minZoom;
        int maxZoom;
        final Map<String, Area> markers = new LinkedHashMap<>();

        Layer(String id, String label) {
            this.id = id;
            this.label = label;
        }

        @Override
        public Set<AreaMarker> getAreaMarkers() {
            return new HashSet<>(markers.values());
        }

        @Override
        public AreaMarker createAreaMarker(String id, String label, boolean markup, String world, double[] x,
                double[] z, boolean persistent) {
            Area marker = new Area(this, id, label, world, x);
            markers.put(id, marker);
            marker.print("created");
            return marker;
        }

        @Override
        public AreaMarker findAreaMarker(String id) {
            return markers.get(id);
        }

        @Override
        public String getMarkerSetLabel() {
            return label;
        }

        @Override
        public void setMarkerSetLabel(String label) {
            this.label = label;
        }

        @Override
        public void setLayerPriority(int priority) {
        }

        @Override
        public void setHideByDefault(boolean hide) {
        }

        @Override
        public int getMinZoom() {
            return minZoom;
        }

        @Override
        public void setMinZoom(int zoom) {
            minZoom = zoom;
        }

        @Override
        public int getMaxZoom() {
            return maxZoom;
        }

        @Override
        public void setMaxZoom(int zoom) {
            maxZoom = zoom;
        }

        @Override
        public void deleteMarkerSet() {
            sets.remove(id);
        }
    }

    /** An area marker: its outline's corners are counted, its styles and description not kept. */
    private static final class Area implements AreaMarker {
        final Layer set;
        final String id;
        final String world;
        String label;
        double[] x;
        int minZoom;

        Area(Layer set, String id, String label, String world, double[] x) {
            this.set = set;
            this.id = id;
            this.label = label;
            this.world = world;
            this.x = x;
        }

        /** One line on the console: what happened to the marker, its set, id, label, world and corner count. */
        void print(String what) {
            System.out.println("[dynmap] area marker " + what + ": " + set.id + " " + id + " \"" + label + "\" in "
                    + world + ", " + x.length + " corners");
        }

        @Override
        public String getMarkerID() {
            return id;
        }

        @Override
        public String getWorld() {
            return world;
        }

        @Override
        public String getLabel() {
            return label;
        }

        @Override
        public void setLabel(String label, boolean markup) {
            this.label = label;
            print("changed");
        }

        @Override
        public void setCornerLocations(double[] x, double[] z) {
            this.x = x;
            print("changed");
        }

        @Override
        public void setLineStyle(int weight, double opacity, int color) {
        }

        @Override
        public void setFillStyle(double opacity, int color) {
        }

        @Override
        public void setRangeY(int yTop, int yBottom) {
        }

        @Override
        public void setDescription(String description) {
        }

        @Override
        public int getMinZoom() {
            return minZoom;
        }

        @Override
        public void setMinZoom(int zoom) {
            minZoom = zoom;
        }

        @Override
        public void deleteMarker() {
            set.markers.remove(id);
            print("deleted");
        }
    }
}

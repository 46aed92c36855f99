// Stand-in for the Dynmap API: org.dynmap.markers.MarkerSet (no registry serves it); only what this mod uses.
package org.dynmap.markers;

import java.util.Set;

/** A layer of markers on the map. */
public interface MarkerSet {
    Set<AreaMarker> getAreaMarkers();

    AreaMarker createAreaMarker(String id, String label, boolean markup, String world, double[] x, double[] z,
            boolean persistent);

    AreaMarker findAreaMarker(String id);

    String getMarkerSetLabel();

    void setMarkerSetLabel(String label);

    void setLayerPriority(int priority);

    void setHideByDefault(boolean hide);

    int getMinZoom();

    void setMinZoom(int zoom);

    int getMaxZoom();

    void setMaxZoom(int zoom);

    void deleteMarkerSet();
}

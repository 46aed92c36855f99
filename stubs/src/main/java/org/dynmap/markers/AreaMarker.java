// Stand-in for the Dynmap API: org.dynmap.markers.AreaMarker (no registry serves it); only what this mod uses.
package org.dynmap.markers;

/** A filled outline on the map. */
public interface AreaMarker {
    String getMarkerID();

    String getWorld();

    String getLabel();

    void setLabel(String label, boolean markup);

    void setCornerLocations(double[] x, double[] z);

    void setLineStyle(int weight, double opacity, int color);

    void setFillStyle(double opacity, int color);

    void setRangeY(int yTop, int yBottom);

    void setDescription(String description);

    int getMinZoom();

    void setMinZoom(int zoom);

    void deleteMarker();
}

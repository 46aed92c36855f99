// Stand-in for the Dynmap API: org.dynmap.markers.MarkerAPI (no registry serves it); only what this mod uses.
package org.dynmap.markers;

import java.util.Set;

/** Dynmap's marker sets. */
public interface MarkerAPI {
    MarkerSet getMarkerSet(String id);

    MarkerSet createMarkerSet(String id, String label, Set<MarkerIcon> iconLimit, boolean persistent);
}

// Stand-in for the Dynmap API: org.dynmap.DynmapCommonAPI (no registry serves it); only what this mod uses.
package org.dynmap;

import org.dynmap.markers.MarkerAPI;

/** Dynmap's API. */
public interface DynmapCommonAPI {
    MarkerAPI getMarkerAPI();

    String getDynmapCoreVersion();

    void setPlayerVisiblity(String player, boolean visible);

    boolean getPlayerVisbility(String player);
}

// Stand-in for the Dynmap API: org.dynmap.markers.MarkerIcon (no registry serves it); only what this mod uses.
package org.dynmap.markers;

/** A marker icon. */
public interface MarkerIcon {
}

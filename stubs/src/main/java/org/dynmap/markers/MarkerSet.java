// Stand-in for the Dynmap API: org.dynmap.markers.MarkerSet (no registry serves it); only what this mod uses.
package org.dynmap.markers;

public interface MarkerSet {
}

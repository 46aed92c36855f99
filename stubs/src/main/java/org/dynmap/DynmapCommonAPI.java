// Stand-in for the Dynmap API: org.dynmap.DynmapCommonAPI (no registry serves it); only what this mod uses.
package org.dynmap;

public interface DynmapCommonAPI {
}

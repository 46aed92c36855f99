// Stand-in for the Dynmap API: org.dynmap.DynmapCommonAPIListener (no registry serves it); only what this mod uses.
package org.dynmap;

public class DynmapCommonAPIListener {
}

package com.talvatra.mc17101.handler.bugfix.portal;

/** A nether portal block position in one dimension. */
public final class PortalLocation {

    public final int dimension;
    public final int x;
    public final int y;
    public final int z;

    public PortalLocation(int dimension, int x, int y, int z) {
        this.dimension = dimension;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** Squared block distance to another location, as a long so no axis can overflow. */
    public long distanceSq(PortalLocation other) {
        long dx = (long) x - other.x;
        long dy = (long) y - other.y;
        long dz = (long) z - other.z;
        return dx * dx + dy * dy + dz * dz;
    }
}

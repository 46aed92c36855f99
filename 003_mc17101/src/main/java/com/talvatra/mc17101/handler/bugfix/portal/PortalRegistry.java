/*
 * Keeps a world's known portal positions as x, y, z triples in that world's saved data, so
 * placement code can offer nearby portals nearest first. record skips exact duplicates and evicts
 * the oldest entry beyond MAX_PORTALS, and remove deletes every exact match. Both mark the data as
 * changed so it gets written through func_76187_b, and func_76184_a restores it on load.
 */
package com.talvatra.mc17101.handler.bugfix.portal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.world.WorldSavedData;
import net.minecraft.world.WorldServer;

/**
 * Per-world list of known portal positions, capped in size, used for a
 * bounded proximity lookup with the nearest candidate first.
 */
public final class PortalRegistry extends WorldSavedData {

    private static final String DATA_NAME = "btb_portal_registry";
    private static final String PORTALS_KEY = "Portals";
    private static final String X = "X";
    private static final String Y = "Y";
    private static final String Z = "Z";

    private static final int MAX_PORTALS = 1024;
    private static final int WORLD_LIMIT = 29_999_872;

    /**
     * Each element is {x, y, z}, held oldest first; no dimension is stored, since each world has
     * its own instance.
     */
    private final List<int[]> portals = new ArrayList<int[]>();

    public PortalRegistry(String name) {
        super(name);
    }

    /**
     * Loads the instance saved under DATA_NAME in this world's storage, or creates and registers
     * an empty one so later calls in the same world get the same object.
     */
    public static PortalRegistry get(WorldServer world) {
        PortalRegistry data = (PortalRegistry) world.perWorldStorage.func_75742_a(PortalRegistry.class, DATA_NAME);
        if (data == null) {
            data = new PortalRegistry(DATA_NAME);
            world.perWorldStorage.func_75745_a(DATA_NAME, data);
        }
        return data;
    }

    public void record(int x, int y, int z) {
        if (!isSane(x, y, z)) {
            return;
        }
        for (int i = 0; i < portals.size(); i++) {
            int[] p = portals.get(i);
            if (p[0] == x && p[1] == y && p[2] == z) {
                return;
            }
        }
        portals.add(new int[] {x, y, z});
        while (portals.size() > MAX_PORTALS) {
            portals.remove(0);
        }
        // Only a real addition marks the data changed; a duplicate returns earlier without
        // touching it.
        func_76185_a();
    }

    public void remove(int x, int y, int z) {
        for (int i = portals.size() - 1; i >= 0; i--) {
            int[] p = portals.get(i);
            if (p[0] == x && p[1] == y && p[2] == z) {
                portals.remove(i);
                func_76185_a();
            }
        }
    }

    /**
     * Filters by horizontal distance from each block's centre, inclusive at the radius, and
     * ignores Y; the dimension argument is only stamped onto the results. Example: a portal at
     * (10, 64, 5) and a query at (20.5, 5.5) give dx -10 and dz 0, and 100 <= 10*10, so it is
     * included.
     */
    public List<PortalLocation> candidatesWithin(int dimension, final double x, final double z, int radius) {
        long radiusSq = (long) radius * radius;
        List<PortalLocation> result = new ArrayList<PortalLocation>();
        for (int i = 0; i < portals.size(); i++) {
            int[] p = portals.get(i);
            double dx = p[0] + 0.5D - x;
            double dz = p[2] + 0.5D - z;
            if (dx * dx + dz * dz <= radiusSq) {
                result.add(new PortalLocation(dimension, p[0], p[1], p[2]));
            }
        }
        Collections.sort(result, new Comparator<PortalLocation>() {
            public int compare(PortalLocation a, PortalLocation b) {
                double da = horizontalDistanceSq(a, x, z);
                double db = horizontalDistanceSq(b, x, z);
                return Double.compare(da, db);
            }
        });
        return result;
    }

    private static double horizontalDistanceSq(PortalLocation portal, double x, double z) {
        double dx = portal.x + 0.5D - x;
        double dz = portal.z + 0.5D - z;
        return dx * dx + dz * dz;
    }

    private static boolean isSane(int x, int y, int z) {
        return Math.abs((long) x) <= WORLD_LIMIT && Math.abs((long) z) <= WORLD_LIMIT && y >= 0 && y <= 4096;
    }

    @Override
    public void func_76184_a(NBTTagCompound tag) {
        portals.clear();
        NBTTagList list = tag.func_150295_c(PORTALS_KEY, 10);
        // Only the first MAX_PORTALS saved entries are read and out-of-range ones are skipped, so
        // a loaded list keeps the same cap and bounds that record enforces.
        int count = Math.min(list.func_74745_c(), MAX_PORTALS);
        for (int i = 0; i < count; i++) {
            NBTTagCompound entry = list.func_150305_b(i);
            int x = entry.func_74762_e(X);
            int y = entry.func_74762_e(Y);
            int z = entry.func_74762_e(Z);
            if (isSane(x, y, z)) {
                portals.add(new int[] {x, y, z});
            }
        }
    }

    @Override
    public void func_76187_b(NBTTagCompound tag) {
        NBTTagList list = new NBTTagList();
        for (int i = 0; i < portals.size(); i++) {
            int[] p = portals.get(i);
            NBTTagCompound entry = new NBTTagCompound();
            entry.func_74768_a(X, p[0]);
            entry.func_74768_a(Y, p[1]);
            entry.func_74768_a(Z, p[2]);
            list.func_74742_a(entry);
        }
        tag.func_74782_a(PORTALS_KEY, list);
    }
}

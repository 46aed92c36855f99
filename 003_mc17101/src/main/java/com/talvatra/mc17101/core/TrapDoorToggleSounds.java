/*
 * Remembers the OPEN_BIT state that func_72805_g reports at queued positions and, when a server
 * tick ends, raises effect TOGGLE_EFFECT through func_72889_a wherever that bit still equals the
 * state seen at queue time. Entries from every world share one static map keyed by dimension and
 * coordinates. Each tick-end pass empties the map, and a world unload drops that world's entries.
 */
package com.talvatra.mc17101.core;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.World;
import net.minecraftforge.event.world.WorldEvent;

public final class TrapDoorToggleSounds {
    private TrapDoorToggleSounds() {}

    public static final TrapDoorToggleSounds INSTANCE = new TrapDoorToggleSounds();

    private static final int TOGGLE_EFFECT = 1003;
    private static final int OPEN_BIT = 4;
    private static final Map<String, Pending> PENDING = new LinkedHashMap<String, Pending>();

    private static final class Pending {
        final World world;
        final int x, y, z;
        final boolean openBefore;
        Pending(World world, int x, int y, int z, boolean openBefore) {
            this.world = world;
            this.x = x;
            this.y = y;
            this.z = z;
            this.openBefore = openBefore;
        }
    }

    public static void queue(World world, int x, int y, int z) {
        if (world == null || world.field_72995_K) return;
        String key = key(world, x, y, z);
        // Queueing the same dimension and coordinates again before the tick ends keeps the state
        // recorded first.
        if (PENDING.containsKey(key)) return;
        boolean openNow = (world.func_72805_g(x, y, z) & OPEN_BIT) != 0;
        // The stored flag is the inverse of the bit now, so the tick-end check fires on a match. A
        // set bit here stores false; if the bit is still set later, true != false, so the effect
        // plays.
        PENDING.put(key, new Pending(world, x, y, z, !openNow));
    }

    @SubscribeEvent
    public void onServerTickEnd(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || PENDING.isEmpty()) return;
        Iterator<Pending> it = PENDING.values().iterator();
        while (it.hasNext()) {
            Pending p = it.next();
            it.remove();
            if (p.world == null || p.world.field_72995_K) continue;
            boolean openNow = (p.world.func_72805_g(p.x, p.y, p.z) & OPEN_BIT) != 0;
            if (openNow == p.openBefore) continue;
            p.world.func_72889_a(null, TOGGLE_EFFECT, p.x, p.y, p.z, 0);
        }
    }

    @SubscribeEvent
    public void onWorldUnload(WorldEvent.Unload event) {
        Iterator<Pending> it = PENDING.values().iterator();
        while (it.hasNext()) if (it.next().world == event.world) it.remove();
    }

    private static String key(World world, int x, int y, int z) {
        int dim = world.field_73011_w == null ? 0 : world.field_73011_w.field_76574_g;
        return dim + ":" + x + "," + y + "," + z;
    }
}

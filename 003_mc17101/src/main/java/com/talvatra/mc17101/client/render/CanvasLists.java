package com.talvatra.mc17101.client.render;

import com.talvatra.mc17101.OnePointSevenMod;
import com.talvatra.mc17101.entity.item.EntityCanvas;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;
import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.world.World;

/**
 * Display lists for {@link EntityCanvas}'s frame and picture, cached per canvas entity.
 *
 * Entries of canvases that died or left the current world are swept every
 * {@value #CLEANUP_TICKS} client ticks.
 */
@SideOnly(Side.CLIENT)
public final class CanvasLists {

    public static final CanvasLists INSTANCE = new CanvasLists();

    /** Ticks until a cached list re-samples its light. */
    public static final int LIGHT_RECHECK_TICKS = 10;

    private static final int CLEANUP_TICKS = 100;

    public static final class Lists {
        public int frame;
        public int picture;
        public int[] lights;
        /** Tick of the last light sample. */
        public int checkedTick;
    }

    /**
     * Keyed by the entity instance itself.
     */
    private static final Map<EntityCanvas, Lists> LISTS = new IdentityHashMap<EntityCanvas, Lists>();

    /**
     * Once cleared, nothing here sets it back. Lists stay off for the rest of the session.
     */
    private static boolean enabled = true;
    private static int tick;
    private static int compiled;
    private static int relit;

    private CanvasLists() {
    }

    /**
     * False under Angelica (see {@link DisplayLists}) or after a list failed this session.
     */
    public static boolean enabled() {
        return enabled && !DisplayLists.underAngelica();
    }

    /** The cached lists for a canvas, or null when not built yet. */
    public static Lists get(EntityCanvas canvas) {
        return LISTS.get(canvas);
    }

    /**
     * Prepares the entry for a (re)compile: a new entry is created and registered, an existing
     * one has its lists deleted and is reused.
     *
     * @return the entry to record into
     */
    public static Lists prepare(EntityCanvas canvas, Lists old) {
        if (old == null) {
            Lists fresh = new Lists();
            LISTS.put(canvas, fresh);
            // compiled counts first builds and rebuilds alike. relit counts only rebuilds of an
            // existing entry.
            compiled++;
            return fresh;
        }
        DisplayLists.delete(old.frame);
        DisplayLists.delete(old.picture);
        // Zeroed so that a later delete of this entry skips the ids already freed.
        old.frame = 0;
        old.picture = 0;
        compiled++;
        relit++;
        return old;
    }

    /** A failed list fails every canvas in the same way: stop the whole feature, entry included. */
    public static void disable(EntityCanvas canvas, Throwable t) {
        enabled = false;
        Lists dead = LISTS.remove(canvas);
        if (dead != null) {
            DisplayLists.delete(dead.frame);
            DisplayLists.delete(dead.picture);
        }
        OnePointSevenMod.LOG.warn("Canvas display lists failed; canvases draw directly this session", t);
    }

    /** Sweeps entries of canvases that died or are not in the current world. */
    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // The counter advances only on END phases, so a sweep runs every 100 end ticks and is
        // skipped when nothing is cached.
        if (event.phase != TickEvent.Phase.END || ++tick % CLEANUP_TICKS != 0 || LISTS.isEmpty()) {
            return;
        }
        World world = Minecraft.func_71410_x().field_71441_e;
        Iterator<Map.Entry<EntityCanvas, Lists>> it = LISTS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<EntityCanvas, Lists> e = it.next();
            EntityCanvas canvas = e.getKey();
            // Comparison is by reference to the world read above. With no world loaded, every
            // entry whose canvas still has one is dropped.
            if (canvas.field_70128_L || canvas.field_70170_p != world) {
                DisplayLists.delete(e.getValue().frame);
                DisplayLists.delete(e.getValue().picture);
                it.remove();
            }
        }
    }

    /** {@code [cached entries, total compiles, re-lights]}. */
    public static int[] statsForTest() {
        return new int[]{LISTS.size(), compiled, relit};
    }
}

package com.talvatra.mc17101.client.render;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.entity.item.EntityItemFrame;
import net.minecraftforge.client.event.TextureStitchEvent;

/**
 * Display lists for the item frame body, one per body variant and facing quarter.
 *
 * The lists hold UVs from the stitched block atlas, so every list is dropped on
 * {@link TextureStitchEvent.Post} and rebuilt when next needed. Under Angelica no lists are used.
 */
@SideOnly(Side.CLIENT)
public final class FrameBodyLists {

    public static final FrameBodyLists INSTANCE = new FrameBodyLists();

    /** Body variants: the plain frame and the frame holding a map. */
    public static final int VARIANT_FRAME = 0;
    public static final int VARIANT_MAP = 1;
    private static final int QUARTERS = 4;

    /**
     * 2 variants × 4 quarters = 8 slots, indexed variant * 4 + quadrant. 0 marks a slot not built
     * yet.
     */
    private static final int[] LISTS = new int[VARIANT_MAP * QUARTERS + QUARTERS];

    private static int compiled;

    /** The cache key for this frame and variant, or -1 when no cached list may be used. */
    public static int keyFor(EntityItemFrame frame, int variant) {
        // No cached lists under Angelica; frames draw directly there.
        if (DisplayLists.underAngelica()) {
            return -1;
        }
        float yaw = frame.field_70177_z;
        // Nearest quarter, wrapped into 0..3. For example, yaw 270 gives 3, and yaw -90 gives
        // round(-1) = -1, floorMod 4 = 3.
        int quadrant = Math.floorMod(Math.round(yaw / 90f), QUARTERS);
        // Angular distance to that quarter, wrapped to 0..180. For example, yaw 90.5 gives
        // quadrant 1 and off 0.5, which rejects it below.
        float off = Math.abs(((yaw - quadrant * 90f) % 360f + 540f) % 360f - 180f);
        // Only frames facing exactly one of the four quarters share a cached list.
        if (off > 0.01f) {
            return -1;
        }
        return variant * QUARTERS + quadrant;
    }

    /** The cached list for a key, or 0. Binds the block atlas first. */
    public static int list(int key) {
        // The atlas is bound even when the slot is still 0, since the caller then records or draws
        // with atlas UVs.
        Minecraft.func_71410_x().func_110434_K().func_110577_a(TextureMap.field_110575_b);
        return LISTS[key];
    }

    public static int begin() {
        return DisplayLists.begin();
    }

    /** Closes recording: the list is kept when {@code keep}, deleted otherwise. */
    public static void end(int key, int list, boolean keep) {
        DisplayLists.end();
        if (keep) {
            LISTS[key] = list;
            compiled++;
        } else {
            // A list that is not kept is deleted right away, so its name does not leak.
            DisplayLists.delete(list);
        }
    }

    public static void call(int list) {
        DisplayLists.call(list);
    }

    public static void clear() {
        for (int i = 0; i < LISTS.length; i++) {
            DisplayLists.delete(LISTS[i]);
            // Reset to 0, so list() reports the slot as unbuilt and a second clear deletes
            // nothing.
            LISTS[i] = 0;
        }
    }

    // --- Lifecycle --------------------------------------------------------------------

    /** A new atlas invalidates every list. */
    @SubscribeEvent
    public void onStitch(TextureStitchEvent.Post event) {
        clear();
    }

    /** Number of lists kept this session. */
    public static int compiledForTest() {
        return compiled;
    }
}

package com.talvatra.mc17101.handler.admin;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Blocks;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraftforge.event.world.BlockEvent;

/**
 * The in-game X-ray detector. Rather than trying to detect the mod at all, it watches each player's
 * diamond-ore to stone/dirt/gravel ratio over every batch of {@link #SAMPLE_SIZE} diamond ore broken,
 * and logs an {@code XRAY} line to {@link AdminLog} whenever a batch falls below
 * {@link #SUSPICIOUS_RATIO}.
 *
 * <p>A builder mining their own freshly-placed ore shouldn't trip this. Every diamond ore placed inside
 * the diamond search region ({@link #inDiamondSearchRange}) is counted as a running credit, capped at
 * {@link #PLACED_CREDIT_CAP}; breaking a diamond ore while a credit is available consumes the credit
 * instead of counting toward the ratio above.
 */
public final class XrayDetector {

    public static final XrayDetector INSTANCE = new XrayDetector();

    /** How many diamond ore must be broken to judge a player. */
    private static final int SAMPLE_SIZE = 10;
    /** Below this many filler (stone/dirt/gravel) blocks per diamond ore broken, flag the player. */
    private static final int SUSPICIOUS_RATIO = 45;
    /**
     * Renaming these keys discards every player's stored counts.
     */
    private static final String NBT_STONE = "btbXrayStone";
    private static final String NBT_DIAMOND = "btbXrayDiamond";
    /**
     * Diamond ore placed by the player inside {@link #inDiamondSearchRange} accumulates here (capped),
     * and is consumed by that same player's later diamond ore breaks instead of counting toward
     * {@link #NBT_DIAMOND} - see the class JavaDoc.
     */
    private static final String NBT_PLACED = "btbXrayPlacedOre";
    /** Upper bound on the stored placement credit. */
    private static final int PLACED_CREDIT_CAP = 256;

    private XrayDetector() {
    }

    /**
     * Credits diamond ore the player places in the same search range {@link #onBlockBreak} judges
     * ratios in (see {@link #NBT_PLACED}).
     */
    @SubscribeEvent
    public void onBlockPlace(BlockEvent.PlaceEvent event) {
        if (event.player == null || event.world.field_72995_K) return;
        if (!inDiamondSearchRange(event)) return;
        if (event.placedBlock != Blocks.field_150482_ag) return;
        NBTTagCompound data = persistedData(event.player);
        int credit = data.func_74762_e(NBT_PLACED);
        // Placements beyond the cap are ignored, so at most 256 later breaks can be excused.
        if (credit < PLACED_CREDIT_CAP) {
            data.func_74768_a(NBT_PLACED, credit + 1);
        }
    }

    @SubscribeEvent
    public void onBlockBreak(BlockEvent.BreakEvent event) {
        EntityPlayer player = event.getPlayer();
        if (player == null || event.world.field_72995_K) return;
        if (!inDiamondSearchRange(event)) return;

        boolean isFiller = event.block == Blocks.field_150348_b
            || event.block == Blocks.field_150346_d
            || event.block == Blocks.field_150351_n;
        boolean isDiamond = event.block == Blocks.field_150482_ag;
        if (!isFiller && !isDiamond) return;

        NBTTagCompound data = persistedData(player);
        int stone = data.func_74762_e(NBT_STONE);
        int diamond = data.func_74762_e(NBT_DIAMOND);

        // Filler is counted even while a placement credit is outstanding.
        if (isFiller) {
            data.func_74768_a(NBT_STONE, stone + 1);
            return;
        }

        // A diamond ore this player placed themselves explains away instead of counting as a find.
        int placedCredit = data.func_74762_e(NBT_PLACED);
        // Only the diamond tally is skipped, so a player's own ore never shortens a sample.
        if (placedCredit > 0) {
            data.func_74768_a(NBT_PLACED, placedCredit - 1);
            return;
        }

        diamond++;
        // The counter is written back only while the sample is open; the tenth diamond goes
        // straight to evaluation.
        if (diamond < SAMPLE_SIZE) {
            data.func_74768_a(NBT_DIAMOND, diamond);
            return;
        }

        // sample complete - evaluate and reset either way.
        data.func_74768_a(NBT_STONE, 0);
        data.func_74768_a(NBT_DIAMOND, 0);
        // Integer division with diamond equal to SAMPLE_SIZE here: 440 filler over 10 diamond
        // gives 44 and is flagged, while 450 gives exactly 45 and is not.
        int ratio = stone / diamond;
        if (ratio < SUSPICIOUS_RATIO) {
            AdminLog.log("XRAY", player.func_70005_c_() + " found " + diamond + " diamond ore while breaking only "
                + stone + " stone/dirt/gravel (" + ratio + " per diamond) at "
                + (int) Math.floor(player.field_70165_t) + ", " + (int) Math.floor(player.field_70163_u) + ", " + (int) Math.floor(player.field_70161_v)
                + " (" + AdminLog.dimName(player.field_71093_bK) + ") - possible X-ray");
        }
    }

    /**
     * Only the Overworld below Y 64 is considered.
     */
    private static boolean inDiamondSearchRange(BlockEvent event) {
        // Both handlers use this same test, so credits earned outside the range never excuse
        // breaks inside it.
        return event.world.field_73011_w.field_76574_g == 0 && event.y < 64;
    }

    /**
     * Counters live in the persisted sub-compound of the player's entity data, created on first
     * use. Missing keys read as 0, so a new player starts with empty counts.
     */
    private static NBTTagCompound persistedData(EntityPlayer player) {
        NBTTagCompound root = player.getEntityData();
        if (!root.func_74764_b(EntityPlayer.PERSISTED_NBT_TAG)) {
            root.func_74782_a(EntityPlayer.PERSISTED_NBT_TAG, new NBTTagCompound());
        }
        return root.func_74775_l(EntityPlayer.PERSISTED_NBT_TAG);
    }
}

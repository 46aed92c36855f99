package com.talvatra.mc17101.canvas;

import com.talvatra.mc17101.entity.item.EntityCanvas;

import java.util.Random;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.play.server.S2APacketParticles;
import net.minecraft.util.ChatComponentTranslation;
import net.minecraft.util.EnumChatFormatting;
import net.minecraft.util.IChatComponent;
import net.minecraft.world.WorldServer;

/**
 * Per-player dye unlocks for {@link EntityCanvas}, persisted on the player.
 *
 * <p>A canvas can be painted with two things: the palette bitmask of the canvas
 * ({@link EntityCanvas#paletteMask()}) and the dyes the player has already unlocked.
 * Using an unknown dye bottles its colour — {@link #useDye} burns one dye from the stack and {@link
 * #unlock} records it so the player can brush every shade of it thereafter, on any canvas.</p>
 *
 * <p>Storage is a single int under the player's {@code EntityPlayer.PERSISTED_NBT_TAG} compound.</p>
 */
public final class CanvasUnlocks {
    private static final String NBT_DYES = "btbCanvasDyes";

    /** Test switch. */
    public static volatile boolean allowAllForTest = false;

    private CanvasUnlocks() {}

    /** Dye bitmask the player may currently brush, without any canvas's palette folded in.
     *  Creative may use anything. */
    public static int playerMask(EntityPlayer player) {
        if (player.field_71075_bZ.field_75098_d) return 0xFFFF;
        // A missing key reads as 0, so a player who never bottled a dye starts with an empty mask.
        // The 0xFFFF keeps only the 16 dye bits.
        return persisted(player).func_74762_e(NBT_DYES) & 0xFFFF;
    }

    /** Dye bitmask when painting <i>this</i> canvas: the player's own unlocks union'd with the
     *  palette of the canvas. */
    public static int allowedMask(EntityPlayer player, EntityCanvas canvas) {
        return playerMask(player) | canvas.paletteMask();
    }

    /** Whether the player already holds {@code dye} (0..15). */
    public static boolean has(EntityPlayer player, int dye) {
        return CanvasColors.has(playerMask(player), dye);
    }

    /** Permanently add {@code dye} to the player's unlocks. {@link #useDye} is the usual entry point. */
    public static void unlock(EntityPlayer player, int dye) {
        NBTTagCompound root = persisted(player);
        int updated = CanvasColors.with(root.func_74762_e(NBT_DYES), dye);
        // Masked again so the stored int never carries bits above dye 15.
        root.func_74768_a(NBT_DYES, updated & 0xFFFF);
    }

    /**
     * Use a dye on {@code canvas}: if the player is not in creative and did not already know it,
     * consume one from the hand stack and bottle its shade. Otherwise nothing happens.
     */
    public static void useDye(EntityPlayerMP player, ItemStack held, EntityCanvas canvas) {
        // Only the low 4 bits of the item damage pick the dye, so 17 maps to dye 1 and every value
        // lands in 0..15.
        int dye = held.func_77960_j() & 0xF;
        // Creative players never lose an item or gain an unlock here, because playerMask already
        // grants them all 16 dyes.
        boolean wasKnown = player.field_71075_bZ.field_75098_d || has(player, dye);
        if (!wasKnown) {
            held.field_77994_a--;
            if (held.field_77994_a <= 0) {
                // An empty stack must not stay in the inventory, so the selected hotbar slot is
                // cleared. This relies on held being the stack in that slot.
                player.field_71071_by.func_70299_a(player.field_71071_by.field_70461_c, null);
            }
            // The unlock is recorded only after one dye has been consumed.
            unlock(player, dye);
            player.field_70170_p.func_72956_a(player, "random.orb", 0.6f, 1.1f);
            burst(canvas, CanvasColors.dye(dye));
            IChatComponent bottled = dyeName(dye);
            bottled.func_150256_b().func_150238_a(EnumChatFormatting.WHITE);
            IChatComponent message = new ChatComponentTranslation("btb.canvas.unlocked", bottled);
            message.func_150256_b().func_150238_a(EnumChatFormatting.GREEN);
            player.func_145747_a(message);
        }
    }

    /** Localized name of the dye item at {@code dye} (0..15). */
    public static IChatComponent dyeName(int dye) {
        return new ChatComponentTranslation(new ItemStack(Items.field_151100_aR, 1, dye & 0xF).func_77977_a() + ".name");
    }

    /**
     * Whether a stroke of {@code newShade} may be laid over a pixel currently showing
     * {@code currentShade}: repainting the <i>same</i> colour is always allowed, otherwise the
     * shade must belong to a dye in {@code mask}. A custom/non-dye shade is not allowed.
     */
    public static boolean shadeAllowed(int mask, int newShade, int currentShade) {
        newShade &= 0xFFFFFF;
        // Only RGB is compared, so an alpha difference still counts as the same colour. Re-inking
        // is allowed even for shades outside the mask or non-dye shades.
        if (newShade == (currentShade & 0xFFFFFF)) return true; // same colour — re-ink freely
        int dye = dyeOfShade(newShade);
        // A custom shade gives -1 and is always rejected unless it matches the current pixel.
        return dye >= 0 && CanvasColors.has(mask, dye);
    }

    /** The dye (0..15) whose 5-shade ramp contains this RGB, or -1 if it isn't a known shade.
     *  O(16×5) lookup. */
    public static int dyeOfShade(int rgb) {
        rgb &= 0xFFFFFF;
        // The first match wins, so a shade shared by two ramps belongs to the lower dye index.
        for (int d = 0; d < 16; d++)
            for (int k = 0; k < 5; k++)
                if ((CanvasColors.shade(d, k) & 0xFFFFFF) == rgb) return d;
        return -1;
    }

    /** Tiny particle burst at the canvas so bottling a colour reads as a small event. */
    private static void burst(EntityCanvas canvas, int rgb) {
        // Packets can only be sent from the server world; on a client world this does nothing.
        if (!(canvas.field_70170_p instanceof WorldServer)) return;
        // Red is kept above zero because the reddust particle does not take an exact 0 red as
        // given.
        float r = Math.max(0.01F, ((rgb >> 16) & 0xFF) / 255.0F);
        float g = ((rgb >> 8) & 0xFF) / 255.0F;
        float b = (rgb & 0xFF) / 255.0F;
        Random rand = canvas.field_70170_p.field_73012_v;
        // Offsets span ±half of these values. A canvas 4 blocks wide gives hw = 2 and x, z offsets
        // of -1..1.
        double hw = canvas.blocksWide() * 0.5D, hh = canvas.blocksHigh() * 0.5D;
        for (int i = 0; i < 16; i++) {
            double px = canvas.field_70165_t + (rand.nextDouble() - 0.5D) * hw;
            double py = canvas.field_70163_u + (rand.nextDouble() - 0.5D) * hh;
            double pz = canvas.field_70161_v + (rand.nextDouble() - 0.5D) * hw;
            S2APacketParticles pkt = new S2APacketParticles(
                "reddust", (float) px, (float) py, (float) pz, r, g, b, 1.0F, 0);
            for (Object obj : ((WorldServer) canvas.field_70170_p).field_73010_i) {
                if (obj instanceof EntityPlayerMP
                    && ((EntityPlayerMP) obj).func_70068_e(canvas) < 64.0D * 64.0D) {
                    ((EntityPlayerMP) obj).field_71135_a.func_147359_a(pkt);
                }
            }
        }
    }

    private static NBTTagCompound persisted(EntityPlayer player) {
        NBTTagCompound forge = player.getEntityData();
        // The compound is created and attached first, so writes through the returned tag land in
        // the player's stored data.
        if (!forge.func_74764_b(EntityPlayer.PERSISTED_NBT_TAG)) {
            forge.func_74782_a(EntityPlayer.PERSISTED_NBT_TAG, new NBTTagCompound());
        }
        return forge.func_74775_l(EntityPlayer.PERSISTED_NBT_TAG);
    }
}

package com.talvatra.mc17101.handler.gameplay;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;

import net.minecraft.entity.item.EntityEnderPearl;
import net.minecraft.init.Items;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

/**
 * <p>Lets creative-mode players throw Ender Pearls by spawning the pearl
 * on right-click and cancelling the original interaction.</p>
 */
public final class CreativeEnderPearlHandler {

    private static final String THROW_SOUND = "random.bow";
    private static final float SOUND_VOLUME = 0.5F;
    private static final float SOUND_PITCH_BASE = 0.4F;
    private static final float SOUND_PITCH_VARIANCE = 0.4F;
    private static final float SOUND_PITCH_OFFSET = 0.8F;

    @SubscribeEvent
    public void onPlayerInteract(PlayerInteractEvent event) {
        // A block click is followed by an air click for the same press, so only that one throws.
        if (event.action != PlayerInteractEvent.Action.RIGHT_CLICK_AIR) {
            return;
        }

        if (!event.world.field_72995_K
                && event.entityPlayer.field_71075_bZ.field_75098_d
                && event.entityPlayer.func_70694_bm() != null
                && event.entityPlayer.func_70694_bm().func_77973_b() == Items.field_151079_bi) {

            // The divisor ranges from 0.8 to 1.2, so pitch falls between 0.5 and about 0.33.
            event.world.func_72956_a(event.entityPlayer, THROW_SOUND, SOUND_VOLUME,
                    SOUND_PITCH_BASE / (event.world.field_73012_v.nextFloat() * SOUND_PITCH_VARIANCE + SOUND_PITCH_OFFSET));

            event.world.func_72838_d(new EntityEnderPearl(
                    event.world, event.entityPlayer));

            event.entityPlayer.func_71038_i();

            // Cancelling stops the original interaction from running after the pearl is spawned.
            event.setCanceled(true);
        }
    }
}

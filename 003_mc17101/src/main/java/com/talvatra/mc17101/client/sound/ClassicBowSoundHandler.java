/*
 * Renames entity sounds while the classic bow option is on. A bow shot becomes mc17101:bow.old
 * only when the emitting living entity holds a bow item. An arrow hit becomes mc17101:arrow.old
 * whatever its source.
 */
package com.talvatra.mc17101.client.sound;

import com.talvatra.mc17101.core.config.ModConfig;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;

import net.minecraft.entity.EntityLivingBase;
import net.minecraft.item.ItemBow;
import net.minecraft.item.ItemStack;
import net.minecraftforge.event.entity.PlaySoundAtEntityEvent;

public final class ClassicBowSoundHandler {

    @SubscribeEvent
    public void onPlaySoundAtEntity(PlaySoundAtEntityEvent event) {
        if (!ModConfig.classicBowSoundsEnabled) return;
        if (event.name == null) return;

        if (event.name.equals("random.bow")) {
            if (event.entity instanceof EntityLivingBase) {
                ItemStack held = ((EntityLivingBase) event.entity).func_70694_bm();
                // An empty hand gives null, so an entity holding no bow keeps the vanilla shot
                // sound.
                if (held != null && held.func_77973_b() instanceof ItemBow) {
                    event.name = "mc17101:bow.old";
                }
            }
        } else if (event.name.equals("random.bowhit")) {
            event.name = "mc17101:arrow.old";
        }
    }
}

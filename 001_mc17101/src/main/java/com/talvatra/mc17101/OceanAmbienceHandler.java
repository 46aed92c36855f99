package com.talvatra.mc17101;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;
import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.world.biome.BiomeGenBase;

@SideOnly(Side.CLIENT)
public class OceanAmbienceHandler {
    private OceanSound playingSound = null;

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;

        Minecraft mc = Minecraft.func_71410_x();
        EntityPlayer player = mc.field_71439_g;
        if (player == null || player.field_70170_p == null) {
            playingSound = null;
            return;
        }

        // Only check biome/conditions every 10 ticks
        if (player.field_70173_aa % 10 != 0) {
            return;
        }

        if (!ModConfig.oceanAmbienceEnabled) {
            playingSound = null; // Stop logic if disabled
            return;
        }

        // Get current biome
        BiomeGenBase biome = player.field_70170_p.func_72807_a((int)Math.floor(player.field_70165_t), (int)Math.floor(player.field_70161_v));
        
        // List of Ocean biomes
        boolean isOcean = (biome == BiomeGenBase.field_76771_b || 
                           biome == BiomeGenBase.field_150575_M || 
                           biome == BiomeGenBase.field_76776_l);

        // Logic to Start Sound
        if (isOcean) {
            // Only start if we aren't already playing one, or if the old one stopped itself
            if (playingSound == null || playingSound.func_147667_k()) {
                playingSound = new OceanSound(player);
                mc.func_147118_V().func_147682_a(playingSound);
            }
        }

    }
}

package com.talvatra.mc17101;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import net.minecraft.block.material.Material;
import net.minecraft.client.audio.ISound;
import net.minecraft.client.audio.MovingSound;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.ResourceLocation;
import net.minecraft.world.biome.BiomeGenBase;

@SideOnly(Side.CLIENT)
public class OceanSound extends MovingSound {
    private final EntityPlayer player;
    private float fadeLevel = 0.0F;

    public OceanSound(EntityPlayer player) {
        super(new ResourceLocation("mc17101:ocean.ambience"));
        this.player = player;
        this.field_147659_g = true;       // Repeat loop
        this.field_147666_i = ISound.AttenuationType.NONE; // Global volume
        this.field_147662_b = 0.001F;     // Start nearly silent to allow fade-in
        this.fadeLevel = 0.001F;
    }

    @Override
    public void func_73660_a() {
        if (this.player.field_70128_L) {
            this.field_147668_j = true; // Stop if player obj is dead/removed
            return;
        }

        // Follow player
        this.field_147660_d = (float)this.player.field_70165_t;
        this.field_147661_e = (float)this.player.field_70163_u;
        this.field_147658_f = (float)this.player.field_70161_v;

        // Determine context
        int x = (int)Math.floor(this.player.field_70165_t);
        int ySetup = (int)Math.floor(this.player.field_70163_u + (double)this.player.func_70047_e());
        int z = (int)Math.floor(this.player.field_70161_v);
        boolean isHeadInWater = this.player.field_70170_p.func_147439_a(x, ySetup, z).func_149688_o() == Material.field_151586_h;
        
        // Lower pitch when underwater
        if (isHeadInWater) {
            this.field_147663_c = 0.4F;
        } else {
            this.field_147663_c = 1.0F;
        }

        // Determine Target Volume
        BiomeGenBase biome = this.player.field_70170_p.func_72807_a(x, z);
        boolean isOcean = (biome == BiomeGenBase.field_76771_b || 
                           biome == BiomeGenBase.field_150575_M || 
                           biome == BiomeGenBase.field_76776_l);

        // Depth check (approx Y 40-72 for normal oceans)
        boolean inAllowedHeight = this.player.field_70163_u > 40.0 && this.player.field_70163_u < 72.0;
            
        // Only play if on surface or swimming, not standing in a cave
        boolean isSurfaceOrSwimming = this.player.field_70163_u >= 62.0 || this.player.func_70055_a(Material.field_151586_h);
        boolean configEnabled = ModConfig.oceanAmbienceEnabled;

        float targetMax = 0.3F; // Ambience shouldn't be too loud

        if (isOcean && inAllowedHeight && isSurfaceOrSwimming && configEnabled) {
            if (this.fadeLevel < targetMax) {
                this.fadeLevel += 0.002F; // Fade in speed
            }
        } else {
            if (this.fadeLevel > 0.0F) {
                this.fadeLevel -= 0.002F; // Fade out speed
            } else {
                this.field_147668_j = true; // Kill sound object
            }
        }

        // Apply dynamic modifiers
        float finalVol = this.fadeLevel;
        
        // 1. Height: quieter deep down, slightly quieter above the surface
        if (this.player.field_70163_u <= 52.0) {
            finalVol *= 0.5F;
        } else if (this.player.field_70163_u >= 66.0) {
            finalVol *= 0.75F;
        }

        // 2. Submersion muffling
        if (isHeadInWater) {
            finalVol *= 0.75F;
        }

        // Cap volume
        if (finalVol > targetMax) finalVol = targetMax;
        if (finalVol < 0.0F) finalVol = 0.0F;

        this.field_147662_b = finalVol;
    }
}

/*
 * Overwrites MinecraftServer.func_71222_d so that it loads only the nine chunks around the spawn
 * of the first world in field_71305_c. Each chunk is loaded through field_73059_b.func_73158_c.
 */
package com.talvatra.mc17101.mixin;

import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ChunkCoordinates;
import net.minecraft.world.WorldServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;

@Mixin(MinecraftServer.class)
public abstract class MixinMinecraftServerSkipInitialLoad {

    /**
     * @reason Load only the 3x3 chunks around the overworld spawn.
     */
    @Overwrite
    public void func_71222_d() {
        WorldServer[] worlds = ((MinecraftServer) (Object) this).field_71305_c;
        // Returns without loading anything when the world array is null, is empty, or has no first
        // entry.
        if (worlds == null || worlds.length == 0 || worlds[0] == null) return;
        WorldServer overworld = worlds[0];
        ChunkCoordinates spawn = overworld.func_72861_E();
        // Shifting by 4 divides by 16, rounding down, so block -1 falls in chunk -1 and block 17
        // in chunk 1; the loops then cover cx-1 to cx+1 by cz-1 to cz+1.
        int cx = spawn.field_71574_a >> 4;
        int cz = spawn.field_71573_c >> 4;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                overworld.field_73059_b.func_73158_c(cx + dx, cz + dz);
            }
        }
    }
}

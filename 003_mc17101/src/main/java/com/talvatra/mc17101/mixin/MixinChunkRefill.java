/*
 * On the client, tells HangingCulling each time a chunk is about to be refilled from network data.
 * It passes the chunk's x and z and the fill's continueFill flag, and it runs at HEAD, before the
 * chunk's data is replaced.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.client.render.HangingCulling;

import net.minecraft.world.World;
import net.minecraft.world.chunk.Chunk;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Chunk.class)
public abstract class MixinChunkRefill {

    /**
     * The world the chunk belongs to; it may be null, which the hook checks.
     */
    @Shadow public World field_76637_e;
    /**
     * The chunk's x and z coordinates, which are passed to the culling.
     */
    @Shadow @Final public int field_76635_g;
    @Shadow @Final public int field_76647_h;

    /**
     * Notifies the hanging-entity culling whenever a client chunk is refilled from the network.
     */
    @Inject(method = "fillChunk", at = @At("HEAD"))
    private void btb$noteRefill(byte[] data, int chunkContent, int verticalPosition, boolean continueFill,
                                CallbackInfo ci) {
        // field_72995_K is the world's client-side flag, so server chunks never reach the culling;
        // a chunk with no world is skipped too.
        if (field_76637_e != null && field_76637_e.field_72995_K) {
            HangingCulling.chunkRefilled(field_76635_g, field_76647_h, continueFill);
        }
    }
}

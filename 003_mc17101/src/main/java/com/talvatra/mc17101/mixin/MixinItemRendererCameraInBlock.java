package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.client.render.CameraInBlock;

import net.minecraft.block.Block;
import net.minecraft.block.material.Material;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityClientPlayerMP;
import net.minecraft.client.renderer.ItemRenderer;
import net.minecraft.util.MathHelper;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Draws {@link CameraInBlock#cover} at the end of
 * {@link ItemRenderer#renderOverlays} so the view stays covered while the
 * camera is inside a block.
 *
 * <p>Skipped while the player is already inside a block that vanilla covers.
 */
@Mixin(ItemRenderer.class)
public abstract class MixinItemRendererCameraInBlock {

    @Shadow private Minecraft field_78455_a; // mc

    @Inject(method = "renderOverlays", at = @At("TAIL"))
    private void btb$coverViewInsideBlock(float partialTicks, CallbackInfo ci) {
        // Both references are null before a world is loaded, and the check below dereferences
        // both.
        if (field_78455_a.field_71439_g == null || field_78455_a.field_71441_e == null) return;
        if (btb$vanillaCovered()) return;
        CameraInBlock.cover(field_78455_a, partialTicks);
    }

    /**
     * True when the player is inside a block whose overlay already blocks the
     * view, in which case we draw nothing over it.
     */
    private boolean btb$vanillaCovered() {
        EntityClientPlayerMP player = field_78455_a.field_71439_g;
        if (!player.func_70094_T()) return false;
        int blockX = MathHelper.func_76128_c(player.field_70165_t);
        int blockY = MathHelper.func_76128_c(player.field_70163_u);
        int blockZ = MathHelper.func_76128_c(player.field_70161_v);

        Block block = field_78455_a.field_71441_e.func_147439_a(blockX, blockY, blockZ);
        // A full opaque cube at the player's position counts as covered immediately.
        if (block.func_149721_r()) return true; // full opaque cube already covers screen

        // The three low bits of i choose a corner, e.g. i = 5 puts the x and z offsets on the +
        // side and the y offset on the - side. The offsets are 0.9 of the width and 0.2 of the
        // height.
        for (int i = 0; i < 8; ++i) {
            float offsetX = ((i >> 0) % 2 - 0.5F) * player.field_70130_N * 0.9F;
            float offsetY = ((i >> 1) % 2 - 0.5F) * player.field_70131_O * 0.2F;
            float offsetZ = ((i >> 2) % 2 - 0.5F) * player.field_70130_N * 0.9F;
            Block near = field_78455_a.field_71441_e.func_147439_a(
                    MathHelper.func_76141_d(blockX + offsetX),
                    MathHelper.func_76141_d(blockY + offsetY),
                    MathHelper.func_76141_d(blockZ + offsetZ));
            // When several corners are opaque, the last one checked decides the material below.
            if (near.func_149721_r()) block = near;
        }
        // Covered unless the chosen block's material is Material.field_151579_a.
        return block.func_149688_o() != Material.field_151579_a;
    }
}

package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.client.texture.ModernMelon;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.block.BlockMelon;
import net.minecraft.client.renderer.texture.IIconRegister;
import net.minecraft.util.IIcon;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Swaps melon-block textures for the modern-melon variant when
 * {@link ModernMelon#shown()} is true. Wraps
 * {@code IIconRegister.registerIcon} during {@code BlockMelon.registerBlockIcons}
 * and redirects icon names ending in {@code "_side"} → modern-melon side texture,
 * and names ending in {@code "_top"} → top texture.
 */
@Mixin(BlockMelon.class)
public abstract class MixinBlockMelonTexture {

    /**
     * Every registerIcon call in registerBlockIcons passes through here. ModernMelon.shown() is
     * read only at registration, so a later change has no effect until icons are registered again.
     */
    @WrapOperation(
            method = "registerBlockIcons",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/renderer/texture/IIconRegister;"
                            + "registerIcon(Ljava/lang/String;)Lnet/minecraft/util/IIcon;"))
    private IIcon btb$modernMelonFaces(IIconRegister reg, String name,
                                        Operation<IIcon> original) {
        // When not shown, every name goes through unchanged.
        if (!ModernMelon.shown()) {
            return original.call(reg, name);
        }
        // Matched by suffix, so any name ending in "_side" or "_top" is replaced. All other names
        // pass through as given.
        if (name.endsWith("_side")) {
            return original.call(reg, "mc17101:modern_melon_side");
        }
        if (name.endsWith("_top")) {
            return original.call(reg, "mc17101:modern_melon_top");
        }
        return original.call(reg, name);
    }
}

package com.talvatra.mc17101.mixin;

import net.minecraft.block.Block;
import net.minecraft.init.Blocks;
import net.minecraft.util.RegistryNamespaced;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;

/**
 * Block id 0 always resolves to air, and ids with no registered block fall back to air as well.
 */
@Mixin(Block.class)
public abstract class MixinBlockAirIdLookup {

    @Shadow @Final public static RegistryNamespaced field_149771_c;

    /**
     * Replaces the vanilla lookup so callers never get null: id 0 skips the registry and returns
     * air, and any unregistered id also returns air.
     */
    @Overwrite
    public static Block func_149729_e(final int id) {
        if (id == 0) return Blocks.field_150350_a;
        final Block ret = (Block) field_149771_c.func_148754_a(id);
        return ret == null ? Blocks.field_150350_a : ret;
    }
}

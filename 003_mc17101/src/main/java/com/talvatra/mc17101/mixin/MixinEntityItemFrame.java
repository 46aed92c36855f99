package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.util.HangingDirections;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.entity.EntityHanging;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.entity.item.EntityItemFrame;
import net.minecraft.item.ItemStack;
import net.minecraft.world.World;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Items dropped from ceiling item frames spawn half a block lower so they never appear inside the ceiling.
 *
 * <p>
 * Implementation: only the Y offset argument of the {@code entityDropItem} call inside
 * {@link EntityItemFrame#func_146065_b} is changed, through MixinExtras.
 */
@Mixin(EntityItemFrame.class)
public abstract class MixinEntityItemFrame extends EntityHanging {

    /**
     * Subtracted from the entityDropItem Y offset; an offset of 0.0 becomes -0.5.
     */
    private static final double CEILING_DROP_Y_OFFSET = 0.5D;

    public MixinEntityItemFrame(World world) { super(world); }

    @WrapOperation(
        method = "func_146065_b",
        at = @At(value = "INVOKE",
                 target = "Lnet/minecraft/entity/item/EntityItemFrame;"
                        + "entityDropItem(Lnet/minecraft/item/ItemStack;F)"
                        + "Lnet/minecraft/entity/item/EntityItem;")
    )
    private EntityItem btb$lowerCeilingDrop(EntityItemFrame self, ItemStack stack, float f,
                                            Operation<EntityItem> original) {
        // Only ceiling frames are lowered; every other facing passes f unchanged.
        float y = HangingDirections.isCeiling(self.field_82332_a) ? f - (float) CEILING_DROP_Y_OFFSET : f;
        // Calls through the wrapped operation, so other wrappers of this call still run.
        return original.call(self, stack, y);
    }
}

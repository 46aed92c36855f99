/*
 * Takes over the start of the chest cart's kill handling and cancels the rest of it. The cart item
 * and the inventory drops are both delegated to the shared minecart helper.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.util.MinecartMixinHelper;

import net.minecraft.entity.item.EntityMinecart;
import net.minecraft.entity.item.EntityMinecartChest;
import net.minecraft.init.Items;
import net.minecraft.inventory.IInventory;
import net.minecraft.util.DamageSource;
import net.minecraft.world.World;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(EntityMinecartChest.class)
public abstract class MixinEntityMinecartChest extends EntityMinecart {

    public MixinEntityMinecartChest(World world) {
        super(world);
    }

    /**
     * Replaces the vanilla drops: the cart is killed and drops as a single
     * chest minecart item, followed by its inventory contents.
     */
    @Inject(method = "killMinecart", at = @At("HEAD"), cancellable = true)
    private void btb$dropAsSingleItem(DamageSource source, CallbackInfo ci) {
        this.func_70106_y();
        MinecartMixinHelper.dropNamedMinecartItem(this, Items.field_151108_aI);
        // The cast works at runtime because the target chest cart is an inventory, even though
        // this mixin class does not declare it.
        MinecartMixinHelper.dropInventoryContents(this, (IInventory) this);
        // Cancelling stops the original kill logic, which would otherwise add its own drops on top
        // of these.
        ci.cancel();
    }
}

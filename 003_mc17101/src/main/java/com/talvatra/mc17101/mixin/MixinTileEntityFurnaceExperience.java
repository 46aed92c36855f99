package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.access.FurnaceExperienceAccess;

import net.minecraft.item.ItemStack;
import net.minecraft.item.crafting.FurnaceRecipes;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntityFurnace;
import net.minecraft.util.MathHelper;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Bank the experience of every item a furnace smelts. The amount is read off the recipe result
 * just before the smelt happens and stored on the furnace until it is claimed.
 *
 * <p>The stored value is fractional; when claimed, the whole part is paid out and the remainder
 * pays one more point with matching probability.</p>
 *
 * <p>Persisted to NBT so the experience survives a save.</p>
 */
@Mixin(TileEntityFurnace.class)
public abstract class MixinTileEntityFurnaceExperience implements FurnaceExperienceAccess {

    /** Experience waiting to be claimed. */
    @Unique
    private float btb$bankedExperience;

    @Shadow
    private ItemStack[] field_145957_n;

    @Shadow
    private boolean func_145948_k() {
        throw new AssertionError("shadow stub");
    }

    // ------------------------------------------------------------------ Bank the experience of one smelt.

    @Inject(method = "smeltItem", at = @At("HEAD"))
    private void btb$bankSmeltExperience(CallbackInfo ci) {
        // Nothing is banked unless func_145948_k returns true. This runs at HEAD, so slot 0 still
        // holds the stack it had before smeltItem ran.
        if (!this.func_145948_k()) {
            return;
        }
        ItemStack result =
                FurnaceRecipes.func_77602_a().func_151395_a(this.field_145957_n[0]);
        // No recipe result for the slot 0 stack means there is nothing to bank.
        if (result == null) {
            return;
        }
        this.btb$bankSmeltingExperience(FurnaceRecipes.func_77602_a().func_151398_b(result));
    }

    // ------------------------------------------------------------------ Persistence.

    @Inject(method = "writeToNBT", at = @At("RETURN"))
    private void btb$writeBankedExperience(NBTTagCompound tag, CallbackInfo ci) {
        // A zero bank is not written. It still reads back as 0.0F, through the missing-key path in
        // readFromNBT.
        if (this.btb$bankedExperience > 0.0F) {
            tag.func_74776_a("BTBStoredXp", this.btb$bankedExperience);
        }
    }

    @Inject(method = "readFromNBT", at = @At("RETURN"))
    private void btb$readBankedExperience(NBTTagCompound tag, CallbackInfo ci) {
        // absent on anything saved before this mod touched it -> 0.0F
        this.btb$bankedExperience = tag.func_74760_g("BTBStoredXp");
    }

    // ------------------------------------------------------------------ Accessor implementation.

    @Override
    public void btb$bankSmeltingExperience(float amount) {
        // Zero or negative amounts are ignored, so a bad recipe value can never lower the bank.
        if (amount <= 0.0F) {
            return;
        }
        float total = this.btb$bankedExperience + amount;
        // Cap the stored total so it cannot grow without bound.
        this.btb$bankedExperience = total > 2.147483647E9F ? 2.147483647E9F : total;
    }

    @Override
    public boolean btb$hasBankedExperience() {
        return this.btb$bankedExperience > 0.0F;
    }

    @Override
    public int btb$claimSmeltingExperience() {
        float stored = this.btb$bankedExperience;
        // The bank is cleared before the payout is worked out, so each banked amount is paid at
        // most once.
        this.btb$bankedExperience = 0.0F;
        if (stored <= 0.0F) {
            return 0;
        }

        int whole = MathHelper.func_76141_d(stored);
        float remainder = stored - whole;
        // If whole is 2 for a stored 2.3, the remainder 0.3 adds a third point 30% of the time,
        // which pays 2.3 on average.
        if (remainder > 0.0F && Math.random() < remainder) {
            ++whole;
        }
        return whole;
    }
}

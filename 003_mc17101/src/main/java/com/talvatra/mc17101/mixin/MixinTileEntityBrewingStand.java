/*
 * Extends the brewing stand in two ways. It sends block event 1 so listeners learn whether brewing
 * is running, and it lets CustomBrewing recipes work alongside the original ones. canBrew and
 * isItemValidForSlot are forced to true for custom recipes and ingredients. brewPotions writes the
 * custom results first, then applies the func_145936_c transforms when func_145934_k allows, then
 * uses up one ingredient. Slots 0 to 2 hold potions and slot 3 holds the ingredient; on the first
 * update, func_147463_c is also called once for EnumSkyBlock.Block at the stand's position.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.access.BrewingStandSmokeAccess;
import com.talvatra.mc17101.potion.CustomBrewing;
import com.talvatra.mc17101.potion.ModPotions;

import java.util.List;

import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraft.item.ItemPotion;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntityBrewingStand;
import net.minecraft.world.EnumSkyBlock;
import net.minecraft.world.World;
import net.minecraftforge.event.ForgeEventFactory;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(TileEntityBrewingStand.class)
public abstract class MixinTileEntityBrewingStand implements BrewingStandSmokeAccess {

    /**
     * Set on the first updateEntity call so the light call below runs once per instance.
     */
    @Unique private boolean btb$removedLegacyLight;
    /**
     * Records that the last event sent had param 1; together with btb$resendTicks it decides when
     * the next event goes out.
     */
    @Unique private boolean btb$announcedBrewing;
    /**
     * Counts updates down until the brewing event is sent again.
     */
    @Unique private int btb$resendTicks;
    /**
     * Deadline reached through BrewingStandSmokeAccess; the event handler writes either 0 or the
     * world time plus 140.
     */
    @Unique private long btb$smokeUntil;

    private static final int INGREDIENT_SLOT_INDEX = 3;
    private static final int POTION_SLOT_COUNT = 3;
    /**
     * A stack whose size is at or below this counts as empty.
     */
    private static final int MIN_STACK_SIZE = 0;

    @Override
    public long btb$getSmokeUntil() { return btb$smokeUntil; }

    @Override
    public void btb$setSmokeUntil(long totalWorldTime) { btb$smokeUntil = totalWorldTime; }

    @Inject(method = "updateEntity", at = @At("RETURN"))
    private void btb$announceBrewing(CallbackInfo ci) {
        TileEntityBrewingStand self = (TileEntityBrewingStand) (Object) this;
        World world = self.func_145831_w();
        if (world == null || world.field_72995_K) return;

        // Brewing means func_145935_i is above zero.
        boolean brewing = self.func_145935_i() > 0;
        if (brewing) {
            // While brewing, the event is sent on the first update and then every 100 updates: the
            // counter is set to 100 and each later update decrements it until it reaches 0.
            if (!btb$announcedBrewing || --btb$resendTicks <= 0) {
                btb$announcedBrewing = true;
                btb$resendTicks = 100;
            } else {
                return;
            }
        } else if (btb$announcedBrewing) {
            btb$announcedBrewing = false;
        } else {
            return;
        }

        // Sends the position, the block from func_145838_q, event id 1 and param 1 or 0, which the
        // receiveClientEvent handler reads.
        world.func_147452_c(self.field_145851_c, self.field_145848_d, self.field_145849_e,
                self.func_145838_q(), 1, brewing ? 1 : 0);
    }

    @Inject(method = "updateEntity", at = @At("HEAD"))
    private void btb$removeLegacyBlockLight(CallbackInfo ci) {
        if (btb$removedLegacyLight) return;
        btb$removedLegacyLight = true;
        TileEntityBrewingStand self = (TileEntityBrewingStand) (Object) this;
        if (self.func_145831_w() != null) {
            self.func_145831_w().func_147463_c(EnumSkyBlock.Block,
                    self.field_145851_c, self.field_145848_d, self.field_145849_e);
        }
    }

    @Shadow
    abstract boolean func_145934_k();

    @Shadow
    private ItemStack[] field_145945_j;

    @Shadow
    abstract int func_145936_c(int potionMeta, ItemStack ingredientStack);

    /**
     * CustomBrewing.result returns -1 when it has no recipe for that potion metadata and
     * ingredient.
     */
    private int btb$getBrewingResult(int potionMeta, Item ingredient, int ingredientMeta) {
        return CustomBrewing.result(potionMeta, ingredient, ingredientMeta);
    }

    @Inject(method = "canBrew", at = @At("HEAD"), cancellable = true)
    private void btb$canBrewCustom(CallbackInfoReturnable<Boolean> cir) {
        // A missing or empty ingredient leaves canBrew to the original code.
        if (field_145945_j == null
                || field_145945_j[INGREDIENT_SLOT_INDEX] == null
                || field_145945_j[INGREDIENT_SLOT_INDEX].field_77994_a <= MIN_STACK_SIZE) {
            return;
        }

        Item ingredient = field_145945_j[INGREDIENT_SLOT_INDEX].func_77973_b();
        int ingredientMeta = field_145945_j[INGREDIENT_SLOT_INDEX].func_77960_j();

        // Returns true on the first potion slot with a custom result; if none has one, the
        // original check runs, so the original recipes keep working.
        for (int i = 0; i < POTION_SLOT_COUNT; ++i) {
            if (field_145945_j[i] != null && field_145945_j[i].func_77973_b() == Items.field_151068_bn) {
                int meta = field_145945_j[i].func_77960_j();
                int result = btb$getBrewingResult(meta, ingredient, ingredientMeta);
                if (result != -1) {
                    cir.setReturnValue(true);
                    return;
                }
            }
        }
    }

    @Inject(method = "brewPotions", at = @At("HEAD"), cancellable = true)
    private void btb$brewCustomPotions(CallbackInfo ci) {
        if (field_145945_j == null
                || field_145945_j[INGREDIENT_SLOT_INDEX] == null
                || field_145945_j[INGREDIENT_SLOT_INDEX].field_77994_a <= MIN_STACK_SIZE) {
            return;
        }

        Item ingredient = field_145945_j[INGREDIENT_SLOT_INDEX].func_77973_b();
        int ingredientMeta = field_145945_j[INGREDIENT_SLOT_INDEX].func_77960_j();
        boolean hasCustomRecipe = false;

        for (int i = 0; i < POTION_SLOT_COUNT; ++i) {
            if (field_145945_j[i] != null && field_145945_j[i].func_77973_b() == Items.field_151068_bn) {
                int meta = field_145945_j[i].func_77960_j();
                int result = btb$getBrewingResult(meta, ingredient, ingredientMeta);
                if (result != -1) {
                    hasCustomRecipe = true;
                    break;
                }
            }
        }

        // Without a custom match, the original brewPotions runs unchanged.
        if (!hasCustomRecipe) return;

        // When this Forge call returns true, brewing is cancelled and no slot is changed.
        if (ForgeEventFactory.onPotionAttemptBreaw(field_145945_j)) {
            ci.cancel();
            return;
        }

        // The ingredient is read again because the Forge event handlers received the slot array
        // and could have changed it.
        if (field_145945_j[INGREDIENT_SLOT_INDEX] != null && field_145945_j[INGREDIENT_SLOT_INDEX].field_77994_a > MIN_STACK_SIZE) {
            ingredient = field_145945_j[INGREDIENT_SLOT_INDEX].func_77973_b();
            ingredientMeta = field_145945_j[INGREDIENT_SLOT_INDEX].func_77960_j();
            boolean processedAny = false;

            for (int i = 0; i < POTION_SLOT_COUNT; ++i) {
                if (field_145945_j[i] != null && field_145945_j[i].func_77973_b() == Items.field_151068_bn) {
                    int result = btb$getBrewingResult(field_145945_j[i].func_77960_j(), ingredient, ingredientMeta);
                    if (result != -1) {
                        // The custom result overwrites the potion's metadata in place.
                        field_145945_j[i].func_77964_b(result);
                        processedAny = true;
                    }
                }
            }

            // func_145934_k is called after the custom metadata writes, so it sees the updated
            // potions.
            boolean vanillaCanBrew = func_145934_k();
            if (processedAny || vanillaCanBrew) {
                if (vanillaCanBrew) {
                    btb$applyVanillaTransforms(btb$ingredientStack());
                }

                ItemStack ingredientStack = field_145945_j[INGREDIENT_SLOT_INDEX];
                // An ingredient with a container item is replaced by that item; otherwise the
                // stack loses one, and a stack of 1 dropping to 0 leaves the slot null.
                if (ingredientStack.func_77973_b().hasContainerItem(ingredientStack)) {
                    field_145945_j[INGREDIENT_SLOT_INDEX] = ingredientStack.func_77973_b().getContainerItem(ingredientStack);
                } else {
                    --ingredientStack.field_77994_a;
                    if (ingredientStack.field_77994_a <= 0) {
                        field_145945_j[INGREDIENT_SLOT_INDEX] = null;
                    }
                }

                // Every path after a custom match cancels the original method, so the ingredient
                // is never used up a second time.
                ForgeEventFactory.onPotionBrewed(field_145945_j);
                ci.cancel();
            } else {
                ci.cancel();
            }
        } else {
            ci.cancel();
        }
    }

    private ItemStack btb$ingredientStack() {
        return field_145945_j[INGREDIENT_SLOT_INDEX];
    }

    /**
     * For each ItemPotion in slots 0 to 2, the metadata from func_145936_c is written when oldMeta
     * is at most 0 or the two func_77834_f lists are different objects, and the old list is null
     * or unequal to a non-null new list. Otherwise it is written only when func_77831_g is false
     * for the old metadata and true for the new.
     */
    private void btb$applyVanillaTransforms(ItemStack ingredientStack) {
        for (int i = 0; i < POTION_SLOT_COUNT; ++i) {
            ItemStack potionStack = field_145945_j[i];
            if (potionStack != null && potionStack.func_77973_b() instanceof ItemPotion) {
                int oldMeta = potionStack.func_77960_j();
                int newMeta = func_145936_c(oldMeta, ingredientStack);
                List oldEffects = Items.field_151068_bn.func_77834_f(oldMeta);
                List newEffects = Items.field_151068_bn.func_77834_f(newMeta);
                if ((oldMeta <= 0 || oldEffects != newEffects) && (oldEffects == null || !oldEffects.equals(newEffects) && newEffects != null)) {
                    if (oldMeta != newMeta) potionStack.func_77964_b(newMeta);
                } else if (!ItemPotion.func_77831_g(oldMeta) && ItemPotion.func_77831_g(newMeta)) {
                    potionStack.func_77964_b(newMeta);
                }
            }
        }
    }

    @Inject(method = "isItemValidForSlot", at = @At("HEAD"), cancellable = true)
    private void btb$allowCustomIngredientInSlot(int slot, ItemStack stack, CallbackInfoReturnable<Boolean> cir) {
        // Only slot 3 is affected; stacks that ModPotions.isCustomBrewIngredient rejects fall back
        // to the original check rather than being refused.
        if (slot != INGREDIENT_SLOT_INDEX) return;
        if (ModPotions.isCustomBrewIngredient(stack)) {
            cir.setReturnValue(true);
        }
    }
}

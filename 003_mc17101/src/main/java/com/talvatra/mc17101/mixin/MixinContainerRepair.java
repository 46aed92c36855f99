/*
 * Adjusts ContainerRepair.updateRepairOutput through several injections that share the container's
 * fields. At HEAD, inputs in field_82853_g with invalid enchantment ids clear the output in
 * field_82852_f and cancel the method. Inside the method, the second read of maximumCost becomes 0
 * when ModConfig.anvilRepairTweaksEnabled is set, and output supplied by ForgeHooks.onAnvilChange
 * is run through AnvilRepairPolicy. At TAIL, reject checks, rename-cost correction, repair scaling
 * and history updates run in a fixed order, and any of them may clear the output. The HEAD
 * rejection, the handled Forge path and the TAIL step each finish by sending field_82854_e to
 * listeners and calling func_75142_b.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.core.config.ModConfig;
import com.talvatra.mc17101.util.AnvilEnchantValidator;
import com.talvatra.mc17101.util.AnvilRepairPolicy;
import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import cpw.mods.fml.relauncher.ReflectionHelper;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import net.minecraft.enchantment.Enchantment;
import net.minecraft.enchantment.EnchantmentHelper;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Items;
import net.minecraft.inventory.Container;
import net.minecraft.inventory.ContainerRepair;
import net.minecraft.inventory.ICrafting;
import net.minecraft.inventory.IInventory;
import net.minecraft.item.ItemStack;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ContainerRepair.class)
public abstract class MixinContainerRepair {

    @Shadow private IInventory field_82852_f;
    @Shadow private IInventory field_82853_g;
    @Shadow public int field_82856_l;
    @Shadow public int field_82854_e;
    @Shadow private String field_82857_m;
    @Final
    @Shadow
    private EntityPlayer field_82855_n;

    /**
     * Static and shared by every container: the resolved flag limits the reflective lookup to one
     * attempt, and a failed lookup leaves the field null, so later pushes do nothing.
     */
    private static Field btb$craftersField;
    private static boolean btb$craftersFieldResolved;

    /**
     * With the tweaks enabled, vanilla's "Too Expensive!" check reads the cost
     * as 0 so it never clears the output; AnvilRepairPolicy handles that instead.
     */
    @ModifyExpressionValue(
        method = "updateRepairOutput",
        at = @At(
            value = "FIELD",
            target = "Lnet/minecraft/inventory/ContainerRepair;maximumCost:I",
            opcode = Opcodes.GETFIELD,
            ordinal = 1
        )
    )
    private int btb$bypassVanillaTooExpensiveNuller(int original) {
        return ModConfig.anvilRepairTweaksEnabled ? 0 : original;
    }

    /**
     * Applies the repair policy to output produced by Forge's anvil hook when
     * that hook stops vanilla processing.
     */
    @WrapOperation(
        method = "updateRepairOutput",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraftforge/common/ForgeHooks;onAnvilChange(Lnet/minecraft/inventory/ContainerRepair;Lnet/minecraft/item/ItemStack;Lnet/minecraft/item/ItemStack;Lnet/minecraft/inventory/IInventory;Ljava/lang/String;I)Z",
            remap = false
        )
    )
    private boolean btb$handleCustomForgeAnvilOutput(
        ContainerRepair container,
        ItemStack left,
        ItemStack right,
        IInventory forgeOutput,
        String name,
        int baseCost,
        Operation<Boolean> original
    ) {
        boolean continueVanilla = original.call(container, left, right, forgeOutput, name, baseCost);
        // When the hook lets the original method continue, this wrapper changes nothing; the TAIL
        // injection covers that path.
        if (continueVanilla) return true;

        if (!ModConfig.anvilRepairTweaksEnabled) {
            return false;
        }

        ItemStack output = forgeOutput.func_70301_a(0);
        // The first matching case wins, so durability repairs only have their cost capped and are
        // never rejected as too expensive; the too-expensive check applies only to non-creative
        // players.
        if (output == null || this.field_82854_e <= 0) {
            forgeOutput.func_70299_a(0, null);
            this.field_82854_e = 0;
            this.field_82856_l = 0;
        } else if (AnvilEnchantValidator.hasInvalidEnchantIds(output)) {
            forgeOutput.func_70299_a(0, null);
            this.field_82854_e = 0;
            this.field_82856_l = 0;
        } else if (AnvilRepairPolicy.isDurabilityRepair(left, output)) {
            this.field_82854_e = AnvilRepairPolicy.capRepairLevelCost(this.field_82854_e);
            AnvilRepairPolicy.advanceRepairHistory(left, right, output);
        } else if (field_82855_n != null && !field_82855_n.field_71075_bZ.field_75098_d
            && this.field_82854_e >= AnvilRepairPolicy.getNonRepairTooExpensiveCost()) {
            forgeOutput.func_70299_a(0, null);
            this.field_82854_e = 0;
            this.field_82856_l = 0;
        } else {
            AnvilRepairPolicy.preserveRepairCount(left, right, output);
        }
        btb$pushMaximumCostToCrafters();
        ((Container)(Object)this).func_75142_b();
        return false;
    }

    /**
     * Sends the current maximumCost to every listener of the container, found
     * through a reflective lookup of Container's crafters list.
     */
    private void btb$pushMaximumCostToCrafters() {
        if (!btb$craftersFieldResolved) {
            btb$craftersFieldResolved = true;
            try {
                btb$craftersField = ReflectionHelper.findField(
                    Container.class, new String[]{"crafters", "field_75149_d"});
                btb$craftersField.setAccessible(true);
            } catch (Throwable t) {
                btb$craftersField = null;
            }
        }
        if (btb$craftersField == null) return;
        // Any failure while reading the list or notifying a listener is swallowed, so it cannot
        // escape into updateRepairOutput.
        try {
            List<ICrafting> crafters =
                (List<ICrafting>) btb$craftersField.get(this);
            for (int i = 0; i < crafters.size(); i++) {
                // Each listener receives index 0 with the current field_82854_e, including 0 after
                // a rejection.
                crafters.get(i).func_71112_a((Container)(Object)this, 0, this.field_82854_e);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Cancelled entry: if any input has invalid enchantment IDs, reject with empty output.
     */
    @Inject(method = "updateRepairOutput", at = @At("HEAD"), cancellable = true)
    private void btb$rejectCorruptInputEnchantIds(CallbackInfo ci) {
        ItemStack left = this.field_82853_g.func_70301_a(0);
        ItemStack right = this.field_82853_g.func_70301_a(1);

        // Cancelling at HEAD means neither the original method nor the TAIL injection runs for
        // these inputs.
        if (AnvilEnchantValidator.hasInvalidEnchantIds(left) || AnvilEnchantValidator.hasInvalidEnchantIds(right)) {
            this.field_82852_f.func_70299_a(0, null);
            this.field_82854_e = 0;
            this.field_82856_l = 0;
            btb$pushMaximumCostToCrafters();
            ((Container)(Object)this).func_75142_b();
            ci.cancel();
        }
    }

    /**
     * After vanilla sets maximumCost, apply repair scaling and
     * enforce material-based repair policy.
     */
    @Inject(method = "updateRepairOutput", at = @At("TAIL"))
    private void btb$scaleRepairAndCap(CallbackInfo ci,
                                        @Local(index = 2) int operationCost,
                                        @Local(index = 4) int renamePenalty) {
        // The finally block pushes the cost and calls func_75142_b on every exit, including each
        // early return below.
        try {
            // With tweaks off, only the incompatible-enchantment check runs and the original cost
            // is kept.
            if (!ModConfig.anvilRepairTweaksEnabled) {
                btb$rejectIntroducedInvalidEnchantOutput();
                return;
            }

            // The rejections come before the cost correction, and the too-expensive check sees the
            // corrected cost before applyScalingAndCap can replace it.
            if (btb$rejectRightInputNoOp()
                || btb$rejectIntroducedInvalidEnchantOutput()) return;

            btb$correctRenameCost(operationCost, renamePenalty);
            if (btb$rejectTooExpensivePureEnchant()) return;

            btb$applyScalingAndCap(renamePenalty > 0);
            btb$finalizeVanillaHistory();
        } finally {
            btb$pushMaximumCostToCrafters();
            ((Container)(Object)this).func_75142_b();
        }
    }

    /**
     * Rebuilds field_82854_e only when renamePenalty is positive; with no second input the cost is
     * simply 1.
     */
    private void btb$correctRenameCost(int operationCost, int renamePenalty) {
        if (renamePenalty <= 0) return;

        ItemStack input = this.field_82853_g.func_70301_a(0);
        ItemStack material = this.field_82853_g.func_70301_a(1);
        ItemStack output = this.field_82852_f.func_70301_a(0);
        if (input == null || output == null) return;

        if (material == null) {
            this.field_82854_e = 1;
            return;
        }

        // Example: inputs with func_82838_A of 2 and 3 and one output enchantment whose
        // func_77324_c is 2 at level 3 give 5 + 1 + 4*3 = 18. The added ordinal is the
        // enchantment's 1-based position in the map.
        long priorCost = Math.max(0, input.func_82838_A()) + Math.max(0, material.func_82838_A());
        Map<Integer, Integer> outputEnchants = EnchantmentHelper.func_82781_a(output);
        int ordinal = 0;
        for (Map.Entry<Integer, Integer> entry : outputEnchants.entrySet()) {
            Enchantment enchantment = Enchantment.field_77331_b[entry.getKey()];
            int weightCost;
            switch (enchantment.func_77324_c()) {
                case 1: weightCost = 8; break;
                case 2: weightCost = 4; break;
                case 5: weightCost = 2; break;
                case 10: weightCost = 1; break;
                default: weightCost = 0; break;
            }
            ordinal++;
            priorCost += ordinal + (long) weightCost * entry.getValue();
        }

        // The enchantedBook case needs Items.field_151134_bR with at least one entry from
        // func_92110_g; it halves the prior cost, never below 1, so 18 becomes 9.
        boolean enchantedBook = material.func_77973_b() == Items.field_151134_bR
            && Items.field_151134_bR.func_92110_g(material).func_74745_c() > 0;
        if (enchantedBook) {
            priorCost = Math.max(1L, priorCost / 2L);
        }

        // Continuing the example, operationCost 7 with renamePenalty 7 adds 0, so the final cost
        // is 9 + 0 + 1 = 10.
        long baseCost = priorCost + Math.max(0, operationCost - renamePenalty);
        // The sum is kept in long and clamped to Integer.MAX_VALUE before the cast, so large
        // values cannot wrap negative.
        this.field_82854_e = (int) Math.min(Integer.MAX_VALUE, baseCost + 1L);
    }

    private boolean btb$rejectIntroducedInvalidEnchantOutput() {
        ItemStack input = this.field_82853_g.func_70301_a(0);
        ItemStack output = this.field_82852_f.func_70301_a(0);
        boolean creative = this.field_82855_n != null && this.field_82855_n.field_71075_bZ.field_75098_d;

        // On a positive result the output is cleared and both cost fields are zeroed; returning
        // true tells the caller to stop.
        if (AnvilEnchantValidator.introducesIncompatibleEnchants(input, output, creative)) {
            this.field_82852_f.func_70299_a(0, null);
            this.field_82854_e = 0;
            this.field_82856_l = 0;
            return true;
        }
        return false;
    }

    /**
     * Rejects a result whose item, func_77960_j value and enchantment map all match the first
     * input. With no second input it never rejects, so a result made with no second item is kept.
     */
    private boolean btb$rejectRightInputNoOp() {
        ItemStack input = this.field_82853_g.func_70301_a(0);
        ItemStack material = this.field_82853_g.func_70301_a(1);
        ItemStack output = this.field_82852_f.func_70301_a(0);

        if (input == null || material == null || output == null) return false;
        if (output.func_77973_b() != input.func_77973_b()) return false;
        if (output.func_77960_j() != input.func_77960_j()) return false;
        if (!EnchantmentHelper.func_82781_a(output).equals(EnchantmentHelper.func_82781_a(input))) return false;

        this.field_82852_f.func_70299_a(0, null);
        this.field_82854_e = 0;
        this.field_82856_l = 0;
        return true;
    }

    private boolean btb$rejectTooExpensivePureEnchant() {
        ItemStack input = this.field_82853_g.func_70301_a(0);
        ItemStack material = this.field_82853_g.func_70301_a(1);
        ItemStack output = this.field_82852_f.func_70301_a(0);
        if (input == null || material == null || output == null) return false;

        boolean durabilityImproved = AnvilRepairPolicy.isDurabilityRepair(input, output);
        boolean creative = field_82855_n != null && field_82855_n.field_71075_bZ.field_75098_d;

        // Durability repairs and creative players are exempt; any other result at or above
        // getNonRepairTooExpensiveCost is cleared.
        if (!durabilityImproved && !creative
            && this.field_82854_e >= AnvilRepairPolicy.getNonRepairTooExpensiveCost()) {
            this.field_82852_f.func_70299_a(0, null);
            this.field_82854_e = 0;
            this.field_82856_l = 0;
            return true;
        }
        return false;
    }

    private void btb$applyScalingAndCap(boolean renamed) {
        ItemStack input = this.field_82853_g.func_70301_a(0);
        ItemStack mat = this.field_82853_g.func_70301_a(1);
        ItemStack output = this.field_82852_f.func_70301_a(0);
        if (input == null || mat == null || output == null) return;
        if (output.func_77973_b() != input.func_77973_b()) return;

        int origDamage = input.func_77960_j();
        int outputDamage = output.func_77960_j();
        // Only a result with lower func_77960_j than the input counts as a repair here; other
        // results keep the cost set earlier.
        if (outputDamage >= origDamage) return;

        int repairCount = AnvilRepairPolicy.getRepairCountForOperation(input, mat);
        // Each prior repair adds 0.5: a count of 0 gives 1.0, which skips rescaling, and a count
        // of 2 gives 2.0.
        double multiplier = 1.0 + repairCount * 0.5;
        boolean isMaterialRepair = input.func_77973_b().func_82789_a(input, mat);

        if (multiplier > 1.0) {
            if (isMaterialRepair) {
                // Example: func_77958_k of 240 with multiplier 2.0 restores 30 per unit, so 100
                // damage and 3 units step through 70, 40 and 10, with finishNearFullRepair applied
                // after each unit, and field_82856_l becomes 3.
                int perUnit = Math.max(1, (int)(input.func_77958_k() / 4.0 / multiplier));
                int currentDamage = origDamage;
                int unitsUsed = 0;
                for (int i = 0; i < mat.field_77994_a && currentDamage > 0; ++i) {
                    int restore = Math.min(currentDamage, perUnit);
                    currentDamage -= restore;
                    unitsUsed++;
                    currentDamage = AnvilRepairPolicy.finishNearFullRepair(currentDamage, input.func_77958_k());
                }
                output.func_77964_b(currentDamage);
                this.field_82856_l = unitsUsed;
            } else {
                // The original reduction is divided by the multiplier, never below 1: a 60-point
                // reduction at 2.0 becomes 30.
                int vanillaTransfer = origDamage - outputDamage;
                int scaledTransfer = Math.max(1, (int)(vanillaTransfer / multiplier));
                int newDamage = Math.max(0, origDamage - scaledTransfer);
                output.func_77964_b(newDamage);
            }
            output.func_77964_b(
                AnvilRepairPolicy.finishNearFullRepair(output.func_77960_j(), output.func_77958_k()));
        }

        // The cost is replaced here even when the multiplier is 1.0, and the repair history is
        // advanced for every result that passes the guards above.
        this.field_82854_e = AnvilRepairPolicy.calculateRepairLevelCost(
            input, mat, output, renamed);
        AnvilRepairPolicy.advanceRepairHistory(input, mat, output);
    }

    private void btb$finalizeVanillaHistory() {
        ItemStack input = this.field_82853_g.func_70301_a(0);
        ItemStack material = this.field_82853_g.func_70301_a(1);
        ItemStack output = this.field_82852_f.func_70301_a(0);
        // The second input may be null here and is passed on as is; the repair count is carried
        // over only for results that isDurabilityRepair does not treat as repairs.
        if (input == null || output == null) return;

        AnvilRepairPolicy.normalizeVanillaPriorWork(input, material, output);
        if (!AnvilRepairPolicy.isDurabilityRepair(input, output)) {
            AnvilRepairPolicy.preserveRepairCount(input, material, output);
        }
    }
}

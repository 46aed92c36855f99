/*
 * Replaces Container.func_75135_a with a two-pass merge that shrinks input in place and returns
 * whether anything moved. The first pass runs only when func_77985_e is true and tops up occupied
 * slots that hold the same item, func_77960_j value and tag data. The second pass places copies
 * into empty slots. Both passes cap each slot at the smaller of func_77976_d and func_75219_a, and
 * ask func_75214_a about the amount that would actually be placed.
 */
package com.talvatra.mc17101.mixin;

import java.util.List;

import net.minecraft.inventory.Container;
import net.minecraft.inventory.Slot;
import net.minecraft.item.ItemStack;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;

/**
 * Priority 1500 is above Mixin's default of 1000, so this overwrite takes precedence over
 * default-priority mixins on the same method.
 */
@Mixin(
    value = Container.class,
    priority = 1500
)
public abstract class MixinContainerMergeFix {

    @Shadow
    @Final
    public List<Slot> field_75151_b;

    /**
     * Stack merging that limits each slot to the smaller of the item's max
     * stack size and the slot's stack limit, and checks the slot accepts the
     * amount actually being placed.
     */
    @Overwrite
    protected boolean func_75135_a(ItemStack input, int start, int length, boolean reverse) {
        boolean couldMerge = false;
        // length works as an exclusive end index, not a count: with start 9 and length 36, forward
        // visits 9 to 35 and reverse visits 35 down to 9.
        int index = reverse ? length - 1 : start;
        int increment = reverse ? -1 : 1;

        if (input.func_77985_e()) {
            while (input.field_77994_a > 0 && (!reverse && index < length || reverse && index >= start)) {
                Slot slot = this.field_75151_b.get(index);
                ItemStack slotStack = slot.func_75211_c();

                if (slotStack != null) {
                    // partialStack is sized to what this slot could take: with func_77976_d 64, a
                    // slot limit of 16 and 40 in input, it holds 16.
                    int slotCeiling = Math.min(input.func_77976_d(), slot.func_75219_a());
                    ItemStack partialStack = input.func_77946_l();
                    partialStack.field_77994_a = Math.min(slotCeiling, input.field_77994_a);

                    if (slot.func_75214_a(partialStack)
                            && slotStack.func_77973_b() == input.func_77973_b()
                            && input.func_77960_j() == slotStack.func_77960_j()
                            && ItemStack.func_77970_a(input, slotStack)) {
                        // With a ceiling of 64 and 50 already in the slot, an input of 10 makes
                        // 60, which fits, and input drops to 0; an input of 20 takes the else
                        // branch, moves 14 and leaves 6.
                        int combinedStackSize = slotStack.field_77994_a + input.field_77994_a;

                        if (combinedStackSize <= slotCeiling) {
                            slotStack.field_77994_a = combinedStackSize;
                            slot.func_75218_e();
                            input.field_77994_a = 0;
                            couldMerge = true;
                        } else if (slotStack.field_77994_a < slotCeiling) {
                            int transfer = slotCeiling - slotStack.field_77994_a;
                            slotStack.field_77994_a += transfer;
                            slot.func_75218_e();
                            input.field_77994_a -= transfer;
                            couldMerge = true;
                        }
                    }
                }

                index += increment;
            }
        }

        index = reverse ? length - 1 : start;

        while (input.field_77994_a > 0 && (!reverse && index < length || reverse && index >= start)) {
            Slot slot = this.field_75151_b.get(index);
            ItemStack slotStack = slot.func_75211_c();

            if (slotStack == null) {
                // A result of 0 or less, such as a slot limit of 0, skips the slot rather than
                // placing an empty copy.
                int removeFromInput = Math.min(Math.min(slot.func_75219_a(), input.func_77976_d()), input.field_77994_a);

                if (removeFromInput <= 0) {
                    index += increment;
                    continue;
                }

                ItemStack partialStack = input.func_77946_l();
                partialStack.field_77994_a = removeFromInput;

                // The copy is placed, not input itself, so input keeps its own remaining count.
                if (slot.func_75214_a(partialStack)) {
                    slot.func_75215_d(partialStack);
                    slot.func_75218_e();
                    input.field_77994_a -= removeFromInput;
                    couldMerge = true;
                }
            }

            index += increment;
        }

        return couldMerge;
    }
}

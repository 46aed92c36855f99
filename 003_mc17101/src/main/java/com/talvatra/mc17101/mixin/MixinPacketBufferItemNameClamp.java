/*
 * Replaces the item stack given to the packet buffer's item-stack writer before the writer reads
 * it, so every stack written to the wire is checked first. A stack with no tag, or whose display
 * name and lore are within the limits, passes through as the same object. Only when a limit is
 * exceeded is a copy trimmed and written instead.
 */
package com.talvatra.mc17101.mixin;

import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.nbt.NBTTagString;
import net.minecraft.network.PacketBuffer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

// Bounds custom item names/lore on the wire. An oversized stack is replaced by a trimmed copy;
// the original stack is left unchanged.
@Mixin(PacketBuffer.class)
public abstract class MixinPacketBufferItemNameClamp {
    /**
     * These are character limits for the name and for each lore line, and an entry limit for the
     * lore list. Text over a limit is cut to size rather than rejected.
     */
    private static final int MAX_NAME_LENGTH = 64;
    private static final int MAX_LORE_LINES = 16;
    private static final int MAX_LORE_LINE_LENGTH = 128;

    @ModifyVariable(method = "writeItemStackToBuffer", at = @At("HEAD"), argsOnly = true)
    private ItemStack btb$sanitizeWireStack(ItemStack stack) {
        if (stack == null || stack.field_77990_d == null) return stack;
        NBTTagCompound display = stack.field_77990_d.func_74775_l("display");

        boolean badName = display.func_150297_b("Name", 8) && display.func_74779_i("Name").length() > MAX_NAME_LENGTH;
        boolean badLore = false;
        if (display.func_150297_b("Lore", 9)) {
            NBTTagList lore = display.func_150295_c("Lore", 8);
            badLore = lore.func_74745_c() > MAX_LORE_LINES;
            // The scan stops at the first overlong line, because a single one is enough to require
            // a trimmed copy.
            for (int i = 0; !badLore && i < lore.func_74745_c(); i++)
                badLore = lore.func_150307_f(i).length() > MAX_LORE_LINE_LENGTH;
        }
        if (!badName && !badLore) return stack;

        // Trimming is done on this copy, so the caller's stack keeps its full name and lore.
        ItemStack copy = stack.func_77946_l();
        NBTTagCompound copyDisplay = copy.field_77990_d.func_74775_l("display");
        if (badName)
            copyDisplay.func_74778_a("Name", copyDisplay.func_74779_i("Name").substring(0, MAX_NAME_LENGTH));
        if (badLore) {
            NBTTagList lore = copyDisplay.func_150295_c("Lore", 8);
            NBTTagList trimmed = new NBTTagList();
            // Rebuilds the lore from at most the first sixteen lines and cuts each line to 128
            // characters. For example, 20 lines of 200 characters become 16 lines of 128.
            for (int i = 0; i < Math.min(lore.func_74745_c(), MAX_LORE_LINES); i++) {
                String line = lore.func_150307_f(i);
                if (line.length() > MAX_LORE_LINE_LENGTH) line = line.substring(0, MAX_LORE_LINE_LENGTH);
                trimmed.func_74742_a(new NBTTagString(line));
            }
            copyDisplay.func_74782_a("Lore", trimmed);
        }
        return copy;
    }
}

package com.talvatra.mc17101.item;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.util.List;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumChatFormatting;
import net.minecraft.util.StatCollector;

/**
 * Photo item. A taken photo may carry two NBT fields:
 *   - Photographer: the name of who took the shot.
 *   - Featuring:    the name of who is shown in the shot.
 * The tooltip shows a "taken by" line and a "featuring" line for the fields
 * present, or a "blank" line for a photo without NBT.
 */
public final class ItemPhoto extends Item {

    /**
     * Only the photographer key has a constant. "Featuring" is written inline twice below, so
     * renaming it must change both places.
     */
    private static final String NBT_PHOTOGRAPHER = "Photographer";

    public ItemPhoto() {
        this.func_77655_b("itemPhoto");
        this.func_111206_d("mc17101:photo");
        // Photos never stack, so each stack carries exactly one photo's NBT.
        this.func_77625_d(1);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @SideOnly(Side.CLIENT)
    @Override
    public void func_77624_a(ItemStack stack, EntityPlayer player, List list, boolean advanced) {
        // A stack with NBT but neither field adds no line at all. The blank line appears only when
        // there is no NBT.
        if (stack.func_77942_o()) {
            NBTTagCompound nbt = stack.func_77978_p();
            if (nbt.func_74764_b(NBT_PHOTOGRAPHER)) {
                // The GOLD code precedes the name inside the GRAY line, so the name keeps its own
                // colour.
                String name = EnumChatFormatting.GOLD + nbt.func_74779_i(NBT_PHOTOGRAPHER);
                list.add(EnumChatFormatting.GRAY
                        + StatCollector.func_74837_a("tooltip.mc17101.photo.takenBy", new Object[]{name}));
            }
            if (nbt.func_74764_b("Featuring")) {
                String featured = EnumChatFormatting.WHITE + nbt.func_74779_i("Featuring");
                list.add(EnumChatFormatting.GRAY
                        + StatCollector.func_74837_a("tooltip.mc17101.photo.featuring", new Object[]{featured}));
            }
        } else {
            list.add(EnumChatFormatting.DARK_GRAY + StatCollector.func_74838_a("tooltip.mc17101.photo.blank"));
        }
    }
}

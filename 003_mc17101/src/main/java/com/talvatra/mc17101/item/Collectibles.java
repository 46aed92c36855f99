package com.talvatra.mc17101.item;

import com.talvatra.mc17101.OnePointSevenMod;

import net.minecraft.init.Items;
import net.minecraft.item.EnumRarity;
import net.minecraft.item.ItemStack;
import net.minecraft.util.EnumChatFormatting;
import net.minecraftforge.common.util.EnumHelper;

/**
 * Shared presentation for the collectibles (a gold-coloured rarity), plus the
 * test that recognises the plain vanilla Steve head.
 */
public final class Collectibles {

    private Collectibles() {}

    private static final int STEVE_HEAD_META = 3;
    private static final String SKULL_OWNER = "SkullOwner";

    /** The gold name colour shared by every collectible. */
    public static final EnumRarity RARITY = goldRarity();

    /**
     * Whether the stack is the plain Steve head: a skull of meta 3 without a
     * SkullOwner tag.
     */
    public static boolean isSteveHead(ItemStack stack) {
        // A Steve head carrying an owner tag is rejected. A tag without SkullOwner still counts as
        // the plain head.
        return stack != null && stack.func_77973_b() == Items.field_151144_bL
                && stack.func_77960_j() == STEVE_HEAD_META
                && (!stack.func_77942_o() || !stack.func_77978_p().func_74764_b(SKULL_OWNER));
    }

    /**
     * The vanilla rarity enum is extended at runtime. RARITY is computed once, so this runs and
     * warns at most once.
     */
    private static EnumRarity goldRarity() {
        try {
            EnumRarity gold = EnumHelper.addEnum(EnumRarity.class, "BTB_COLLECTIBLE",
                    new Object[] { EnumChatFormatting.GOLD, "Collectible" });
            if (gold != null) return gold;
        } catch (RuntimeException ex) {
            // The enum could not be extended: keep the items working.
            OnePointSevenMod.LOG.warn("Could not add the collectable rarity", ex);
        }
        // Epic is used when adding fails or yields null, so the items still have a rarity.
        OnePointSevenMod.LOG.warn("Collectables fall back to the epic colour");
        return EnumRarity.epic;
    }
}

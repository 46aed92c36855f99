// Stand-in for Minecraft 1.7.10: net.minecraft.item.ItemArmor (no registry serves it); only what this mod uses.
package net.minecraft.item;

import net.minecraft.nbt.NBTTagCompound;

public class ItemArmor extends Item {
    public static enum ArmorMaterial {
        CLOTH(5), CHAIN(15), IRON(15), GOLD(7), DIAMOND(33);

        private int field_78048_f;
        public Item customCraftingMaterial = null;

        ArmorMaterial(int maxDamageFactor) {
            this.field_78048_f = maxDamageFactor;
        }
    }

    private static final int[] MAX_DAMAGE_ARRAY = {11, 16, 15, 13};

    /** 0 helmet, 1 chestplate, 2 leggings, 3 boots. */
    public final int field_77881_a;
    private final ArmorMaterial field_77878_bZ;

    /**
     * This stub ignores the render index and keeps no damage reduction, whereas the game's
     * ItemArmor stores both in public fields and registers a dispenser behaviour for the item.
     */
    public ItemArmor(ArmorMaterial material, int renderIndex, int armorType) {
        this.field_77878_bZ = material;
        this.field_77881_a = armorType;
        this.field_77777_bU = 1;
        func_77656_e(MAX_DAMAGE_ARRAY[armorType] * material.field_78048_f);
    }

    @Override
    public boolean isValidArmor(ItemStack stack, int armorType, net.minecraft.entity.Entity entity) {
        return field_77881_a == armorType;
    }

    public ArmorMaterial func_82812_d() {
        return field_77878_bZ;
    }

    public boolean func_82816_b_(ItemStack stack) {
        return field_77878_bZ == ArmorMaterial.CLOTH && stack.func_77942_o()
                && stack.func_77978_p().func_74775_l("display").func_150297_b("color", 3);
    }

    public int func_82814_b(ItemStack stack) {
        if (field_77878_bZ != ArmorMaterial.CLOTH) return -1;
        NBTTagCompound tag = stack.func_77978_p();
        if (tag == null || !tag.func_74775_l("display").func_150297_b("color", 3)) return 10511680;
        return tag.func_74775_l("display").func_74762_e("color");
    }

    public void func_82813_b(ItemStack stack, int color) {
        if (field_77878_bZ != ArmorMaterial.CLOTH) throw new UnsupportedOperationException("only leather is dyed");
        if (stack.func_77978_p() == null) stack.func_77982_d(new NBTTagCompound());
        NBTTagCompound tag = stack.func_77978_p();
        if (!tag.func_150297_b("display", 10)) tag.func_74782_a("display", new NBTTagCompound());
        tag.func_74775_l("display").func_74768_a("color", color);
    }

    public void func_82815_c(ItemStack stack) {
        if (field_77878_bZ == ArmorMaterial.CLOTH && stack.func_77942_o()) {
            stack.func_77978_p().func_74775_l("display").func_82580_o("color");
        }
    }
}

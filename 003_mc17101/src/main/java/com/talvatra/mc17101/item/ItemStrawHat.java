/*
 * Dyeable helmet armour of a custom STRAW material that stores its colour as an int under
 * display/color in the stack's NBT and falls back to NATURAL when none is set. The read and clear
 * methods go through func_82816_b_, so a missing tag, a non-compound display or a non-int color
 * all count as undyed. On the client it takes its worn model from ModelStrawHat and uses two
 * icons, a base and an overlay, chosen by render pass.
 */
package com.talvatra.mc17101.item;

import com.talvatra.mc17101.client.model.ModelStrawHat;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import net.minecraft.client.model.ModelBiped;
import net.minecraft.client.renderer.texture.IIconRegister;
import net.minecraft.creativetab.CreativeTabs;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.init.Items;
import net.minecraft.item.ItemArmor;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.IIcon;
import net.minecraftforge.common.util.EnumHelper;

public class ItemStrawHat extends ItemArmor {

        /**
         * Arguments are the enum name, 5, the per-slot values {1, 0, 0, 0} and 15; the constructor
         * below uses slot HELMET, which is index 0.
         */
        public static final ArmorMaterial STRAW = EnumHelper.addArmorMaterial(
                        "MC17101_STRAW",
                        5,
                        new int[] { 1, 0, 0, 0 },
                        15);
        public static final int NATURAL = 0xDAB518;
        public static final String TEXTURE = "mc17101:textures/models/armor/straw_hat_layer_1.png";
        public static final String OVERLAY_TEXTURE = "mc17101:textures/models/armor/straw_hat_layer_1_overlay.png";
        private static final int HELMET = 0;

        static {
                // Static code runs in textual order, so STRAW is already assigned when this line
                // runs; it must stay below the field.
                STRAW.customCraftingMaterial = Items.field_151015_O;
        }

        @SideOnly(Side.CLIENT)
        private IIcon overlay;

        public ItemStrawHat() {
                super(STRAW, 0, HELMET);
                func_77655_b("straw_hat");
                func_111206_d("mc17101:straw_hat");
                func_77637_a(CreativeTabs.field_78037_j);
        }

        @Override
        public boolean func_82816_b_(ItemStack stack) {
                final NBTTagCompound nbt = stack.func_77978_p();

                // Type IDs 10 and 3 are the NBT compound and int tags, so a color stored as any
                // other type is ignored and NATURAL is used.
                return nbt != null && nbt.func_150297_b("display", 10) && nbt.func_74775_l("display").func_150297_b("color", 3);
        }

        @Override
        public int func_82814_b(ItemStack stack) {
                return func_82816_b_(stack) ? stack.func_77978_p().func_74775_l("display").func_74762_e("color")
                                : NATURAL;
        }

        @Override
        public void func_82815_c(ItemStack stack) {
                // Only the color key is removed; the display compound stays on the stack even if
                // it is now empty.
                if (func_82816_b_(stack)) {
                        stack.func_77978_p().func_74775_l("display").func_82580_o("color");
                }
        }

        @Override
        public void func_82813_b(ItemStack stack, int color) {
                NBTTagCompound nbt = stack.func_77978_p();

                if (nbt == null) {
                        nbt = new NBTTagCompound();
                        stack.func_77982_d(nbt);
                }

                // A display entry that is not a compound is replaced by a new empty one, dropping
                // what it held, before color is written.
                if (!nbt.func_150297_b("display", 10)) {
                        nbt.func_74782_a("display", new NBTTagCompound());
                }

                nbt.func_74775_l("display").func_74768_a("color", color);
        }

        @Override
        public String getArmorTexture(ItemStack stack, Entity entity, int slot, String type) {
                // Any type other than "overlay", null included, gets the base texture.
                return "overlay".equals(type) ? OVERLAY_TEXTURE : TEXTURE;
        }

        @SideOnly(Side.CLIENT)
        @Override
        public ModelBiped getArmorModel(EntityLivingBase wearer, ItemStack stack, int slot) {
                return ModelStrawHat.forWearer(wearer);
        }

        @SideOnly(Side.CLIENT)
        @Override
        public boolean func_77623_v() {
                return true;
        }

        // Second render pass draws the undyed overlay
        @SideOnly(Side.CLIENT)
        @Override
        public IIcon func_77618_c(int damage, int pass) {
                // overlay stays null until func_94581_a has run; damage is never consulted.
                return pass == 1 ? overlay : field_77791_bV;
        }

        @SideOnly(Side.CLIENT)
        @Override
        public void func_94581_a(IIconRegister register) {
                field_77791_bV = register.func_94245_a(func_111208_A());
                // The overlay icon name is the base name from func_111208_A with "_overlay"
                // appended.
                overlay = register.func_94245_a(func_111208_A() + "_overlay");
        }
}

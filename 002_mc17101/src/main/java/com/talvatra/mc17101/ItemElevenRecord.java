/*
 * Defines a record item with name "eleven", placed in CreativeTabs.field_78026_f. On the client
 * its sound resource is mc17101:records.eleven and its func_150927_i text is translated from
 * item.record.eleven.desc.
 */
package com.talvatra.mc17101;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import net.minecraft.client.resources.I18n;
import net.minecraft.creativetab.CreativeTabs;
import net.minecraft.item.ItemRecord;
import net.minecraft.util.ResourceLocation;

public class ItemElevenRecord extends ItemRecord {
   public ItemElevenRecord(String recordName) {
      // The fixed "eleven" is passed up in place of recordName.
      super("eleven");
      this.func_77637_a(CreativeTabs.field_78026_f);
      this.func_77625_d(1);
   }

   @SideOnly(Side.CLIENT)
   public ResourceLocation getRecordResource(String name) {
      // Returns the same location whatever name is passed.
      return new ResourceLocation("mc17101", "records.eleven");
   }

   @SideOnly(Side.CLIENT)
   public String func_150927_i() {
      return I18n.func_135052_a("item.record.eleven.desc", new Object[0]);
   }
}

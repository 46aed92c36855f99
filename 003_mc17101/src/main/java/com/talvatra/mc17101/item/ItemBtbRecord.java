package com.talvatra.mc17101.item;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import net.minecraft.client.resources.I18n;
import net.minecraft.creativetab.CreativeTabs;
import net.minecraft.item.ItemRecord;
import net.minecraft.util.ResourceLocation;

/**
 * A jukebox record whose sound lives in the mod's own domain.
 * <p>
 * Its description comes from the item.record.<name>.desc lang key.
 */
public final class ItemBtbRecord extends ItemRecord {

    private static final int MAX_STACK_SIZE = 1;

    private final String name;

    public ItemBtbRecord(String name) {
        super(name);
        this.name = name;
        func_77637_a(CreativeTabs.field_78026_f);
        func_77625_d(MAX_STACK_SIZE);
    }

    @Override
    @SideOnly(Side.CLIENT)
    public ResourceLocation getRecordResource(String fileName) {
        // The fileName argument is ignored. The sound is always records.<name> in the mc17101
        // domain.
        return new ResourceLocation("mc17101", "records." + name);
    }

    @Override
    @SideOnly(Side.CLIENT)
    public String func_150927_i() {
        // The tooltip text comes from the lang key, so a record without that key shows the raw
        // key.
        return I18n.func_135052_a("item.record." + name + ".desc");
    }
}

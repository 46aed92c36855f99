/*
 * Defines the calm4 jukebox record, which plays a sound from the mc17101 domain and shows a
 * translated description; both client methods return fixed values.
 */
package com.talvatra.mc17101.item;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import net.minecraft.client.resources.I18n;
import net.minecraft.creativetab.CreativeTabs;
import net.minecraft.item.ItemRecord;
import net.minecraft.util.ResourceLocation;

/**
 * Jukebox record "calm4", played from the mc17101 sound records.calm4.
 */
public final class ItemCalm4Record extends ItemRecord {

    private static final int MAX_STACK_SIZE = 1;

    public ItemCalm4Record() {
        super("calm4");
        this.func_77637_a(CreativeTabs.field_78026_f);
        this.func_77625_d(MAX_STACK_SIZE);
    }

    @SideOnly(Side.CLIENT)
    @Override
    public ResourceLocation getRecordResource(String soundName) {
        // Ignores soundName, so whatever name the parent passes, playback always resolves to
        // mc17101 records.calm4.
        return new ResourceLocation("mc17101", "records.calm4");
    }

    @SideOnly(Side.CLIENT)
    @Override
    public String func_150927_i() {
        // The empty argument array means the translated description takes no format values.
        return I18n.func_135052_a("item.record.calm4.desc", new Object[0]);
    }
}

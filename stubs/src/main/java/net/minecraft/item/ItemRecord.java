// Stand-in for Minecraft 1.7.10: net.minecraft.item.ItemRecord (no registry serves it); only what this mod uses.
package net.minecraft.item;

import net.minecraft.util.ResourceLocation;
import net.minecraft.util.StatCollector;

public class ItemRecord extends Item {
    public final String field_150929_a;

    public ItemRecord(String name) {
        this.field_150929_a = name;
        this.field_77777_bU = 1;
    }

    public String func_150927_i() {
        return StatCollector.func_74838_a("item.record." + field_150929_a + ".desc");
    }

    public ResourceLocation getRecordResource(String name) {
        return new ResourceLocation(name);
    }
}

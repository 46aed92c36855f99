// Stand-in for Minecraft 1.7.10: net.minecraft.tileentity.MobSpawnerBaseLogic (no registry serves it); only what this mod uses.
package net.minecraft.tileentity;

import net.minecraft.nbt.NBTTagCompound;

public abstract class MobSpawnerBaseLogic {
    public class WeightedRandomMinecart {
        public final String field_98223_c;

        /**
         * The properties are dropped here; the game keeps them on the entry for the spawned
         * entity.
         */
        public WeightedRandomMinecart(NBTTagCompound properties, String entityType) {
            this.field_98223_c = entityType;
        }
    }

    public int field_98286_b = 20;
    private java.util.List field_98285_e;
    private String field_98288_a = "Pig";
    private WeightedRandomMinecart field_98282_f;

    public String func_98276_e() {
        return field_98282_f == null ? field_98288_a : field_98282_f.field_98223_c;
    }

    public void func_98272_a(String entityName) {
        this.field_98288_a = entityName;
    }

    public void func_98277_a(WeightedRandomMinecart entry) {
        this.field_98282_f = entry;
    }
}

// Stand-in for Minecraft 1.7.10: net.minecraft.entity.EntityList (no registry serves it); only what this mod uses.
package net.minecraft.entity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.world.World;

public class EntityList {
    public static Map<String, Class<? extends Entity>> field_75625_b = new HashMap<String, Class<? extends Entity>>();
    public static Map<Class<? extends Entity>, String> field_75626_c = new HashMap<Class<? extends Entity>, String>();
    public static HashMap<Integer, Object> field_75627_a = new HashMap<Integer, Object>();

    public static Entity func_75620_a(String name, World world) {
        return null;
    }

    public static Entity func_75615_a(NBTTagCompound tag, World world) {
        return null;
    }

    public static int func_75619_a(Entity entity) {
        return 0;
    }

    public static String func_75621_b(Entity entity) {
        return field_75626_c.get(entity.getClass());
    }

    public static String func_75617_a(int id) {
        return null;
    }

    public static Class func_90035_a(int id) {
        return null;
    }
}

// Stand-in for Minecraft 1.7.10: net.minecraft.entity.EntityList (no registry serves it); only what this mod uses.
package net.minecraft.entity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.world.World;

public class EntityList {
    public static Map<String, Class<? extends Entity>> field_75625_b = new HashMap<String, Class<? extends Entity>>();
    public static Map<Class<? extends Entity>, String> field_75626_c = new HashMap<Class<? extends Entity>, String>();
    /**
     * Stays empty in this stub, while Minecraft fills it with spawn-egg data for the mobs that
     * have eggs.
     */
    public static HashMap<Integer, Object> field_75627_a = new HashMap<Integer, Object>();

    static {
        String[] names = {"Creeper", "monster.EntityCreeper", "Skeleton", "monster.EntitySkeleton", "Spider",
            "monster.EntitySpider", "Giant", "monster.EntityGiantZombie", "Zombie", "monster.EntityZombie", "Slime",
            "monster.EntitySlime", "Ghast", "monster.EntityGhast", "PigZombie", "monster.EntityPigZombie", "Enderman",
            "monster.EntityEnderman", "Silverfish", "monster.EntitySilverfish", "Blaze", "monster.EntityBlaze",
            "LavaSlime", "monster.EntityMagmaCube", "EnderDragon", "boss.EntityDragon", "WitherBoss",
            "boss.EntityWither", "Bat", "passive.EntityBat", "Witch", "monster.EntityWitch", "Pig", "passive.EntityPig",
            "Sheep", "passive.EntitySheep", "Cow", "passive.EntityCow", "Chicken", "passive.EntityChicken", "Squid",
            "passive.EntitySquid", "Wolf", "passive.EntityWolf", "MushroomCow", "passive.EntityMooshroom", "SnowMan",
            "monster.EntitySnowman", "Ozelot", "passive.EntityOcelot", "VillagerGolem", "monster.EntityIronGolem",
            "EntityHorse", "passive.EntityHorse", "Villager", "passive.EntityVillager"};
        for (int i = 0; i < names.length; i += 2) {
            try {
                Class<? extends Entity> type = Class.forName("net.minecraft.entity." + names[i + 1]).asSubclass(Entity.class);
                field_75625_b.put(names[i], type);
                field_75626_c.put(type, names[i]);
            } catch (ClassNotFoundException notHere) {
                // a vanilla entity the stand-ins do not hold
            }
        }
    }

    /** A new entity of the registered name in the world, or null for an unknown name. */
    public static Entity func_75620_a(String name, World world) {
        Class<? extends Entity> type = field_75625_b.get(name);
        if (type == null) return null;
        try {
            return type.getConstructor(World.class).newInstance(world);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    /** A new entity of the saved "id", with its saved data read, or null for an unknown id. */
    public static Entity func_75615_a(NBTTagCompound tag, World world) {
        Entity entity = func_75620_a(tag.func_74779_i("id"), world);
        if (entity != null) entity.func_70020_e(tag);
        return entity;
    }

    /**
     * Always 0 in this stub, because no numeric ids are registered; Minecraft returns the entity's
     * registered id.
     */
    public static int func_75619_a(Entity entity) {
        return 0;
    }

    public static String func_75621_b(Entity entity) {
        return field_75626_c.get(entity.getClass());
    }

    /**
     * This and the next method return null for any id in this stub, while Minecraft maps
     * registered ids to names and classes.
     */
    public static String func_75617_a(int id) {
        return null;
    }

    public static Class func_90035_a(int id) {
        return null;
    }
}

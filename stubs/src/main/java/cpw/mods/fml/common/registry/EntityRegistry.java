// Stand-in for Forge Mod Loader (FML): cpw.mods.fml.common.registry.EntityRegistry (no registry serves it); only what this mod uses.
package cpw.mods.fml.common.registry;

import java.util.ArrayList;
import java.util.List;

import cpw.mods.fml.common.Mod;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityList;
import net.minecraft.entity.EntityLiving;
import net.minecraft.entity.EnumCreatureType;
import net.minecraft.world.biome.BiomeGenBase;

/**
 * Records the mod's entities (also named "modid.name" in EntityList) and their natural spawns (also added
 * to the biomes' spawn lists).
 */
public class EntityRegistry {
    /** One registered mod entity. */
    public static final class Registration {
        /**
         * The arguments are dropped in this stub, whereas FML's registration record keeps them for
         * later lookup.
         */
        Registration(Class<? extends Entity> entityClass, String name, int id, Object mod, int trackingRange,
                int updateFrequency, boolean sendsVelocityUpdates) {
        }
    }

    /** One natural spawn rule. */
    public static final class Spawn {
        Spawn(Class<? extends EntityLiving> entityClass, int weight, int min, int max, EnumCreatureType type,
                BiomeGenBase[] biomes) {
        }
    }

    public static final List<Registration> entities = new ArrayList<>();
    public static final List<Spawn> spawns = new ArrayList<>();

    public static void registerModEntity(Class<? extends Entity> entityClass, String entityName, int id, Object mod,
            int trackingRange, int updateFrequency, boolean sendsVelocityUpdates) {
        entities.add(new Registration(entityClass, entityName, id, mod, trackingRange, updateFrequency,
                sendsVelocityUpdates));
        Mod info = mod == null ? null : mod.getClass().getAnnotation(Mod.class);
        String fullName = (info != null ? info.modid() : GameRegistry.activeModId) + "." + entityName;
        EntityList.field_75625_b.put(fullName, entityClass);
        EntityList.field_75626_c.put(entityClass, fullName);
    }

    public static void addSpawn(Class<? extends EntityLiving> entityClass, int weightedProb, int min, int max,
            EnumCreatureType typeOfCreature, BiomeGenBase... biomes) {
        spawns.add(new Spawn(entityClass, weightedProb, min, max, typeOfCreature, biomes));
        for (BiomeGenBase biome : biomes) {
            @SuppressWarnings("unchecked")
            List<BiomeGenBase.SpawnListEntry> list = biome.func_76747_a(typeOfCreature);
            if (list != null) {
                // FML updates an existing entry's weight and group sizes in place; this stub
                // removes it and appends a new one at the list's end.
                list.removeIf(entry -> entry.field_76300_b == entityClass);
                list.add(new BiomeGenBase.SpawnListEntry(entityClass, weightedProb, min, max));
            }
        }
    }
}

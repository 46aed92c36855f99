// Stand-in for Minecraft Forge: net.minecraftforge.event.ForgeEventFactory (no registry serves it); only what this mod uses.
package net.minecraftforge.event;

import cpw.mods.fml.common.eventhandler.Event;
import net.minecraft.entity.EntityLiving;
import net.minecraft.item.ItemStack;
import net.minecraft.world.World;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingSpawnEvent;

/** Posts Forge events for game code and hands back their outcome. */
public class ForgeEventFactory {
    public static Event.Result canEntitySpawn(EntityLiving entity, World world, float x, float y, float z) {
        LivingSpawnEvent.CheckSpawn event = new LivingSpawnEvent.CheckSpawn(entity, world, x, y, z);
        MinecraftForge.EVENT_BUS.post(event);
        return event.getResult();
    }

    public static Event.Result canEntityDespawn(EntityLiving entity) {
        LivingSpawnEvent.AllowDespawn event = new LivingSpawnEvent.AllowDespawn(entity);
        MinecraftForge.EVENT_BUS.post(event);
        return event.getResult();
    }

    /** Whether a handler cancelled the brew (no brewing events here: never). */
    public static boolean onPotionAttemptBreaw(ItemStack[] brewingItemStacks) {
        return false;
    }

    /** Tells handlers a brew finished (no brewing events here: does nothing). */
    public static void onPotionBrewed(ItemStack[] brewingItemStacks) {
    }
}

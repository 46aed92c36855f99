package com.talvatra.mc17101.handler.gameplay;

import com.talvatra.mc17101.item.ItemStrawHat;
import com.talvatra.mc17101.item.ModItems;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;

import java.util.UUID;

import net.minecraft.entity.Entity;
import net.minecraft.entity.monster.EntityPigZombie;
import net.minecraft.entity.monster.EntityZombie;
import net.minecraft.item.ItemDye;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraftforge.event.entity.EntityJoinWorldEvent;

/**
 * Gives a few zombies a randomly dyed straw hat when they join the world.
 *
 * <p>{@link #farmerDye(UUID)} maps a UUID to a stable dye index, so the same UUID always gets the same
 * hat color.</p>
 */
public final class StrawHatWearers {

    /** Marks zombies that have already rolled for a hat. */
    private static final String ROLLED_TAG = "BtbStrawHatRolled";
    /** Chance that a zombie spawns wearing a hat. */
    public static final float ZOMBIE_CHANCE = 0.03F;
    /** Chance that the hat drops when the zombie dies. */
    private static final float ZOMBIE_DROP_CHANCE = 0.085F;

    private static final int HELMET_SLOT = 4;

    @SubscribeEvent
    public void onJoin(EntityJoinWorldEvent event) {
        Entity entity = event.entity;
        // Pig zombies are zombies too, so they are excluded explicitly.
        if (event.world.field_72995_K || !(entity instanceof EntityZombie) || entity instanceof EntityPigZombie) {
            return;
        }
        EntityZombie zombie = (EntityZombie) entity;
        NBTTagCompound data = zombie.getEntityData();
        // Roll only once per zombie; the flag persists with the entity data across reloads.
        if (data.func_74767_n(ROLLED_TAG)) {
            return;
        }
        // The flag is set before the helmet and chance checks, so a zombie that fails either check
        // never rolls again.
        data.func_74757_a(ROLLED_TAG, true);
        // Leave an existing helmet alone.
        if (zombie.func_71124_b(HELMET_SLOT) != null) {
            return;
        }
        float roll = zombie.func_70681_au().nextFloat();
        // The roll passes about 3 times in 100.
        if (roll >= ZOMBIE_CHANCE) {
            return;
        }
        // Random dye color out of the 16.
        zombie.func_70062_b(HELMET_SLOT, dyedHat(zombie.func_70681_au().nextInt(16)));
        // The drop chance is set only for the hat slot.
        zombie.func_96120_a(HELMET_SLOT, ZOMBIE_DROP_CHANCE);
    }

    public static ItemStack dyedHat(int dye) {
        ItemStack hat = new ItemStack(ModItems.STRAW_HAT);
        ((ItemStrawHat) hat.func_77973_b()).func_82813_b(hat, ItemDye.field_150922_c[dye & 15]);
        return hat;
    }

    /**
     * Stable dye index (0-15) for the given UUID.
     */
    public static int farmerDye(UUID id) {
        // floorMod stays non-negative for negative hashes. For example, -3 gives 13.
        return Math.floorMod(id.hashCode(), 16);
    }
}

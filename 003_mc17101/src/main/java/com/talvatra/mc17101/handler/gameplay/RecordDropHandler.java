package com.talvatra.mc17101.handler.gameplay;

import com.talvatra.mc17101.item.ModItems;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;

import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.entity.monster.EntityGhast;
import net.minecraft.entity.monster.EntitySkeleton;
import net.minecraft.entity.passive.EntityWolf;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.world.World;
import net.minecraftforge.event.entity.living.LivingDropsEvent;

/**
 * Extra record drops: the dog disc from skeletons killed by a tamed wolf, the droopy disc from ghasts killed by a
 * player's fireball.
 */
public final class RecordDropHandler {

    /** Entity data flag set on a wolf once it has caused a dog disc drop. */
    public static final String WOLF_GAVE_DOG = "btbGaveDogDisc";

    private static final int DOG_ONE_IN = 10;
    private static final int DROOPY_ONE_IN = 3;

    @SubscribeEvent
    public void onLivingDrops(LivingDropsEvent event) {
        EntityLivingBase victim = event.entityLiving;
        World world = victim.field_70170_p;
        // No extra discs when doMobLoot is off; they are added only when field_72995_K is false.
        if (world.field_72995_K || !world.func_82736_K().func_82766_b("doMobLoot")) {
            return;
        }
        Entity killer = event.source.func_76346_g();
        if (victim instanceof EntitySkeleton) {
            // skeletons killed by a tamed wolf may drop the dog disc, at most once per wolf
            if (!(killer instanceof EntityWolf) || !((EntityWolf) killer).func_70909_n()) return;
            NBTTagCompound data = killer.getEntityData();
            // The flag is checked before rolling; a 1 in 10 chance applies only to wolves that
            // haven't yet dropped a disc.
            if (data.func_74767_n(WOLF_GAVE_DOG) || world.field_73012_v.nextInt(DOG_ONE_IN) != 0) return;
            // Set only on a successful roll, so each wolf causes at most one dog disc.
            data.func_74757_a(WOLF_GAVE_DOG, true);
            drop(event, ModItems.DOG_DISC);
        } else if (victim instanceof EntityGhast) {
            // only a fireball kill credited to a player can drop the droopy disc
            if (!"fireball".equals(event.source.func_76355_l()) || !(killer instanceof EntityPlayer)) return;
            if (world.field_73012_v.nextInt(DROOPY_ONE_IN) != 0) return;
            drop(event, ModItems.DROOPY_DISC);
        }
    }

    private static void drop(LivingDropsEvent event, Item disc) {
        Entity victim = event.entity;
        // Added to the event's drop list at the victim's position, so it drops along with the
        // normal loot.
        event.drops.add(
                new EntityItem(
                        victim.field_70170_p,
                        victim.field_70165_t,
                        victim.field_70163_u,
                        victim.field_70161_v,
                        new ItemStack(disc)));
    }
}

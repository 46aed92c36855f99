/*
 * Adds a mob head to the drops of a mob whose death was caused by a powered creeper, provided the
 * doMobLoot gamerule is on. The victim's class, and for skeletons its type, picks the skull's
 * damage value. A pig zombie, the attacking creeper itself or any other mob adds nothing.
 */
package com.talvatra.mc17101.handler.gameplay;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;

import net.minecraft.entity.item.EntityItem;
import net.minecraft.entity.monster.EntityCreeper;
import net.minecraft.entity.monster.EntityPigZombie;
import net.minecraft.entity.monster.EntitySkeleton;
import net.minecraft.entity.monster.EntityZombie;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingDropsEvent;

/**
 * When a charged creeper kills a zombie (not a zombie pigman), a skeleton, a wither
 * skeleton or another creeper, the victim drops its head, if the doMobLoot gamerule
 * allows it.
 */
public final class ChargedCreeperHeadDropHandler {

    private static final int SKULL_META_SKELETON = 0;
    private static final int SKULL_META_WITHER_SKELETON = 1;
    private static final int SKULL_META_ZOMBIE = 2;
    private static final int SKULL_META_CREEPER = 4;

    /** {@code EntitySkeleton.getSkeletonType()} value that marks a wither skeleton. */
    private static final int SKELETON_TYPE_WITHER = 1;
    private static final int SKULL_STACK_SIZE = 1;

    @SubscribeEvent
    public void onLivingDrops(LivingDropsEvent event) {
        // instanceof also rejects a null causing entity, so deaths with no creeper behind them
        // stop here.
        if (!(event.source.func_76346_g() instanceof EntityCreeper)) return;
        EntityCreeper creeper = (EntityCreeper) event.source.func_76346_g();
        // Only a powered creeper continues; an ordinary creeper's kills drop nothing extra.
        if (!creeper.func_70830_n()) return;
        if (!event.entityLiving.field_70170_p.func_82736_K().func_82766_b("doMobLoot")) return;

        ItemStack headToDrop = null;
        // EntityPigZombie extends EntityZombie, so it is excluded here or it would get a zombie
        // head.
        if (event.entityLiving instanceof EntityZombie && !(event.entityLiving instanceof EntityPigZombie)) {
            headToDrop = new ItemStack(Items.field_151144_bL, SKULL_STACK_SIZE, SKULL_META_ZOMBIE);
        } else if (event.entityLiving instanceof EntitySkeleton) {
            // func_82202_m() is the skeleton type.
            EntitySkeleton skeleton = (EntitySkeleton) event.entityLiving;
            // Type 1 picks meta 1 (wither skull); any other type, such as 0, falls back to the
            // plain skeleton skull.
            if (skeleton.func_82202_m() == SKELETON_TYPE_WITHER) {
                headToDrop = new ItemStack(Items.field_151144_bL, SKULL_STACK_SIZE, SKULL_META_WITHER_SKELETON);
            } else {
                headToDrop = new ItemStack(Items.field_151144_bL, SKULL_STACK_SIZE, SKULL_META_SKELETON);
            }
        } else if (event.entityLiving instanceof EntityCreeper && event.entityLiving != creeper) {
            // Don't drop the attacking creeper's own head!
            headToDrop = new ItemStack(Items.field_151144_bL, SKULL_STACK_SIZE, SKULL_META_CREEPER);
        }

        if (headToDrop != null) {
            // The head is placed at the victim's position and added to event.drops, so it drops
            // alongside the mob's normal loot.
            event.drops.add(new EntityItem(event.entity.field_70170_p, event.entity.field_70165_t,
                    event.entity.field_70163_u, event.entity.field_70161_v, headToDrop));
        }
    }
}

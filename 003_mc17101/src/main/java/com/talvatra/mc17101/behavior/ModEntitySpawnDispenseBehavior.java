/*
 * Dispenses an item by building an entity from a subclass, placing it one step along the
 * dispenser's facing, and adding it to the world only when a chain of space checks passes.
 * func_82482_a drives the order: computeSpawnPos, createEntity, positioning,
 * configureEntityAfterPosition, the checks, then func_72838_d. Subclasses supply the entity and
 * may override the position or the hook. One item is consumed only on a successful spawn, while
 * the two world events fire every time.
 */
package com.talvatra.mc17101.behavior;

import net.minecraft.dispenser.IBehaviorDispenseItem;
import net.minecraft.dispenser.IBlockSource;
import net.minecraft.entity.Entity;
import net.minecraft.item.ItemStack;
import net.minecraft.util.EnumFacing;
import net.minecraft.world.World;

/**
 * Shared base for dispenser behaviours that spawn an entity in front of the dispenser.
 */
public abstract class ModEntitySpawnDispenseBehavior implements IBehaviorDispenseItem {

    private final String spawnSound;
    private final float soundPitch;

    /**
     * Defaults the sound pitch to 1.0F.
     */
    protected ModEntitySpawnDispenseBehavior(final String spawnSound) {
        this(spawnSound, 1.0F);
    }

    protected ModEntitySpawnDispenseBehavior(final String spawnSound, final float soundPitch) {
        this.spawnSound = spawnSound;
        this.soundPitch = soundPitch;
    }

    /**
     * Returning null skips spawning, so the stack is left whole but the dispenser events still
     * fire.
     */
    protected abstract Entity createEntity(World world);

    /**
     * Hook after {@link Entity#func_70012_b} and before {@link World#func_72838_d}.
     */
    protected void configureEntityAfterPosition(Entity entity) {
    }

    /**
     * Writes spawn position into {@code out[0..2]} (x, y, z).
     */
    protected void computeSpawnPos(IBlockSource blockSource, EnumFacing enumfacing, double[] out) {
        // For example, source (10.5, 64.5, 20.5) with offsets 1 and 0 gives (11.5, 64.7, 20.5).
        out[0] = blockSource.func_82615_a() + enumfacing.func_82601_c();
        out[1] = blockSource.func_82622_e() + DEFAULT_Y_OFFSET;
        out[2] = blockSource.func_82616_c() + enumfacing.func_82599_e();
    }

    public ItemStack func_82482_a(IBlockSource blockSource, ItemStack itemstack) {
        // Only the low three bits pick the facing, so a value of 11 yields 11 & 7 = 3.
        EnumFacing enumfacing = EnumFacing.func_82600_a(blockSource.func_82620_h() & FACING_MASK);
        double[] pos = new double[3];
        computeSpawnPos(blockSource, enumfacing, pos);
        World world = blockSource.func_82618_k();
        Entity entity = createEntity(world);
        boolean spawned = false;
        if (entity != null) {
            entity.func_70012_b(pos[0], pos[1], pos[2], SPAWN_PITCH_ROT, SPAWN_PITCH_ROT);
            configureEntityAfterPosition(entity);
            // The && chain short-circuits, so func_72838_d runs last and only after every box and
            // space check has passed; a failing check leaves the entity out of the world.
            spawned = entity.field_70121_D.field_72338_b >= 0.0D
                && entity.field_70121_D.field_72337_e <= world.func_72800_K()
                && world.func_72855_b(entity.field_70121_D)
                && world.func_72945_a(entity, entity.field_70121_D).isEmpty()
                && !world.func_72953_d(entity.field_70121_D)
                && world.func_72838_d(entity);
            if (spawned) {
                world.func_72956_a(entity, spawnSound, 1.0F, soundPitch);
            }
        }
        if (spawned) {
            itemstack.func_77979_a(STACK_DECREMENT);
        }
        world.func_72926_e(SFX_DISPENSER_ANIM, blockSource.func_82623_d(), blockSource.func_82622_e(),
            blockSource.func_82621_f(), 0);
        // Packs both facing offsets into one number: offsets 1 and 0 give 1 + 1 + (0 + 1) * 3 = 5.
        world.func_72926_e(SFX_DISPENSER_PARTICLES, blockSource.func_82623_d(), blockSource.func_82622_e(),
            blockSource.func_82621_f(), enumfacing.func_82601_c() + 1 + (enumfacing.func_82599_e() + 1) * 3);
        return itemstack;
    }

    private static final int FACING_MASK = 7;
    private static final double DEFAULT_Y_OFFSET = 0.2D;
    private static final int STACK_DECREMENT = 1;
    private static final float SPAWN_PITCH_ROT = 0.0F;
    private static final int SFX_DISPENSER_ANIM = 1000;
    private static final int SFX_DISPENSER_PARTICLES = 2000;
}

/*
 * A falling-block entity that sets its private block field by reflection, turns off its item drop
 * and sets a counter to 1. After each superclass tick, if either of two state flags is set,
 * impact() runs. On the server side it plays a sound, deals 15.2 damage to living entities within
 * 4 blocks and removes itself. The block-break effect fires on both sides.
 */
package com.talvatra.mc17101;

import cpw.mods.fml.relauncher.ReflectionHelper;

import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.item.EntityFallingBlock;
import net.minecraft.init.Blocks;
import net.minecraft.util.DamageSource;
import net.minecraft.world.World;

/**
 * A giant explosive boulder that damages nearby living entities upon landing.
 * Thrown by the Smart Giant.
 */
public class EntityExplosiveBoulder extends EntityFallingBlock {

    public EntityExplosiveBoulder(World world) {
        super(world);
        this.setBlock(Blocks.field_150347_e); // Default to cobblestone
        this.field_145812_b = 1; // Fall time
        this.field_145813_c = false; // Don't drop as an item
    }

    public EntityExplosiveBoulder(World world, double x, double y, double z, Block block) {
        super(world, x, y, z, block);
        this.setBlock(block);
        this.field_145812_b = 1;
        this.field_145813_c = false;

        // Do NOT drop item
    }

    /**
     * A failed reflective write is logged and swallowed, so the field keeps its earlier value.
     */
    private void setBlock(Block block) {
        try {
            ReflectionHelper.setPrivateValue(EntityFallingBlock.class, this, block, "field_145811_e");
        } catch (Exception e) {
            MyMod.LOG.error("Failed to set private field via reflection", e);
        }
    }

    /**
     * Returns cobblestone no matter which block was passed in or written by reflection.
     */
    public Block func_145805_f() {
        return Blocks.field_150347_e;
    }

    @Override
    public void func_70071_h_() {
        super.func_70071_h_();
        
        // Check for impact (Hit ground)
        if (this.field_70122_E || this.field_70132_H) {
            // This repeats on every tick while the condition holds, until the entity is removed.
            this.impact();
        }
    }

    private void impact() {
        // Only the server side deals damage and removes the boulder; the effect call after this
        // block runs on both sides.
        if (!this.field_70170_p.field_72995_K) {
            // Play impact sound
            this.field_70170_p.func_72908_a(this.field_70165_t, this.field_70163_u, this.field_70161_v, "random.anvil_land", 1.0F, 0.5F);
            
            // Damage entities in radius
            double radius = 4.0;
            // The bounding box is grown by 4 on each axis, so it reaches corners beyond 4 blocks.
            // The squared check below trims it to a sphere: an offset of (3,3,3) gives 27, which
            // is not below 16, so that entity is skipped.
            List<Entity> list = this.field_70170_p.func_72839_b(this, this.field_70121_D.func_72314_b(radius, radius, radius));
            for (Object o : list) {
                if (o instanceof EntityLivingBase) {
                    EntityLivingBase e = (EntityLivingBase) o;
                    double dist = this.func_70068_e(e);
                    if (dist < radius * radius) {
                        e.func_70097_a(new DamageSource("giantBoulder"), 15.2F);
                    }
                }
            }
            
            this.func_70106_y(); // Destroy boulder
        }
        
        // Spawn particle effect (block break particles)
        this.field_70170_p.func_72926_e(2001, (int)this.field_70165_t, (int)this.field_70163_u, (int)this.field_70161_v, Block.func_149682_b(Blocks.field_150347_e));
    }
}

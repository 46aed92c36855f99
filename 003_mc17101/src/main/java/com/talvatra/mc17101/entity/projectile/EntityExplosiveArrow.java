/*
 * An arrow that, once detonated, sets off a small non-flaming explosion at a given point and then
 * removes itself. Two overrides narrow the block damage: cracked masonry, as isCrackedMasonry
 * tests it, gets zero blast resistance and is the only block the blast may destroy. The
 * mobGriefing rule can turn breaking off entirely for non-player shooters. getThrower and
 * setThrower work on the inherited shooter field, which ExplosiveArrowExplosion reads to credit
 * the shooter.
 */
package com.talvatra.mc17101.entity.projectile;

import com.talvatra.mc17101.block.ModBlocks;

import cpw.mods.fml.common.registry.IThrowableEntity;

import net.minecraft.block.Block;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.projectile.EntityArrow;
import net.minecraft.init.Blocks;
import net.minecraft.world.Explosion;
import net.minecraft.world.World;

/** Arrow that explodes on detonation, breaking only cracked masonry. */
public final class EntityExplosiveArrow extends EntityArrow implements IThrowableEntity {
    private static final float EXPLOSION_STRENGTH = 1.5F;
    private static final int CRACKED_STONE_BRICK_META = 2;
    private static final float CRACKED_BLOCK_RESISTANCE = 0.0F;

    private boolean detonated;

    /**
     * Each constructor sets the same inherited field to 0 right after the parent constructor, so
     * all three creation paths end in the same state.
     */
    public EntityExplosiveArrow(World world) {
        super(world);
        this.field_70251_a = 0;
    }

    public EntityExplosiveArrow(World world, EntityLivingBase shooter, float velocity) {
        super(world, shooter, velocity);
        this.field_70251_a = 0;
    }

    public EntityExplosiveArrow(World world, double x, double y, double z) {
        super(world, x, y, z);
        this.field_70251_a = 0;
    }

    public void detonateAt(double x, double y, double z) {
        // The flag makes detonation one-shot: a second call, even at another point, returns here,
        // so one arrow never explodes twice.
        if (this.detonated) {
            return;
        }
        this.detonated = true;
        this.func_70107_b(x, y, z);
        // The explosion is created only on the server; the repositioning before it and the removal
        // after it run on both sides.
        if (!this.field_70170_p.field_72995_K) {
            this.field_70170_p.func_72885_a(this, x, y, z, EXPLOSION_STRENGTH, false,
                    this.mayBreakBlocks());
        }
        this.func_70106_y();
    }

    /**
     * A living shooter that is not a player defers to the mobGriefing game rule; players,
     * non-living shooters and a null shooter always allow breaking.
     */
    private boolean mayBreakBlocks() {
        if (this.field_70250_c instanceof EntityLivingBase
                && !(this.field_70250_c instanceof EntityPlayer)) {
            return this.field_70170_p.func_82736_K().func_82766_b("mobGriefing");
        }
        return true;
    }

    /** Cracked masonry offers no blast resistance to this arrow's explosion. */
    @Override
    public float func_145772_a(Explosion explosion, World world, int x, int y, int z, Block block) {
        if (isCrackedMasonry(world, x, y, z, block)) {
            return CRACKED_BLOCK_RESISTANCE;
        }
        return super.func_145772_a(explosion, world, x, y, z, block);
    }

    // Only cracked masonry is destroyed by the blast.
    public boolean func_145774_a(Explosion explosion, World world, int x, int y, int z, Block block,
                                 float remainingPower) {
        return isCrackedMasonry(world, x, y, z, block);
    }

    /**
     * True for Blocks.field_150417_aV only when its metadata is 2, or for
     * ModBlocks.CRACKED_NETHER_BRICKS at any metadata; ExplosiveArrowExplosion calls this before
     * and after its blast to count destroyed blocks.
     */
    static boolean isCrackedMasonry(World world, int x, int y, int z, Block block) {
        if (block == Blocks.field_150417_aV
                && world.func_72805_g(x, y, z) == CRACKED_STONE_BRICK_META) {
            return true;
        }
        return block == ModBlocks.CRACKED_NETHER_BRICKS;
    }

    public Entity getThrower() {
        return this.field_70250_c;
    }

    public void setThrower(Entity entity) {
        this.field_70250_c = entity;
    }
}

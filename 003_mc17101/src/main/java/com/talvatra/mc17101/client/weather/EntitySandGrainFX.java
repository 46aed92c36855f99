package com.talvatra.mc17101.client.weather;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import net.minecraft.block.Block;
import net.minecraft.client.particle.EntityDiggingFX;
import net.minecraft.util.MathHelper;
import net.minecraft.world.World;

/**
 * One grain blown along in a sandstorm.  Either a drifting grain, which floats
 * with the wind and dies when it touches anything, or a hopping one, which falls,
 * bounces off the ground and hops over walls that have open air above them.
 */
@SideOnly(Side.CLIENT)
final class EntitySandGrainFX extends EntityDiggingFX {

    private static final double DRAG = 0.15;

    private final boolean hopping;
    private final double windX;
    private final double windZ;

    EntitySandGrainFX(World world, double x, double y, double z,
                      double vx, double vy, double vz, Block block, int meta,
                      boolean hopping) {
        // Zero velocity is passed up; the fields below overwrite whatever velocity the parent
        // sets.
        super(world, x, y, z, 0.0, 0.0, 0.0, block, meta);
        this.field_70159_w = vx;
        this.field_70181_x = vy;
        this.field_70179_y = vz;
        // The starting horizontal velocity is kept as the wind the grain eases back to every tick.
        this.windX = vx;
        this.windZ = vz;
        this.hopping = hopping;
        // Lifetime of 30..45 ticks for hoppers and 25..40 for drifters.
        this.field_70547_e = (hopping ? 30 : 25) + this.field_70146_Z.nextInt(16);
        // Scale is multiplied by 0.35..0.75 for hoppers and by 0.4..0.8 for drifters.
        this.field_70544_f *= (hopping ? 0.35F : 0.4F) + this.field_70146_Z.nextFloat() * 0.4F;
        // tint the grain a sandy shade
        float shade = 0.85F + this.field_70146_Z.nextFloat() * 0.15F;
        this.field_70552_h = shade;
        this.field_70553_i = shade * 0.9F;
        this.field_70551_j = shade * 0.72F;
    }

    @Override
    public void func_70071_h_() {
        this.field_70169_q = this.field_70165_t;
        this.field_70167_r = this.field_70163_u;
        this.field_70166_s = this.field_70161_v;

        // Age is compared before it is incremented, so the grain moves for exactly its maximum age
        // in ticks and is removed on the next one.
        if (this.field_70546_d++ >= this.field_70547_e) {
            this.func_70106_y();
            return;
        }

        // ease the horizontal speed toward the wind the grain started with
        this.field_70159_w += (windX - this.field_70159_w) * DRAG;
        // Each tick closes 15% of the gap, so a speed of 0 against a wind of 0.2 becomes 0.03.
        this.field_70179_y += (windZ - this.field_70179_y) * DRAG;

        if (hopping) {
            // a hopping grain hops a wall with open air above it and dies
            // against a taller one
            this.field_70181_x -= 0.04;
            // The heading is kept from before the move, so the hop still uses it if the move
            // changes the velocity.
            double headingX = this.field_70159_w;
            double headingZ = this.field_70179_y;
            this.func_70091_d(this.field_70159_w, this.field_70181_x, this.field_70179_y);
            if (this.field_70123_F) {
                if (!clearAbove(headingX, headingZ)) {
                    this.func_70106_y();
                    return;
                }
                this.field_70159_w = headingX * 0.7;
                this.field_70179_y = headingZ * 0.7;
                this.field_70181_x = 0.22; // hop over the wall
            }
            if (this.field_70122_E) {
                // bounce off the ground and lose some speed
                this.field_70181_x = 0.04 + this.field_70146_Z.nextDouble() * 0.1;
                this.field_70159_w *= 0.8;
                this.field_70179_y *= 0.8;
            }
        } else {
            // A random nudge of ±0.01 with a 0.002 downward bias, then damped by 0.9.
            this.field_70181_x += (this.field_70146_Z.nextDouble() - 0.5) * 0.02 - 0.002;
            this.field_70181_x *= 0.9;
            this.func_70091_d(this.field_70159_w, this.field_70181_x, this.field_70179_y);
            if (this.field_70123_F || this.field_70122_E) {
                this.func_70106_y();
            }
        }
    }

    private boolean clearAbove(double headingX, double headingZ) {
        // Checks one block up and 0.6 ahead on each axis of the heading; a zero heading on an axis
        // stays on the current block.
        int x = MathHelper.func_76128_c(this.field_70165_t + Math.signum(headingX) * 0.6);
        int y = MathHelper.func_76128_c(this.field_70163_u + 1.0);
        int z = MathHelper.func_76128_c(this.field_70161_v + Math.signum(headingZ) * 0.6);
        return !this.field_70170_p.func_147439_a(x, y, z).func_149688_o().func_76230_c();
    }
}

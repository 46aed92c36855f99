/*
 * An explosion tied to an explosive arrow that credits the arrow's living thrower. Around the
 * parent's block-destroying pass, it counts how many cracked masonry blocks that pass removed and
 * adds the number to the thrower's crackedBlocksDestroyed stat.
 */
package com.talvatra.mc17101.entity.projectile;

import com.talvatra.mc17101.core.PlayerActionStats;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.world.ChunkPosition;
import net.minecraft.world.Explosion;
import net.minecraft.world.World;

/** Explosion credited to the arrow's shooter that counts the cracked masonry it destroys. */
public final class ExplosiveArrowExplosion extends Explosion {
    private final EntityLivingBase owner;
    private final World world;

    private boolean destructionStatsRecorded;

    public ExplosiveArrowExplosion(World world, EntityExplosiveArrow arrow, double x, double y, double z, float strength) {
        super(world, arrow, x, y, z, strength);
        this.world = world;
        Entity thrower = arrow.getThrower();
        // A thrower that is null or not living leaves owner null, so credit falls back to the
        // parent.
        this.owner = thrower instanceof EntityLivingBase ? (EntityLivingBase) thrower : null;
    }

    @Override
    public void func_77279_a(boolean spawnParticles) {
        // A snapshot of the affected positions that hold cracked masonry, taken before the parent
        // pass can change them.
        List<ChunkPosition> crackedBefore = new ArrayList<ChunkPosition>();
        if (!destructionStatsRecorded) {
            for (Object object : this.field_77281_g) {
                ChunkPosition position = (ChunkPosition) object;
                Block block = this.world.func_147439_a(position.field_151329_a, position.field_151327_b,
                        position.field_151328_c);
                if (EntityExplosiveArrow.isCrackedMasonry(this.world, position.field_151329_a, position.field_151327_b,
                        position.field_151328_c, block)) {
                    crackedBefore.add(position);
                }
            }
        }

        super.func_77279_a(spawnParticles);
        // The flag makes counting one-shot if this method runs again for the same explosion.
        if (destructionStatsRecorded) {
            return;
        }
        destructionStatsRecorded = true;

        int destroyed = 0;
        // A position counts as destroyed if it no longer holds cracked masonry: with 3 recorded
        // and 2 gone afterward, destroyed is 2.
        for (ChunkPosition position : crackedBefore) {
            Block block = this.world.func_147439_a(position.field_151329_a, position.field_151327_b,
                    position.field_151328_c);
            if (!EntityExplosiveArrow.isCrackedMasonry(this.world, position.field_151329_a, position.field_151327_b,
                    position.field_151328_c, block)) {
                destroyed++;
            }
        }
        PlayerActionStats.increment(this.owner, PlayerActionStats.crackedBlocksDestroyed, destroyed);
    }

    /**
     * Returns the living thrower when there is one, otherwise the parent's answer.
     */
    @Override
    public EntityLivingBase func_94613_c() {
        return this.owner != null ? this.owner : super.func_94613_c();
    }
}

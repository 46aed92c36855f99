/*
 * A falling-block entity that always reports one fixed block and never places it. On the first
 * tick it is on the ground or against a wall, it strikes nearby living entities with a fixed blow
 * and vanishes. The constructors set a one-tick fall time, turn off the item drop and, through
 * reflection, set the parent's flag that stops the block being placed. The throwing giant is kept
 * both as a cached reference and as a UUID. The UUID is saved to NBT, so after a reload the impact
 * can find the giant again and credit it through an indirect projectile damage source.
 */
package com.talvatra.mc17101.entity.projectile;

import com.talvatra.mc17101.OnePointSevenMod;
import com.talvatra.mc17101.entity.EntitySmartGiant;

import cpw.mods.fml.relauncher.ReflectionHelper;

import java.lang.reflect.Field;
import java.util.List;
import java.util.UUID;

import net.minecraft.block.Block;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.item.EntityFallingBlock;
import net.minecraft.init.Blocks;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.DamageSource;
import net.minecraft.util.EntityDamageSourceIndirect;
import net.minecraft.util.MathHelper;
import net.minecraft.world.World;

/**
 * Falling cobblestone boulder thrown by giants. On landing it damages nearby
 * living entities and disappears without placing a block.
 */
public final class EntityExplosiveBoulder extends EntityFallingBlock {
    private static final int FALL_TIME_TICKS = 1;
    private static final boolean DROP_ITEM_ON_LAND = false;
    private static final float IMPACT_SOUND_VOLUME = 1.0F;
    private static final float IMPACT_SOUND_PITCH = 0.5F;
    private static final double DAMAGE_RADIUS = 4.0D;
    private static final float BOULDER_DAMAGE = 15.2F;
    private static final int PARTICLE_EFFECT_BLOCK_BREAK = 2001;
    /**
     * Used when no owner can be resolved, so this damage names no attacking entity.
     */
    private static final DamageSource UNOWNED_BOULDER_DAMAGE = new DamageSource("giantBoulder");

    private static final String OWNER_UUID_MOST_TAG = "BtbBoulderOwnerMost";
    private static final String OWNER_UUID_LEAST_TAG = "BtbBoulderOwnerLeast";

    /**
     * Resolved once when the class loads; either field may be null if the lookup failed, and the
     * helpers below then do nothing.
     */
    private static final Field CARRIED_BLOCK_FIELD = findField("field_145811_e");
    private static final Field SUPPRESS_PLACEMENT_FIELD = findField("field_145808_f");

    private EntitySmartGiant owner;
    private UUID ownerUuid;

    public EntityExplosiveBoulder(World world) {
        super(world);
        // The world-only constructor has no block argument, so the carried block is stored through
        // reflection.
        this.setBlock(Blocks.field_150347_e);
        this.field_145812_b = FALL_TIME_TICKS;
        this.field_145813_c = DROP_ITEM_ON_LAND;
        this.suppressLandingBlock();
    }

    public EntityExplosiveBoulder(World world, double x, double y, double z, Block block) {
        super(world, x, y, z, block);
        this.field_145812_b = FALL_TIME_TICKS;
        this.field_145813_c = DROP_ITEM_ON_LAND;
        this.suppressLandingBlock();
    }

    public EntityExplosiveBoulder(World world, double x, double y, double z, Block block,
                                  EntitySmartGiant owner) {
        this(world, x, y, z, block);
        this.setOwner(owner);
    }

    private void setOwner(EntitySmartGiant owner) {
        this.owner = owner;
        // The UUID is captured now so it outlives the cached reference; a null owner clears both.
        this.ownerUuid = owner == null ? null : owner.func_110124_au();
    }

    /** The parent keeps its carried block private, so it is set through reflection. */
    private void setBlock(Block block) {
        if (CARRIED_BLOCK_FIELD == null) {
            return;
        }
        try {
            CARRIED_BLOCK_FIELD.set(this, block);
        } catch (IllegalAccessException e) {
            OnePointSevenMod.LOG.error("Failed to set private field via reflection", e);
        }
    }

    /** Prevent the carried block from being placed when the boulder lands. */
    private void suppressLandingBlock() {
        if (SUPPRESS_PLACEMENT_FIELD == null) {
            return;
        }
        try {
            SUPPRESS_PLACEMENT_FIELD.setBoolean(this, true);
        } catch (IllegalAccessException e) {
            OnePointSevenMod.LOG.error("Failed to suppress boulder landing block via reflection", e);
        }
    }

    /**
     * A failed lookup is logged and turned into null instead of thrown, so a missing field cannot
     * stop this class from loading.
     */
    private static Field findField(String name) {
        try {
            return ReflectionHelper.findField(EntityFallingBlock.class, name);
        } catch (RuntimeException e) {
            OnePointSevenMod.LOG.error("Failed to resolve EntityFallingBlock field {}", name, e);
            return null;
        }
    }

    /**
     * Reports the same fixed block whatever block the five- and six-argument constructors were
     * given.
     */
    @Override
    public Block func_145805_f() {
        return Blocks.field_150347_e;
    }

    /**
     * The landing check comes after the parent tick so it sees the current state; on the server
     * impact removes the boulder on the first tick that meets either condition.
     */
    @Override
    public void func_70071_h_() {
        super.func_70071_h_();
        if (this.field_70122_E || this.field_70132_H) {
            this.impact();
        }
    }

    private void impact() {
        // Client copies do nothing here, and no entity is damaged or removed on the client side.
        if (this.field_70170_p.field_72995_K) {
            return;
        }

        this.field_70170_p.func_72908_a(this.field_70165_t, this.field_70163_u, this.field_70161_v,
                "random.anvil_land", IMPACT_SOUND_VOLUME, IMPACT_SOUND_PITCH);
        List<Entity> list = this.field_70170_p.func_72839_b(this,
                this.field_70121_D.func_72314_b(DAMAGE_RADIUS, DAMAGE_RADIUS, DAMAGE_RADIUS));
        // The query box is the boulder's box grown by 4 on each side, so this squared-distance
        // test trims it to a sphere: an entity at offset (3, 3, 0) lies inside the box but has 9 +
        // 9 = 18, not below 16, and takes no damage.
        final double radiusSquared = 4.0D * 4.0D;
        // The source is built once per impact, so the owner lookup runs at most once even when
        // many entities are hit.
        final DamageSource damageSource = this.createDamageSource();
        for (Entity e : list) {
            if (e instanceof EntityLivingBase) {
                EntityLivingBase living = (EntityLivingBase) e;
                double dist = this.func_70068_e(living);
                if (dist < radiusSquared) {
                    living.func_70097_a(damageSource, BOULDER_DAMAGE);
                }
            }
        }
        // Plays the block-break effect for the fixed block at the boulder's floored position, then
        // removes the boulder.
        this.field_70170_p.func_72926_e(PARTICLE_EFFECT_BLOCK_BREAK,
                MathHelper.func_76128_c(this.field_70165_t),
                MathHelper.func_76128_c(this.field_70163_u),
                MathHelper.func_76128_c(this.field_70161_v),
                Block.func_149682_b(Blocks.field_150347_e));
        this.func_70106_y();
    }

    private DamageSource createDamageSource() {
        EntitySmartGiant resolvedOwner = resolveOwner();
        return resolvedOwner == null
                ? UNOWNED_BOULDER_DAMAGE
                : new GiantBoulderDamageSource(this, resolvedOwner);
    }

    /**
     * Uses the cached owner while it is still valid; otherwise looks the owner
     * up by its saved UUID among the world's loaded entities. Returns null if
     * no owner can be found.
     */
    private EntitySmartGiant resolveOwner() {
        // The cache counts only if the giant is in this same world and, when a UUID is known,
        // still has that UUID.
        if (this.owner != null && this.owner.field_70170_p == this.field_70170_p
                && (this.ownerUuid == null || this.ownerUuid.equals(this.owner.func_110124_au()))) {
            return this.owner;
        }

        // A stale reference is cleared before searching, so it is never returned later.
        this.owner = null;
        if (this.ownerUuid == null || this.field_70170_p == null) {
            return null;
        }
        // A linear scan of the world's loaded entity list; the first giant with the matching UUID
        // is cached and returned.
        for (Object object : this.field_70170_p.field_72996_f) {
            if (!(object instanceof EntitySmartGiant)) {
                continue;
            }
            EntitySmartGiant giant = (EntitySmartGiant) object;
            if (this.ownerUuid.equals(giant.func_110124_au())) {
                this.owner = giant;
                return giant;
            }
        }
        return null;
    }

    @Override
    protected void func_70014_b(NBTTagCompound tagCompound) {
        super.func_70014_b(tagCompound);

        // A cached owner's UUID wins over the saved one; with neither, no tags are written and the
        // boulder reloads without an owner.
        UUID persistedOwner = this.owner != null ? this.owner.func_110124_au() : this.ownerUuid;
        if (persistedOwner != null) {
            tagCompound.func_74772_a(OWNER_UUID_MOST_TAG, persistedOwner.getMostSignificantBits());
            tagCompound.func_74772_a(OWNER_UUID_LEAST_TAG, persistedOwner.getLeastSignificantBits());
        }
    }

    @Override
    protected void func_70037_a(NBTTagCompound tagCompound) {
        super.func_70037_a(tagCompound);
        this.owner = null;
        // Type 4 is the NBT long tag. Both halves must be present, otherwise the owner UUID is
        // cleared; the cached reference was reset above, so resolveOwner searches again after
        // loading.
        if (tagCompound.func_150297_b(OWNER_UUID_MOST_TAG, 4)
                && tagCompound.func_150297_b(OWNER_UUID_LEAST_TAG, 4)) {
            this.ownerUuid = new UUID(tagCompound.func_74763_f(OWNER_UUID_MOST_TAG),
                    tagCompound.func_74763_f(OWNER_UUID_LEAST_TAG));
        } else {
            this.ownerUuid = null;
        }
    }

    /**
     * Damage with the boulder as the direct entity and the giant as the entity credited for the
     * hit.
     */
    private static final class GiantBoulderDamageSource extends EntityDamageSourceIndirect {
        private GiantBoulderDamageSource(EntityExplosiveBoulder boulder,
                                         EntitySmartGiant owner) {
            super("giantBoulder", boulder, owner);
            // Counts as projectile damage.
            this.func_76349_b();
        }

        /**
         * Pins this inherited flag to false for every boulder hit.
         */
        @Override
        public boolean func_76350_n() {
            return false;
        }
    }
}

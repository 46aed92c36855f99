package com.talvatra.mc17101.command;

import com.talvatra.mc17101.entity.passive.EntityCamera;

import java.util.Locale;
import java.util.Map;

import net.minecraft.command.ICommandSender;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityHanging;
import net.minecraft.entity.EntityList;
import net.minecraft.entity.EntityLiving;
import net.minecraft.entity.passive.EntityHorse;
import net.minecraft.entity.passive.EntityTameable;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.ChatComponentTranslation;

/**
 * Shared protection and type-resolution rules for the entity sweep commands.
 */
final class EntitySweep {

    /**
     * The word is matched case-insensitively and may appear at any position from the index given
     * to hasForce.
     */
    static final String FORCE = "force";

    private EntitySweep() { }

    /**
     * One resolved entity-type query: an exact match on the registry name or class name when the
     * query names a registered type, else a lowercased substring match on both.
     */
    static final class TypeQuery {
        /**
         * The query is always lowercased, because type() lowercases it before building the
         * TypeQuery.
         */
        private final String query;
        private final boolean exact;

        private TypeQuery(final String query, final boolean exact) {
            this.query = query;
            this.exact = exact;
        }

        boolean matches(final Entity entity) {
            // Exact mode also accepts the class simple name with an "Entity" prefix, so query
            // "foo" matches a class named EntityFoo.
            if (this.exact) {
                return EntitySweep.typeName(entity).equalsIgnoreCase(this.query)
                    || EntitySweep.simpleNameIs(entity.getClass(), this.query);
            }
            // Substring mode matches any registry or class name containing the query, so a short
            // query can hit many types.
            return EntitySweep.typeName(entity).toLowerCase(Locale.ROOT).contains(this.query)
                || entity.getClass().getSimpleName().toLowerCase(Locale.ROOT).contains(this.query);
        }
    }

    static TypeQuery type(final String query) {
        final String lower = query.toLowerCase(Locale.ROOT);
        // One matching registry entry is enough to switch the whole query into exact mode.
        for (final Map.Entry<String, Class<? extends Entity>> entry : EntityList.field_75625_b.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(lower) || simpleNameIs(entry.getValue(), lower)) {
                return new TypeQuery(lower, true);
            }
        }
        return new TypeQuery(lower, false);
    }

    /** The registered entity name, falling back to the bare class name for unregistered entities. */
    static String typeName(final Entity entity) {
        final String name = EntityList.func_75621_b(entity);
        // An empty registry name is treated the same as a missing one.
        return name == null || name.isEmpty() ? entity.getClass().getSimpleName() : name;
    }

    private static boolean simpleNameIs(final Class<?> type, final String lowerQuery) {
        if (type == null) {
            return false;
        }
        final String simple = type.getSimpleName().toLowerCase(Locale.ROOT);
        // "entityfoo" matches EntityFoo directly, and "foo" matches it through the prefix.
        return simple.equals(lowerQuery) || simple.equals("entity" + lowerQuery);
    }

    /**
     * True when a sweep must leave this entity alone: hanging entities, {@link EntityCamera}s,
     * entities ridden by a player, tamed pets and horses, and named or leashed mobs.
     */
    static boolean isProtected(final Entity entity) {
        // The checks are ordered so the EntityLiving branch comes last. It returns its result
        // outright, so any new rule must sit above it.
        if (entity instanceof EntityHanging || entity instanceof EntityCamera) {
            return true;
        }
        // This applies to every entity with a player rider, not only living ones.
        if (entity.field_70153_n instanceof EntityPlayer) {
            return true;
        }
        if (entity instanceof EntityTameable && ((EntityTameable) entity).func_70909_n()) {
            return true;
        }
        if (entity instanceof EntityHorse && ((EntityHorse) entity).func_110248_bS()) {
            return true;
        }
        if (entity instanceof EntityLiving) {
            final EntityLiving living = (EntityLiving) entity;
            return living.func_94056_bM() || living.func_110167_bD();
        }
        return false;
    }

    /** True when {@code force} appears among the args at or after {@code from}. */
    static boolean hasForce(final String[] args, final int from) {
        for (int i = from; i < args.length; i++) {
            if (FORCE.equalsIgnoreCase(args[i])) {
                return true;
            }
        }
        return false;
    }

    /** Tells the sender how many entities a sweep spared, when any were spared. */
    static void reportSpared(final ICommandSender sender, final int spared) {
        // A count of zero or below prints nothing.
        if (spared > 0) {
            sender.func_145747_a(new ChatComponentTranslation("commands.btb.spared", spared));
        }
    }
}

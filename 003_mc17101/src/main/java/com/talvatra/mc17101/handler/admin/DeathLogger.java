package com.talvatra.mc17101.handler.admin;

import com.mojang.authlib.GameProfile;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.entity.EntityLiving;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.passive.EntityHorse;
import net.minecraft.entity.passive.EntityTameable;
import net.minecraft.entity.passive.EntityVillager;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.World;
import net.minecraftforge.event.entity.living.LivingDeathEvent;

/**
 * Every player death to {@link AdminLog}: what killed them, where, and any diamonds they were
 * carrying. Deaths of tamed pets and villagers are logged as well.
 *
 * <p>{@link LivingDeathEvent} fires before the drops are scattered, so the inventory is still
 * intact when it is read.</p>
 */
public final class DeathLogger {

    /**
     * The one instance to register on the event bus.
     */
    public static final DeathLogger INSTANCE = new DeathLogger();

    private DeathLogger() {
    }

    @SubscribeEvent
    public void onLivingDeath(LivingDeathEvent event) {
        // Only the server's death events are logged.
        if (event.entityLiving == null || event.entityLiving.field_70170_p.field_72995_K) {
            return;
        }
        if (!(event.entityLiving instanceof EntityPlayer)) {
            logOwnedCreatureDeath(event);
            return;
        }
        EntityPlayer player = (EntityPlayer) event.entityLiving;
        String message;
        try {
            // Vanilla's own sentence for it - "was slain by", "fell from a high place", "drowned".
            message = event.source.func_151519_b(player).func_150260_c();
        } catch (Throwable t) {
            // The death message could not be built: fall back to a plain one.
            message = player.func_70005_c_() + " died";
        }
        // floor before the cast, so negative coordinates round down: x = -0.5 logs as -1, not 0.
        AdminLog.log("DEATH", message
                + " at " + (int) Math.floor(player.field_70165_t)
                + ", " + (int) Math.floor(player.field_70163_u)
                + ", " + (int) Math.floor(player.field_70161_v)
                + " (" + AdminLog.dimName(player.field_71093_bK) + ")"
                + describeValuables(player));
    }

    /**
     * Deaths of tamed pets, tamed horses and villagers, named as the owner's where an owner can
     * be found.
     */
    private static void logOwnedCreatureDeath(LivingDeathEvent event) {
        String owner = null;
        String kind = null;
        if (event.entityLiving instanceof EntityTameable) {
            EntityTameable pet = (EntityTameable) event.entityLiving;
            if (!pet.func_70909_n()) {
                return; // untamed: not recorded
            }
            owner = ownerName(event.entityLiving.field_70170_p, pet.func_152113_b());
            kind = simpleName(event.entityLiving);
        } else if (event.entityLiving instanceof EntityHorse) {
            EntityHorse horse = (EntityHorse) event.entityLiving;
            // Untamed horses are skipped, like untamed pets.
            if (!horse.func_110248_bS()) {
                return;
            }
            owner = ownerName(event.entityLiving.field_70170_p, horse.func_152119_ch());
            kind = simpleName(event.entityLiving);
        } else if (event.entityLiving instanceof EntityVillager) {
            // No owner is looked up, so a villager always logs as "A villager".
            kind = "villager";
        } else {
            return;
        }
        // Its own name is part of which creature it was; a wolf is not just a wolf once it has one.
        String name = "";
        if (event.entityLiving instanceof EntityLiving && ((EntityLiving) event.entityLiving).func_94056_bM()) {
            name = " \"" + ((EntityLiving) event.entityLiving).func_94057_bL() + "\"";
        }
        // No owner on file: the death is still logged.
        String possessive = owner == null ? "A " : owner + "'s ";
        String cause;
        try {
            // Same fallback as for players, but without a name, since the log line supplies its
            // own.
            cause = event.source.func_151519_b(event.entityLiving).func_150260_c();
        } catch (Throwable t) {
            cause = "died";
        }
        // Example: <owner>'s Wolf "Rex": <cause> at 10, 64, -3 (<dimension>).
        AdminLog.log("PET", possessive + kind + name
                + ": " + cause
                + " at " + (int) Math.floor(event.entityLiving.field_70165_t)
                + ", " + (int) Math.floor(event.entityLiving.field_70163_u)
                + ", " + (int) Math.floor(event.entityLiving.field_70161_v)
                + " (" + AdminLog.dimName(event.entityLiving.field_71093_bK) + ")");
    }

    /** The class name a moderator is used to seeing: {@code EntityWolf} is a wolf. */
    private static String simpleName(EntityLivingBase entity) {
        String name = entity.getClass().getSimpleName();
        // "EntityWolf" gives "Wolf"; a class name without the prefix is kept whole.
        return name.startsWith("Entity") ? name.substring("Entity".length()) : name;
    }

    /**
     * The username behind an owner UUID, or {@code null} when nobody can be named: an online
     * player first, then the server's profile cache.
     */
    public static String ownerName(World world, String uuid) {
        if (uuid == null || uuid.isEmpty()) {
            return null;
        }
        UUID id;
        try {
            id = UUID.fromString(uuid);
        } catch (IllegalArgumentException e) {
            return null;
        }
        // An online player is checked first, before the profile cache is asked.
        EntityPlayer online = world.func_152378_a(id);
        if (online != null) {
            return online.func_70005_c_();
        }
        try {
            MinecraftServer server = MinecraftServer.func_71276_C();
            if (server == null) {
                return null;
            }
            GameProfile profile = server.func_152358_ax().func_152652_a(id);
            return profile == null ? null : profile.getName();
        } catch (RuntimeException e) {
            return null; // a failing lookup must not take the death message with it
        }
    }

    /**
     * What the player was carrying when they died, if any of it was diamonds.
     *
     * <p>Only diamond items count.</p>
     */
    private static String describeValuables(EntityPlayer player) {
        // Insertion ordered: "2x Diamond, 1x Diamond Block" reads as written, not reshuffled.
        Map<String, Integer> valuables = new LinkedHashMap<>();
        tally(player.field_71071_by.field_70462_a, valuables);
        tally(player.field_71071_by.field_70460_b, valuables);
        // The item held on the cursor counts too.
        tally(new ItemStack[]{player.field_71071_by.func_70445_o()}, valuables);
        // No diamonds means the log line gets no suffix at all.
        if (valuables.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder(" - carrying: ");
        boolean first = true;
        for (Map.Entry<String, Integer> e : valuables.entrySet()) {
            if (!first) {
                sb.append(", ");
            }
            sb.append(e.getValue()).append("x ").append(e.getKey());
            first = false;
        }
        return sb.toString();
    }

    private static void tally(ItemStack[] slots, Map<String, Integer> valuables) {
        if (slots == null) {
            return;
        }
        for (ItemStack stack : slots) {
            if (stack == null || !DiamondLogger.isDiamondItem(stack.func_77973_b())) {
                continue;
            }
            String name = DiamondLogger.itemName(stack);
            Integer current = valuables.get(name);
            // Stack sizes add up per item name: stacks of 3 and 5 diamonds give "8x Diamond".
            valuables.put(name, Integer.valueOf((current == null ? 0 : current.intValue()) + stack.field_77994_a));
        }
    }
}

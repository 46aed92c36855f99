package com.talvatra.mc17101.handler.gameplay;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;

import java.util.List;

import net.minecraft.entity.Entity;
import net.minecraft.entity.monster.EntityWitch;
import net.minecraft.entity.passive.EntitySheep;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.world.WorldServer;
import net.minecraftforge.event.entity.EntityJoinWorldEvent;
import net.minecraftforge.event.entity.living.LivingEvent;

/**
 * Adds a random "red" or "blue" personality to some witches and lets them
 * "wololo" nearby sheep, flipping between red and blue fleece.
 *
 * <p>Colour assignment (on spawn, server-side):</p>
 * <ul>
 *   <li>10 % chance → {@value #COLOR_RED} — wololoes blue-fleeced sheep</li>
 *   <li>10 % chance → {@value #COLOR_BLUE} — wololoes red-fleeced sheep</li>
 *   <li>80 % chance → {@value #COLOR_NORMAL} — no special behaviour</li>
 * </ul>
 * <p>Colour is stored in the entity's NBT tag {@value #NBT_KEY} so it persists
 * across chunk reloads. A normal witch stays completely vanilla.</p>
 *
 * <p>Behaviour (server-side, fired from {@link #onLivingUpdate}):</p>
 * <ul>
 *   <li>Only evaluated every {@value #PULSE_INTERVAL_TICKS} ticks (≈ 8 s),
 *       using the entity's vanilla tick counter instead of an extra
 *       field in the Witch entity.</li>
 *   <li>Scans a {@value #RADIUS}-block bounding box for {@link EntitySheep}.</li>
 *   <li>For a <em>red</em> witch: flips one blue-fleeced sheep to red.</li>
 *   <li>For a <em>blue</em> witch: flips one red-fleeced sheep to blue.</li>
 *   <li>Selects the matching sheep with the smallest squared distance.</li>
 *   <li>Plays wololo sound, emits particles, and recolors the selected sheep.</li>
 * </ul>
 *
 * <p>Wool colour IDs used by Minecraft: 14 = red, 11 = blue.</p>
 */
public final class WitchAOEHandler {

    private static final String NBT_KEY = "btb_aoe_color";
    private static final String COLOR_RED = "red";
    private static final String COLOR_BLUE = "blue";
    private static final String COLOR_NORMAL = "normal";
    private static final int FLEECE_RED = 14;   // Minecraft wool damage ID for red
    private static final int FLEECE_BLUE = 11;  // Minecraft wool damage ID for blue
    private static final double SPAWN_CHANCE_RED = 0.10;
    private static final double SPAWN_CHANCE_BLUE = 0.10;
    private static final double RADIUS = 16.0;
    private static final int PULSE_INTERVAL_TICKS = 160; // ≈ 8 s at 20 TPS
    private static final String WOLOLO_SOUND = "mc17101:witch.wololo";
    private static final float WOLOLO_VOLUME = 1.2F;
    private static final float WOLOLO_PITCH = 1.0F;
    private static final int PARTICLES_PER_SHEEP = 12;
    private static final int PARTICLES_PER_WITCH = 30;

    @SubscribeEvent
    public void onEntityJoin(EntityJoinWorldEvent event) {
        // Only the server rolls and stores a colour. Client copies never write the tag.
        if (event.world.field_72995_K) return;
        if (!(event.entity instanceof EntityWitch)) return;

        EntityWitch witch = (EntityWitch) event.entity;
        NBTTagCompound data = witch.getEntityData();
        // Preserve colour across chunk reloads — don't re-roll if already set.
        if (data.func_74764_b(NBT_KEY)) return;

        // The roll is in [0, 1). Below 0.10 gives red, 0.10 up to 0.20 gives blue, and anything
        // else gives normal. For example, a roll of 0.15 makes a blue witch.
        double roll = witch.func_70681_au().nextDouble();
        if (roll < SPAWN_CHANCE_RED) {
            data.func_74778_a(NBT_KEY, COLOR_RED);
        } else if (roll < SPAWN_CHANCE_RED + SPAWN_CHANCE_BLUE) {
            data.func_74778_a(NBT_KEY, COLOR_BLUE);
        } else {
            data.func_74778_a(NBT_KEY, COLOR_NORMAL);
        }
    }

    @SubscribeEvent
    public void onLivingUpdate(LivingEvent.LivingUpdateEvent event) {
        if (!(event.entityLiving instanceof EntityWitch)) return;
        EntityWitch witch = (EntityWitch) event.entityLiving;
        if (witch.field_70170_p.field_72995_K) return;

        // Throttle to an 8-second interval using the entity's own tick counter —
        // avoids adding a mutable field to the Witch entity.
        if (witch.field_70173_aa % PULSE_INTERVAL_TICKS != 0) return;

        NBTTagCompound data = witch.getEntityData();
        if (!data.func_74764_b(NBT_KEY)) return; // set in onEntityJoin

        String color = data.func_74779_i(NBT_KEY);
        boolean isRed = COLOR_RED.equals(color);
        // Normal witches, and any other stored string, stop here. Only red and blue witches act.
        if (!isRed && !COLOR_BLUE.equals(color)) return;

        // A red witch flips one BLUE sheep to RED, and vice-versa.
        int targetFleece = isRed ? FLEECE_BLUE : FLEECE_RED;
        int newFleece = isRed ? FLEECE_RED : FLEECE_BLUE;
        String particleName = isRed ? "reddust" : "splash";

        // This is a cube 32 blocks on a side, not a sphere. A sheep in a corner can be √3 × 16 ≈
        // 27.7 blocks away and still count.
        AxisAlignedBB bb = AxisAlignedBB.func_72330_a(
                witch.field_70165_t - RADIUS, witch.field_70163_u - RADIUS, witch.field_70161_v - RADIUS,
                witch.field_70165_t + RADIUS, witch.field_70163_u + RADIUS, witch.field_70161_v + RADIUS);

        List<EntitySheep> sheep = witch.field_70170_p.func_72872_a(EntitySheep.class, bb);
        if (sheep.isEmpty()) return;

        // This cast is valid because client worlds already returned above. spawnParticles needs
        // the server world.
        WorldServer ws = (WorldServer) witch.field_70170_p;

        // Pick the nearest eligible sheep as the focal point
        EntitySheep target = pickClosestMatch(sheep, witch, targetFleece);
        // If no sheep has the target fleece, the pulse ends with no sound and no particles.
        if (target == null) return;

        // At most one sheep changes colour per pulse.
        target.func_70891_b(newFleece);

        spawnParticles(ws, target, particleName, PARTICLES_PER_SHEEP);
        spawnParticles(ws, witch, particleName, PARTICLES_PER_WITCH);
        // The sound comes from the witch's position, not the sheep's.
        witch.field_70170_p.func_72956_a(witch, WOLOLO_SOUND, WOLOLO_VOLUME, WOLOLO_PITCH);
    }

    /**
     * Scans {@code sheep} and returns the one whose fleece matches
     * {@code targetFleece} and which is closest to {@code witch}, or
     * {@code null} if none qualify.
     */
    private static EntitySheep pickClosestMatch(List<EntitySheep> sheep, EntityWitch witch, int targetFleece) {
        EntitySheep closest = null;
        double bestDistSq = Double.MAX_VALUE;
        for (EntitySheep s : sheep) {
            if (s.func_70896_n() != targetFleece) continue;
            // Squared distance gives the same order as real distance. With strict <, the first
            // sheep in the list wins a tie.
            double distSq = s.func_70068_e(witch);
            if (distSq < bestDistSq) {
                bestDistSq = distSq;
                closest = s;
            }
        }
        return closest;
    }

    /**
     * Spawns {@code count} particles of {@code particleName} at {@code around}'s
     * centre, using the entity's dimensions as the spread radius.
     */
    private static void spawnParticles(WorldServer ws, net.minecraft.entity.Entity around,
            String particleName, int count) {
        // Y is raised by half the entity height so particles centre on the body rather than the
        // feet. The spread is half the width and half the height.
        ws.func_147487_a(particleName,
                around.field_70165_t, around.field_70163_u + around.field_70131_O * 0.5, around.field_70161_v,
                count, around.field_70130_N * 0.5, around.field_70131_O * 0.5, around.field_70130_N * 0.5, 0);
    }
}

/*
 * Keeps moving boats from being blocked by one kind of block, and turns the stick and plank drops
 * of a boat wrecked near water into one boat item. On every server tick, each moving boat in each
 * world has the cells in its path scanned, and any matching block there is cleared and dropped as
 * an item. When an item spawns, a nearby boat with its field_70128_L flag set triggers the swap. A
 * shared map of drop cells lets only the first spawn at a cell become a boat.
 */
package com.talvatra.mc17101;

import cpw.mods.fml.common.eventhandler.EventPriority;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.block.Block;
import net.minecraft.entity.item.EntityBoat;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.util.ChunkCoordinates;
import net.minecraft.util.MathHelper;
import net.minecraft.world.WorldServer;
import net.minecraftforge.event.entity.EntityJoinWorldEvent;

public class BoatFixHandler {

    /**
     * Maps a floored drop cell to the wall-clock milliseconds when a boat item was spawned there,
     * so later drops at that cell are cancelled instead of multiplied.
     */
    private Map<ChunkCoordinates, Long> boatDropLocations = new HashMap<>();
    /**
     * Compared against System.currentTimeMillis differences, so this is 200 ms, not ticks.
     */
    private static final long DROP_TIMEOUT = 200;
    private int tickCounter = 0;

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        // Each server tick fires twice, so acting only on START runs the work once per tick.
        if (event.phase != TickEvent.Phase.START) return;

        tickCounter++;
        // Pruning runs only on every 20th tick, so an entry can outlive the 200 ms timeout until
        // the next prune.
        if (tickCounter % 20 == 0) {
            long currentTime = System.currentTimeMillis();
            boatDropLocations.entrySet().removeIf(entry -> (currentTime - entry.getValue()) > DROP_TIMEOUT);
        }

        for (WorldServer world : MinecraftServer.func_71276_C().field_71305_c) {

            // The list is copied because handleBoatPath spawns item entities, which would change
            // the live list while it is being iterated.
            List<Object> entities = new ArrayList<Object>(world.field_72996_f);
            for (Object obj : entities) {
                if (obj instanceof EntityBoat) {
                    EntityBoat boat = (EntityBoat) obj;
                    if (boat.field_70128_L) continue;
                    handleBoatPath(boat);
                }
            }
        }
    }

    /**
     * Scans the block cells overlapping the boat's swept box and removes each matching block it
     * hits, spawning that block as an item so the boat can pass.
     */
    private void handleBoatPath(EntityBoat boat) {
        double motionX = boat.field_70159_w;
        double motionZ = boat.field_70179_y;

        // Horizontal speed squared below 0.001, a speed under about 0.032 per tick, counts as
        // standing still.
        if ((motionX * motionX + motionZ * motionZ) < 0.001) return;

        // Area the boat will sweep through over the next few ticks
        AxisAlignedBB currentBB = boat.field_70121_D;
        AxisAlignedBB sweptBB = currentBB.func_72321_a(motionX * 3.0, 0, motionZ * 3.0)
                                         .func_72314_b(0.5, 0.5, 0.5);

        // Flooring min and max+1 with an exclusive loop end covers every cell the box touches, for
        // example a box from 4.2 to 6.7 gives cells 4 through 6.
        int minX = MathHelper.func_76128_c(sweptBB.field_72340_a);
        int maxX = MathHelper.func_76128_c(sweptBB.field_72336_d + 1.0);
        int minY = MathHelper.func_76128_c(sweptBB.field_72338_b);
        int maxY = MathHelper.func_76128_c(sweptBB.field_72337_e + 1.0);
        int minZ = MathHelper.func_76128_c(sweptBB.field_72339_c);
        int maxZ = MathHelper.func_76128_c(sweptBB.field_72334_f + 1.0);

        for (int x = minX; x < maxX; x++) {
            for (int y = minY; y < maxY; y++) {
                for (int z = minZ; z < maxZ; z++) {
                    Block block = boat.field_70170_p.func_147439_a(x, y, z);

                    if (block == Blocks.field_150392_bi) {

                        // Only the lower half of the cell counts, so a box that just grazes its
                        // top is left alone.
                        AxisAlignedBB lilyBB = AxisAlignedBB.func_72330_a(x, y, z, x + 1, y + 0.5, z + 1);

                        if (sweptBB.func_72326_a(lilyBB)) {

                            boat.field_70170_p.func_147468_f(x, y, z);

                            EntityItem item = new EntityItem(boat.field_70170_p, x + 0.5, y + 0.5, z + 0.5, new ItemStack(Blocks.field_150392_bi));
                            // A short pickup delay is set on the dropped item.
                            item.field_145804_b = 5;
                            boat.field_70170_p.func_72838_d(item);
                        }
                    }
                }
            }
        }
    }

    // Replaces the planks and sticks of a boat wrecked near water with a single boat item
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onItemSpawn(EntityJoinWorldEvent event) {

        // Runs on the server side only, where the drops and the shared map live.
        if (event.world.field_72995_K) return;

        if (!(event.entity instanceof EntityItem)) return;

        EntityItem entityItem = (EntityItem) event.entity;
        ItemStack stack = entityItem.func_92059_d();

        if (stack.func_77973_b() == Items.field_151055_y || stack.func_77973_b() == Item.func_150898_a(Blocks.field_150344_f)) {

            int x = (int) Math.floor(entityItem.field_70165_t);
            int y = (int) Math.floor(entityItem.field_70163_u);
            int z = (int) Math.floor(entityItem.field_70161_v);

            // Searches a 9 by 5 by 9 area (405 cells) around the drop for either of the two water
            // blocks, stopping at the first hit.
            boolean inWater = false;
            for(int dx = -4; dx <= 4; dx++) {
                for(int dy = -2; dy <= 2; dy++) {
                    for(int dz = -4; dz <= 4; dz++) {
                        if(event.world.func_147439_a(x+dx, y+dy, z+dz) == Blocks.field_150355_j || event.world.func_147439_a(x+dx, y+dy, z+dz) == Blocks.field_150358_i) {
                            inWater = true;
                            break;
                        }
                    }
                    if(inWater) break;
                }
                if(inWater) break;
            }

            // Drops are keyed by their floored cell, so items from the same wreck landing in
            // different cells each count as a separate first drop.
            ChunkCoordinates loc = new ChunkCoordinates(x, y, z);

            if (inWater) {

                boolean deadBoatFound = false;
                // A 6-block cube around the cell, intersected with boat boxes whose field_70128_L
                // flag is set.
                AxisAlignedBB searchBox = AxisAlignedBB.func_72330_a(x-3, y-3, z-3, x+3, y+3, z+3);

                for (Object obj : event.world.field_72996_f) {
                    if (obj instanceof EntityBoat) {
                        EntityBoat boat = (EntityBoat) obj;
                        if (boat.field_70128_L && boat.field_70121_D.func_72326_a(searchBox)) {
                            deadBoatFound = true;
                            break;
                        }
                    }
                }

                if (deadBoatFound) {

                    if (!boatDropLocations.containsKey(loc)) {

                        event.setCanceled(true);

                        // The boat item copies the position, motion and delay of the item it
                        // replaces. When it is added, this handler fires again, but its stack is
                        // neither sticks nor planks, so it passes through.
                        EntityItem boatItem = new EntityItem(event.world, entityItem.field_70165_t, entityItem.field_70163_u, entityItem.field_70161_v, new ItemStack(Items.field_151124_az));
                        boatItem.field_70159_w = entityItem.field_70159_w;
                        boatItem.field_70181_x = entityItem.field_70181_x;
                        boatItem.field_70179_y = entityItem.field_70179_y;
                        boatItem.field_145804_b = entityItem.field_145804_b; // Preserve delay

                        event.world.func_72838_d(boatItem);

                        boatDropLocations.put(loc, System.currentTimeMillis());
                    } else {
                        // Later sticks or planks at a cell that already gave a boat are dropped
                        // silently; for example, a wreck spilling five items into one cell yields
                        // one boat.
                        event.setCanceled(true);
                    }
                }
            }
        }
    }
}

package com.talvatra.mc17101;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;
import cpw.mods.fml.relauncher.ReflectionHelper;

import java.util.List;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.world.GameRules;
import net.minecraft.world.WorldServer;
import net.minecraftforge.event.world.WorldEvent;

public class SleepHandler {

    private static final String RULE_PERCENTAGE = "playersSleepingPercentage";
    private static final String RULE_INSTANT = "instantSleep";

    @SubscribeEvent
    public void onWorldLoad(WorldEvent.Load event) {
        if (!event.world.field_72995_K) { // Server side only
            GameRules rules = event.world.func_82736_K();
            
            // Defaults if they don't exist
            if (!rules.func_82765_e(RULE_PERCENTAGE)) {
                rules.func_82769_a(RULE_PERCENTAGE, "100");
            }
            if (!rules.func_82765_e(RULE_INSTANT)) {
                rules.func_82769_a(RULE_INSTANT, "false");
            }
        }
    }

    @SubscribeEvent
    public void onWorldTick(TickEvent.WorldTickEvent event) {
        if (event.phase != TickEvent.Phase.END || event.world.field_72995_K) return;

        // Only check every second (20 ticks)
        if (event.world.func_82737_E() % 20 != 0) return;

        WorldServer world = (WorldServer) event.world;
        long time = world.func_72820_D() % 24000L;
        boolean canSleepTime = time >= 12541L && time <= 23458L;
        boolean canSleepWeather = world.func_72896_J();

        if (!canSleepTime && !canSleepWeather) return; 

        List<EntityPlayer> players = world.field_73010_i;
        if (players.isEmpty()) return;

        int totalPlayers = 0;
        int sleepingPlayers = 0;

        for (Object obj : players) {
            if (obj instanceof EntityPlayer) {
                EntityPlayer p = (EntityPlayer) obj;
                totalPlayers++;
                if (p.func_70608_bn()) { // isPlayerSleeping()
                    sleepingPlayers++;
                }
            }
        }

        if (sleepingPlayers == 0) return;

        GameRules rules = world.func_82736_K();
        
        // Parse the percentage
        int requiredPercentage = 100;
        if (rules.func_82765_e(RULE_PERCENTAGE)) {
            try {
                requiredPercentage = Integer.parseInt(rules.func_82767_a(RULE_PERCENTAGE));
            } catch (NumberFormatException e) {
                requiredPercentage = 100;
            }
        }
        if (requiredPercentage < 0) requiredPercentage = 0;
        if (requiredPercentage > 100) requiredPercentage = 100;

        float currentPercentage = ((float)sleepingPlayers / (float)totalPlayers) * 100.0f;

        if (currentPercentage >= requiredPercentage) {
            // Check if instantSleep rule is explicitly enabled
            boolean instant = false;
            if (rules.func_82765_e(RULE_INSTANT)) {
                 instant = rules.func_82766_b(RULE_INSTANT);
            }

            // If not instant sleep, we wait for the animation (approx 100 ticks)
            if (!instant) {
                boolean hasSleptLongEnough = false;
                for (Object obj : players) {
                    if (obj instanceof EntityPlayer) {
                        EntityPlayer p = (EntityPlayer) obj;
                        if (p.func_70608_bn()) {
                            // Access private 'sleepTimer' (srg: field_71076_b)
                            int timer = 0;
                            try {
                                timer = (Integer) ReflectionHelper.getPrivateValue(EntityPlayer.class, p, "sleepTimer", "field_71076_b");
                            } catch (Exception e) {
                                // Fallback if reflection fails, assume ready
                                timer = 100; 
                            }

                            if (timer > 90) {
                                hasSleptLongEnough = true;
                                break;
                            }
                        }
                    }
                }

                if (!hasSleptLongEnough) {
                    // Players are moving to bed but haven't finished laying down.
                    // Do not skip time yet.
                    return;
                }
            }

            // If we are here, we can skip the night
            // Advance time to the start of the next day
            long nextDay = world.func_72820_D() + 24000L;
            world.func_72877_b(nextDay - nextDay % 24000L);
            
            // Clear weather
            world.func_72912_H().func_76084_b(false); // Set rain to false
            world.func_72912_H().func_76069_a(false); // Set thunder to false
            
            // Wake up players
            resetSleep(world);
        }
    }

    private void resetSleep(WorldServer world) {
        for (Object obj : world.field_73010_i) {
            if (obj instanceof EntityPlayer) {
                EntityPlayer p = (EntityPlayer) obj;
                if (p.func_70608_bn()) {
                    // Wake the player up
                    p.func_70999_a(false, false, true);
                }
            }
        }
    }
}

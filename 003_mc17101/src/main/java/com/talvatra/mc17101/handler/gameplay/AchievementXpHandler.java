/*
 * Gives each player a one-time XP reward for every achievement in a fixed table, checked from the
 * server-side player tick. The constructor fills the table with one of six reward sizes per
 * achievement. It then publishes itself through a static field, so hasCuratedReward can query the
 * same table. On every twentieth value of the player's field_70173_aa counter, onPlayerTick reads
 * or creates a compound under PlayerPersisted. That compound records which achievements have
 * already paid out, keyed by each achievement's field_75975_e string. The first pass for a player
 * only records what is already earned, and later passes pay out and record newly earned ones.
 */
package com.talvatra.mc17101.handler.gameplay;

import com.talvatra.mc17101.achievement.ModAchievements;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;
import cpw.mods.fml.relauncher.Side;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.entity.item.EntityXPOrb;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.stats.Achievement;
import net.minecraft.stats.AchievementList;

public final class AchievementXpHandler {

    /**
     * Key of the per-player compound that holds one boolean per paid achievement. A player without
     * this key is treated as new, so their earned achievements are recorded silently and pay no
     * XP.
     */
    private static final String AWARDS_TAG = "AchXPAwards_v2";
    private static final int XP_EASY = 10;
    private static final int XP_MEDIUM = 30;
    private static final int XP_HARD = 100;
    private static final int XP_TRICKY = 200;
    private static final int XP_EPIC = 300;
    private static final int XP_LEGENDARY = 500;

    /**
     * Reward amount per achievement, passed straight to the orb or to the fallback grant. A second
     * put for the same achievement replaces the first amount. HashMap accepts a null key, and both
     * loops in onPlayerTick skip one.
     */
    private final Map<Achievement, Integer> achievementRewards = new HashMap<>();

    // Most recently constructed handler, so other classes can ask whether an
    // achievement has a curated XP reward (filled in the constructor below).
    private static volatile AchievementXpHandler activeInstance;

    /**
     * Returns false when no handler has been built yet or the argument is null. Otherwise it
     * answers from the table of the handler stored last, so with several instances only the newest
     * one counts.
     */
    public static boolean hasCuratedReward(net.minecraft.stats.Achievement achievement) {
        AchievementXpHandler h = activeInstance;
        return h != null && achievement != null && h.achievementRewards.containsKey(achievement);
    }

    public AchievementXpHandler() {
        achievementRewards.put(AchievementList.field_76005_g, XP_EASY);
        achievementRewards.put(AchievementList.field_76017_h, XP_EASY);
        achievementRewards.put(AchievementList.field_76018_i, XP_EASY);
        achievementRewards.put(AchievementList.field_76024_r, XP_EASY);
        achievementRewards.put(AchievementList.field_76023_s, XP_EASY);
        achievementRewards.put(ModAchievements.IRON_PICK, XP_EASY);
        achievementRewards.put(AchievementList.field_76013_l, XP_MEDIUM);
        achievementRewards.put(AchievementList.field_76014_m, XP_MEDIUM);
        achievementRewards.put(AchievementList.field_76011_n, XP_MEDIUM);
        achievementRewards.put(AchievementList.field_76012_o, XP_MEDIUM);
        achievementRewards.put(AchievementList.field_76026_p, XP_MEDIUM);
        achievementRewards.put(AchievementList.field_76015_j, XP_MEDIUM);
        achievementRewards.put(AchievementList.field_76016_k, XP_MEDIUM);
        achievementRewards.put(AchievementList.field_75998_D, XP_MEDIUM);
        achievementRewards.put(ModAchievements.SUIT_UP, XP_MEDIUM);
        achievementRewards.put(ModAchievements.HOT_STUFF, XP_MEDIUM);
        achievementRewards.put(ModAchievements.HELLO_THERE, XP_MEDIUM);
        achievementRewards.put(AchievementList.field_76019_w, XP_HARD);
        achievementRewards.put(AchievementList.field_76029_x, XP_HARD);
        achievementRewards.put(AchievementList.field_76027_z, XP_HARD);
        achievementRewards.put(AchievementList.field_76001_A, XP_HARD);
        achievementRewards.put(AchievementList.field_150963_I, XP_HARD);
        achievementRewards.put(ModAchievements.DJ_1710, XP_HARD);
        achievementRewards.put(ModAchievements.ELEVEN, XP_HARD);
        achievementRewards.put(ModAchievements.DIAMOND_ARMOR, XP_HARD);
        achievementRewards.put(ModAchievements.WITHER_SKULL, XP_HARD);
        achievementRewards.put(ModAchievements.PLAY_100_DAYS, XP_HARD);
        achievementRewards.put(AchievementList.field_76028_y, XP_TRICKY);
        achievementRewards.put(AchievementList.field_76020_v, XP_TRICKY);
        achievementRewards.put(AchievementList.field_75999_E, XP_TRICKY);
        achievementRewards.put(AchievementList.field_76021_u, XP_TRICKY);
        achievementRewards.put(ModAchievements.COLLECTORS_EDITION, XP_TRICKY);
        achievementRewards.put(ModAchievements.BREED_WOLVES, XP_TRICKY);
        achievementRewards.put(ModAchievements.TAME_OCELOT, XP_TRICKY);
        achievementRewards.put(ModAchievements.BETA_REGION, XP_TRICKY);
        achievementRewards.put(ModAchievements.SKY_DISCOVERY, XP_TRICKY);
        achievementRewards.put(AchievementList.field_150961_L, XP_EPIC);
        achievementRewards.put(AchievementList.field_150964_J, XP_EPIC);
        achievementRewards.put(ModAchievements.UNEASY_ALLIANCE, XP_EPIC);
        achievementRewards.put(ModAchievements.OVERPOWERED, XP_EPIC);
        achievementRewards.put(ModAchievements.GIANT_SUMMON, XP_EPIC);
        achievementRewards.put(ModAchievements.BALANCED_DIET, XP_EPIC);
        achievementRewards.put(ModAchievements.SKY_EXPERIENCE, XP_EPIC);
        achievementRewards.put(ModAchievements.SKY_CARTOGRAPHER, XP_LEGENDARY);
        achievementRewards.put(ModAchievements.SKY_CARTOGRAPHER_PART_TWO, XP_LEGENDARY);
        achievementRewards.put(ModAchievements.SKY_CARTOGRAPHER_PART_THREE, XP_LEGENDARY);
        achievementRewards.put(ModAchievements.SKY_CARTOGRAPHER_PART_FOUR, XP_LEGENDARY);
        achievementRewards.put(ModAchievements.HOW_DID_WE_GET_HERE, XP_LEGENDARY);
        // Published only after every put, so a reader of the volatile field never sees a
        // half-filled table.
        activeInstance = this;
    }

    @SubscribeEvent
    public void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Passes only on the server, in the END phase, and when field_70173_aa is a multiple of
        // 20. For example, values 0, 20 and 40 pass while 21 returns at once.
        if (event.side != Side.SERVER || event.phase != TickEvent.Phase.END || event.player.field_70173_aa % 20 != 0)
            return;

        if (!(event.player instanceof EntityPlayerMP)) return;

        EntityPlayerMP playerMP = (EntityPlayerMP) event.player;

        NBTTagCompound entityData = playerMP.getEntityData();
        NBTTagCompound persistedData;
        // The PlayerPersisted compound is created and attached on first use, so later ticks find
        // it with the same type 10 check.
        if (entityData.func_150297_b("PlayerPersisted", 10)) {
            persistedData = entityData.func_74775_l("PlayerPersisted");
        } else {
            persistedData = new NBTTagCompound();
            entityData.func_74782_a("PlayerPersisted", persistedData);
        }

        // A missing awards compound is what marks the first run. It is created and attached before
        // anything is written into it.
        boolean firstRun = !persistedData.func_150297_b(AWARDS_TAG, 10);
        NBTTagCompound xpAwards;
        if (firstRun) {
            xpAwards = new NBTTagCompound();
            persistedData.func_74782_a(AWARDS_TAG, xpAwards);
        } else {
            xpAwards = persistedData.func_74775_l(AWARDS_TAG);
        }

        // First run per player: bootstrap awards for already-earned achievements
        // without spawning retroactive XP rewards. Otherwise a returning player
        // would get a startup burst of orbs equal to the sum of all earned rewards.
        if (firstRun) {
            for (Map.Entry<Achievement, Integer> rewardEntry : achievementRewards.entrySet()) {
                Achievement achievement = rewardEntry.getKey();
                // Achievements without an id cannot be recorded, so they are skipped here and
                // never pay out.
                if (achievement == null || achievement.field_75975_e == null) continue;
                if (playerMP.func_147099_x().func_77443_a(achievement)) {
                    xpAwards.func_74757_a(achievement.field_75975_e, true);
                }
            }
            // Nothing is paid on the bootstrap pass. The next check comes 20 ticks later, against
            // the freshly recorded set.
            return;
        }

        for (Map.Entry<Achievement, Integer> entry : achievementRewards.entrySet()) {
            Achievement ach = entry.getKey();
            if (ach == null || ach.field_75975_e == null) continue;
            String statId = ach.field_75975_e;
            // Pays only when func_77443_a reports the achievement for this player and its id is
            // not already marked true in the awards compound.
            if (playerMP.func_147099_x().func_77443_a(ach) && !xpAwards.func_74767_n(statId)) {
                // The orb carries the full table amount and appears half a block above the
                // player's field_70163_u.
                EntityXPOrb reward = new EntityXPOrb(playerMP.field_70170_p,
                        playerMP.field_70165_t, playerMP.field_70163_u + 0.5, playerMP.field_70161_v, entry.getValue());
                // If func_72838_d returns false for the orb, the same amount goes to the player
                // through func_71023_q instead, so a refused spawn still pays once.
                if (!playerMP.field_70170_p.func_72838_d(reward)) {
                    playerMP.func_71023_q(entry.getValue());
                }
                // Marked after paying in either branch, so the next pass skips this achievement.
                xpAwards.func_74757_a(statId, true);
            }
        }
    }
}

/*
 * Tests the mod's player handlers by writing stat values straight into a player's stat file,
 * running the fixture's command console, and posting Forge events. Empty ModFixture.run calls give
 * the handlers their chance to check stats. Other state goes through the handlers too: orbs land
 * in the world's loaded entity list, join and leave lines show up in printed output, and the
 * display name comes back through the NameFormat event. Any per-player setting a test changes is
 * cleared again in a finally block.
 */
package com.talvatra.mc17101.handler.gameplay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvatra.mc17101.core.PlayerActionStats;
import com.talvatra.mc17101.core.config.NameColorManager;
import com.talvatra.mc17101.example.ModFixture;

import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.entity.item.EntityXPOrb;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.stats.AchievementList;
import net.minecraft.stats.StatBase;
import net.minecraft.stats.StatList;
import net.minecraft.util.DamageSource;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;

import org.junit.jupiter.api.Test;

/** The player handlers the mod registers: achievement XP, the longest life, join and leave lines, name colours. */
class PlayerHandlersTest {

    private static void set(EntityPlayerMP player, StatBase stat, int value) {
        // Writes the stat value directly, skipping normal gameplay; the handlers then read it as
        // if it had been earned.
        player.func_147099_x().func_150873_a(player, stat, value);
    }

    private static List<EntityXPOrb> orbsAt(EntityPlayerMP player) {
        // Matches orbs by exact x and z, so the player's unusual position keeps orbs from other
        // sources out of the count.
        return ((List<?>) player.field_70170_p.field_72996_f).stream()
                .filter(e -> e instanceof EntityXPOrb && ((EntityXPOrb) e).field_70165_t == player.field_70165_t
                        && ((EntityXPOrb) e).field_70161_v == player.field_70161_v)
                .map(e -> (EntityXPOrb) e).collect(Collectors.toList());
    }

    @Test
    void anAchievementPaysItsXpOnceButNotForThoseEarnedBeforeTheFirstCheck() {
        EntityPlayerMP player = ModFixture.console().player("PlayAlice");
        player.func_70107_b(1234.5, 70.0, -77.5);
        set(player, AchievementList.field_76017_h, 1);
        ModFixture.run("");
        set(player, AchievementList.field_76005_g, 1);
        ModFixture.run("");
        ModFixture.run("");
        List<EntityXPOrb> orbs = orbsAt(player);
        assertEquals(1, orbs.size(), orbs.toString());
        // Only the achievement earned after the first check pays, as a single orb worth 10; the
        // third run adds no second orb.
        assertEquals(10, orbs.get(0).func_70526_d());
        orbs.forEach(EntityXPOrb::func_70106_y);
    }

    private static int longestLife(EntityPlayerMP player) {
        return player.func_147099_x().func_77444_a(PlayerActionStats.longestLife);
    }

    @Test
    void theLongestLifeIsRecordedAtDeathAndOnlyALongerOneRaisesIt() {
        EntityPlayerMP player = ModFixture.console().player("PlayBob");
        set(player, StatList.field_75948_k, 24000);
        MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(player, DamageSource.field_76377_j));
        // A play-time stat of 24000 at death records 1200 as the longest life.
        assertEquals(1200, longestLife(player));

        set(player, StatList.field_75948_k, 36000);
        ModFixture.run("");
        // The figures fit a life counted from that death: 36000 − 24000 = 12000 gives 600, below
        // 1200, and 60000 − 24000 = 36000 gives 1800, which replaces it.
        assertEquals(1200, longestLife(player));
        set(player, StatList.field_75948_k, 60000);
        ModFixture.run("");
        assertEquals(1800, longestLife(player));
    }

    @Test
    void joinAndLeaveLinesAreSentToEveryone() {
        ModFixture.console().player("PlayCarol");
        ModFixture.console().player("PlayDave");
        ModFixture.run("/setjoinmsg -p PlayDave rolls in");
        ModFixture.run("/setleavemsg -p PlayDave rolls out");
        try {
            // The leave line goes to the other player, prefixed with §e and the name; it is read
            // from the quit output.
            String left = ModFixture.run("quit PlayDave");
            assertTrue(left.contains("[to PlayCarol] \u00a7ePlayDave\u00a7e rolls out"), left);
            String joined = ModFixture.printed(() -> ModFixture.console().player("PlayDave"));
            assertTrue(joined.contains("[to PlayCarol] \u00a7ePlayDave\u00a7e rolls in"), joined);
        } finally {
            // Running the commands with no text clears the custom lines so they don't carry into
            // other tests.
            ModFixture.run("/setjoinmsg -p PlayDave");
            ModFixture.run("/setleavemsg -p PlayDave");
        }
    }

    @Test
    void aStoredNameColourColoursTheDisplayName() {
        EntityPlayerMP player = ModFixture.console().player("PlayErin");
        PlayerEvent.NameFormat plain = new PlayerEvent.NameFormat(player, "PlayErin");
        MinecraftForge.EVENT_BUS.post(plain);
        assertEquals("PlayErin", plain.displayname);
        NameColorManager.setColor(player.func_110124_au(), 'c');
        try {
            PlayerEvent.NameFormat colored = new PlayerEvent.NameFormat(player, "PlayErin");
            MinecraftForge.EVENT_BUS.post(colored);
            // Colour 'c' wraps the name as §c…§r, while a player with no stored colour gets the
            // name unchanged.
            assertEquals("\u00a7cPlayErin\u00a7r", colored.displayname);
        } finally {
            NameColorManager.setColor(player.func_110124_au(), null);
        }
    }
}

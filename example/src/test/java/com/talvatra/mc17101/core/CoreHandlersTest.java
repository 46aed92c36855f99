/*
 * Posts Forge events by hand on MinecraftForge.EVENT_BUS, or runs one server tick, and checks what
 * the mod's handlers changed: a held tool's wear, a player's display name, a kill statistic and
 * the sound effects a BlockWorld records. Each test that needs a player logs in one under its own
 * name.
 */
package com.talvatra.mc17101.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvatra.mc17101.example.BlockWorld;
import com.talvatra.mc17101.example.ModFixture;

import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.boss.EntityWither;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.stats.StatList;
import net.minecraft.util.DamageSource;
import net.minecraft.world.World;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.world.BlockEvent;

import org.junit.jupiter.api.Test;

/** Gourd tools, nicknames, the extra kill statistics and trapdoor sounds, as the mod registered them. */
class CoreHandlersTest {

    @Test
    void aHoeThatBreaksAGourdLosesOneUse() {
        EntityPlayerMP farmer = ModFixture.console().player("CoreFarmer");
        ItemStack hoe = new ItemStack(Items.field_151019_K);
        // The hoe goes into slot 0 and field_70461_c is set to 0 as well, so both break events
        // below see this stack in the farmer's hand.
        farmer.field_71071_by.func_70299_a(0, hoe);
        farmer.field_71071_by.field_70461_c = 0;
        World world = ModFixture.console().server().func_71218_a(0);
        // Two different blocks are broken; the expected value of 1 allows only one of them to cost
        // a use.
        MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(3, 64, 3, world, Blocks.field_150440_ba, 0, farmer));
        MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(4, 64, 3, world, Blocks.field_150348_b, 0, farmer));
        assertEquals(1, hoe.func_77960_j());
    }

    @Test
    void aNicknameReadWithThePlayersDataBecomesTheDisplayName() {
        EntityPlayerMP player = ModFixture.console().player("CoreNicky");
        // The name is read through refreshDisplayName both before and after the nickname is put
        // into the player's data.
        player.refreshDisplayName();
        assertEquals("CoreNicky", player.getDisplayName());

        NBTTagCompound persisted = new NBTTagCompound();
        persisted.func_74778_a("BTBNickname", "Nicky");
        player.getEntityData().func_74782_a("PlayerPersisted", persisted);
        // The nickname is stored under PlayerPersisted as BTBNickname, then LoadFromFile is
        // posted, as when the player's data is read.
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.LoadFromFile(player));
        player.refreshDisplayName();
        assertEquals("Nicky", player.getDisplayName());
    }

    /** Test data: a Wither that knows who is attacking it. */
    private static final class SlainWither extends EntityWither {
        final EntityLivingBase attacker;

        SlainWither(World world, EntityLivingBase attacker) {
            super(world);
            this.attacker = attacker;
        }

        @Override
        public EntityLivingBase func_94060_bK() {
            return attacker;
        }
    }

    @Test
    void aPlayersKillOfAWitherCountsInTheExtraKillStatistic() {
        EntityPlayerMP slayer = ModFixture.console().player("CoreSlayer");
        // One death event with the player as attacker must add exactly 1 to the Wither's
        // killEntity statistic.
        MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(new SlainWither(slayer.field_70170_p, slayer),
                DamageSource.func_76365_a(slayer)));
        assertEquals(1, slayer.func_147099_x().func_77444_a(StatList.func_151177_a("stat.killEntity.WitherBoss")));
    }

    @Test
    void aTrapdoorToggleSoundsAtTheTicksEndUnlessItWasToggledBack() {
        BlockWorld world = new BlockWorld(0);
        // Both trapdoors are placed with metadata 4 and queued; the second is set back to 0 before
        // the tick ends, so the tick run next must record one effect, for the trapdoor at 10, 64,
        // 10.
        world.func_147465_d(10, 64, 10, Blocks.field_150415_aT, 4, 3);
        world.func_147465_d(12, 64, 10, Blocks.field_150415_aT, 4, 3);
        TrapDoorToggleSounds.queue(world, 10, 64, 10);
        TrapDoorToggleSounds.queue(world, 12, 64, 10);
        world.func_72921_c(12, 64, 10, 0, 3);
        ModFixture.run("");
        assertEquals(1, world.effects.size(), world.effects.toString());
        assertTrue(world.effects.contains("1003 10 64 10"), world.effects.toString());
    }
}

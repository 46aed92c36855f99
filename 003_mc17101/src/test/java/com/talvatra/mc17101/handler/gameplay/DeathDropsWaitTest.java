package com.talvatra.mc17101.handler.gameplay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.talvatra.mc17101.core.config.ModConfig;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.gameevent.PlayerEvent;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.UUID;

import net.minecraft.entity.item.EntityItem;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.management.ItemInWorldManager;
import net.minecraft.util.DamageSource;
import net.minecraft.world.WorldServer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.item.ItemExpireEvent;
import net.minecraftforge.event.entity.player.PlayerDropsEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A dead player's drops wait in the world until they respawn, as registered on both buses by the mod. */
class DeathDropsWaitTest {

    private WorldServer overworld;
    private EntityPlayerMP alice;
    private String owner;

    @BeforeEach
    void start(@TempDir Path dir) {
        ModConfig.deathDropsWaitEnabled = true;
        MinecraftServer server = new MinecraftServer(new File(dir.toFile(), "world"));
        overworld = server.func_71218_a(0);
        alice = new EntityPlayerMP(server, overworld, new GameProfile(UUID.randomUUID(), "Alice"),
                new ItemInWorldManager(overworld));
        server.func_71203_ab().func_72377_c(alice);
        owner = alice.func_110124_au().toString();
        MinecraftForge.EVENT_BUS.register(DeathDropsWait.INSTANCE);
        FMLCommonHandler.instance().bus().register(DeathDropsWait.INSTANCE);
    }

    @AfterEach
    void stop() {
        MinecraftForge.EVENT_BUS.unregister(DeathDropsWait.INSTANCE);
        FMLCommonHandler.instance().bus().unregister(DeathDropsWait.INSTANCE);
    }

    private EntityItem drop() {
        EntityItem item = new EntityItem(overworld, 0, 64, 0, new ItemStack(Items.field_151045_i));
        overworld.field_72996_f.add(item);
        return item;
    }

    private boolean expireKept(EntityItem item) {
        item.field_70292_b = 6000;
        ItemExpireEvent event = new ItemExpireEvent(item, 0);
        MinecraftForge.EVENT_BUS.post(event);
        return event.isCanceled() && item.field_70292_b == 0;
    }

    @Test
    void deathDropsOutliveTheirLifespanUntilTheOwnerRespawns() {
        EntityItem death = drop();
        EntityItem other = drop();
        ArrayList<EntityItem> drops = new ArrayList<>();
        drops.add(death);
        alice.field_70128_L = true;
        MinecraftForge.EVENT_BUS.post(new PlayerDropsEvent(alice, DamageSource.field_76377_j, drops, false));
        assertEquals(owner, death.getEntityData().func_74779_i(DeathDropsWait.OWNER_TAG));

        assertTrue(expireKept(death));
        assertFalse(expireKept(other));

        alice.field_70128_L = false;
        alice.func_70606_j(20.0F);
        FMLCommonHandler.instance().bus().post(new PlayerEvent.PlayerRespawnEvent(alice));
        assertFalse(death.getEntityData().func_74764_b(DeathDropsWait.OWNER_TAG));
        assertFalse(DeathDropsWait.waiting(owner));
    }

    @Test
    void theWaitEndsAfterAWeekOrWhenTheOwnerIsAliveOnline() {
        alice.field_70128_L = true;
        DeathDropsWait.data().putForTest(owner, System.currentTimeMillis() - DeathDropsWait.MAX_WAIT_MS - 1000L);
        assertFalse(DeathDropsWait.waiting(owner));
        assertFalse(DeathDropsWait.data().isWaiting(owner));

        DeathDropsWait.data().putForTest(owner, System.currentTimeMillis());
        assertTrue(DeathDropsWait.waiting(owner));
        alice.field_70128_L = false;
        alice.func_70606_j(20.0F);
        assertFalse(DeathDropsWait.waiting(owner));
        assertFalse(DeathDropsWait.data().isWaiting(owner));
    }
}

package com.talvatra.mc17101.handler.gameplay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import java.io.File;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.entity.passive.EntityPig;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.management.ItemInWorldManager;
import net.minecraft.world.WorldServer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.EntityInteractEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Feeding pigs apples or carrots, through the handler the mod registers on the Forge bus. */
class PigFeedHandlerTest {

    private final PigFeedHandler handler = new PigFeedHandler();
    private WorldServer world;
    private EntityPlayerMP alice;
    private boolean inLove;

    @BeforeEach
    void start(@TempDir Path dir) {
        world = new MinecraftServer(new File(dir.toFile(), "world")).func_71218_a(0);
        alice = new EntityPlayerMP(world.func_73046_m(), world, new GameProfile(UUID.randomUUID(), "Alice"),
                new ItemInWorldManager(world));
        MinecraftForge.EVENT_BUS.register(handler);
    }

    @AfterEach
    void stop() {
        MinecraftForge.EVENT_BUS.unregister(handler);
    }

    private EntityPig pig(float health, int age) {
        EntityPig pig = new EntityPig(world) {
            @Override
            public boolean func_70880_s() {
                return inLove;
            }
        };
        pig.func_70606_j(health);
        pig.func_70873_a(age);
        return pig;
    }

    /** Alice right-clicks the pig holding count of the item; true when the click was cancelled. */
    private boolean feed(EntityPig pig, Item item, int count) {
        alice.field_71071_by.func_70299_a(0, new ItemStack(item, count));
        alice.field_71071_by.field_70461_c = 0;
        EntityInteractEvent event = new EntityInteractEvent(alice, pig);
        MinecraftForge.EVENT_BUS.post(event);
        return event.isCanceled();
    }

    private ItemStack held() {
        return alice.field_71071_by.func_70448_g();
    }

    @Test
    void applesHealInjuredPigsAndAreUsedUp() {
        EntityPig pig = pig(10.0F, 0);
        assertTrue(feed(pig, Items.field_151034_e, 1));
        assertEquals(11.0F, pig.func_110143_aJ());
        assertNull(held());

        EntityPig healthy = pig(20.0F, 0);
        assertTrue(feed(healthy, Items.field_151034_e, 2));
        assertEquals(2, held().field_77994_a);

        alice.field_71075_bZ.field_75098_d = true;
        assertTrue(feed(pig, Items.field_151034_e, 2));
        assertEquals(12.0F, pig.func_110143_aJ());
        assertEquals(2, held().field_77994_a);
    }

    @Test
    void carrotsHealAndLeaveBreedingToVanillaButNotForPigsInLove() {
        EntityPig adult = pig(10.0F, 0);
        assertFalse(feed(adult, Items.field_151172_bF, 2));
        assertEquals(12.0F, adult.func_110143_aJ());
        assertEquals(2, held().field_77994_a);

        EntityPig piglet = pig(10.0F, -24000);
        assertTrue(feed(piglet, Items.field_151172_bF, 2));
        assertEquals(12.0F, piglet.func_110143_aJ());
        assertEquals(1, held().field_77994_a);

        inLove = true;
        EntityPig healthy = pig(20.0F, 0);
        assertTrue(feed(healthy, Items.field_151172_bF, 2));
        assertEquals(20.0F, healthy.func_110143_aJ());
        assertEquals(2, held().field_77994_a);
    }
}

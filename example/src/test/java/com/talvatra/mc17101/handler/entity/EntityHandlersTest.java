/*
 * Exercises the entity handlers by adding entities to a world or posting Forge events, then
 * reading the entities, blocks, drops and log lines that change. Fresh BlockWorld instances keep
 * each block setup apart. The fixture's overworld is used where a game rule or a server world is
 * needed. The villager test flushes the admin log before reading it, and filters by position
 * because other entries can share the DUPE category.
 */
package com.talvatra.mc17101.handler.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvatra.mc17101.achievement.ModAchievements;
import com.talvatra.mc17101.entity.EntitySmartGiant;
import com.talvatra.mc17101.example.BlockWorld;
import com.talvatra.mc17101.example.ModFixture;
import com.talvatra.mc17101.handler.admin.AdminLog;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.entity.Entity;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.entity.monster.EntityEnderman;
import net.minecraft.entity.monster.EntityZombie;
import net.minecraft.entity.passive.EntityChicken;
import net.minecraft.entity.passive.EntityOcelot;
import net.minecraft.entity.passive.EntityVillager;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.DamageSource;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.world.BlockEvent;

import org.junit.jupiter.api.Test;

/** The entity handlers as the mod registered them, fed the events they listen for. */
class EntityHandlersTest {

    @Test
    void aChickenKeepsItsSavedEggTimerWhenItJoinsAWorld() {
        BlockWorld world = new BlockWorld(0);
        EntityChicken saved = new EntityChicken(world);
        // The value 1234 is written into the tag. The loaded copy reads that tag but is then set
        // to 6000, so after joining only the saved tag can explain 1234.
        saved.field_70887_j = 1234;
        NBTTagCompound tag = new NBTTagCompound();
        saved.func_70109_d(tag);

        EntityChicken loaded = new EntityChicken(world);
        loaded.func_70020_e(tag);
        loaded.field_70887_j = 6000;
        world.func_72838_d(loaded);
        assertEquals(1234, loaded.field_70887_j);
    }

    @Test
    void anEndermanDropsTheBlockItCarriesUnlessMobLootIsOff() {
        EntityEnderman carrier = new EntityEnderman(ModFixture.overworld());
        // The enderman is given a block to carry. The drops event posted for it gains one item of
        // that block.
        carrier.func_146081_a(Blocks.field_150349_c);
        ArrayList<EntityItem> drops = new ArrayList<>();
        // Posts the drops event by hand with the list that the handler appends to.
        MinecraftForge.EVENT_BUS.post(new LivingDropsEvent(carrier, DamageSource.field_76377_j, drops, 0, true));
        assertEquals(1, drops.size());
        assertSame(Blocks.field_150349_c, net.minecraft.block.Block.func_149634_a(drops.get(0).func_92059_d().func_77973_b()));

        // With doMobLoot false the handler adds nothing. The rule is set back to true in finally
        // because the overworld is shared with later tests.
        ModFixture.overworld().func_82736_K().func_82764_b("doMobLoot", "false");
        try {
            ArrayList<EntityItem> none = new ArrayList<>();
            MinecraftForge.EVENT_BUS.post(new LivingDropsEvent(carrier, DamageSource.field_76377_j, none, 0, true));
            assertTrue(none.isEmpty());
        } finally {
            ModFixture.overworld().func_82736_K().func_82764_b("doMobLoot", "true");
        }
    }

    @Test
    void aSecondCopyOfAVillagerIsRejectedAndLogged() {
        BlockWorld world = new BlockWorld(0);
        // Both villagers read the same UUID from this tag, so the second one is taken for a copy
        // of the first.
        NBTTagCompound id = new NBTTagCompound();
        UUID uuid = UUID.randomUUID();
        id.func_74772_a("UUIDMost", uuid.getMostSignificantBits());
        id.func_74772_a("UUIDLeast", uuid.getLeastSignificantBits());
        EntityVillager original = new EntityVillager(world);
        original.func_70020_e(id);
        original.func_70107_b(700.5, 64, 700.5);
        EntityVillager copy = new EntityVillager(world);
        copy.func_70020_e(id);
        copy.func_70107_b(703.5, 64, 700.5);
        assertTrue(world.func_72838_d(original));
        // The copy is refused when added, marked dead, and kept out of the entity list, while the
        // original stays.
        assertFalse(world.func_72838_d(copy));
        assertTrue(copy.field_70128_L);
        assertTrue(world.field_72996_f.contains(original) && !world.field_72996_f.contains(copy));

        // The test needs flush to return true, given 5_000L, before it reads the log.
        assertTrue(AdminLog.flush(5_000L));
        // Keeps DUPE lines holding the copy's position. The log prints 703.5 as 703.
        List<String> lines = AdminLog.readCategoryLines("DUPE", 1).stream()
                .filter(l -> l.contains("703, 64, 700")).collect(Collectors.toList());
        assertEquals(1, lines.size(), lines.toString());
        assertTrue(lines.get(0).endsWith("A Villager appeared twice: copy at 703, 64, 700 (Overworld), original at "
                + "700, 64, 700 (Overworld) - copy rejected"), lines.get(0));
    }

    @Test
    void aZombieSkullOnTwoMossyBlocksSummonsAGiant() {
        BlockWorld world = new BlockWorld(0);
        EntityPlayerMP summoner = ModFixture.console().player("EntSummoner");
        // Two blocks of one kind at y 64 and 65, with the skull block set above them at metadata
        // 1. The place event carries an item with damage 2, while the next test uses 0.
        world.func_147449_b(30, 64, 30, Blocks.field_150341_Y);
        world.func_147449_b(30, 65, 30, Blocks.field_150341_Y);
        world.func_147465_d(30, 66, 30, Blocks.field_150465_bP, 1, 3);
        MinecraftForge.EVENT_BUS.post(new BlockEvent.PlaceEvent(new BlockSnapshot(world, 30, 66, 30, Blocks.field_150350_a, 0),
                Blocks.field_150465_bP, Blocks.field_150341_Y, new ItemStack(Items.field_151144_bL, 1, 2), summoner));

        List<Entity> giants = ModFixture.entitiesOf(world, EntitySmartGiant.class);
        assertEquals(1, giants.size());
        // The giant appears at y 64, the lower block, and the block at 65 becomes air. The
        // summoner gains GIANT_SUMMON.
        assertEquals(64.0, giants.get(0).field_70163_u);
        assertSame(Blocks.field_150350_a, world.func_147439_a(30, 65, 30));
        assertTrue(summoner.func_147099_x().func_77443_a(ModAchievements.GIANT_SUMMON));
    }

    @Test
    void aSkeletonSkullLeavesTheStructureAlone() {
        BlockWorld world = new BlockWorld(0);
        world.func_147449_b(30, 64, 30, Blocks.field_150341_Y);
        world.func_147449_b(30, 65, 30, Blocks.field_150341_Y);
        // With item damage 0 and a null player, no giant appears and the block at 65 stays in
        // place.
        MinecraftForge.EVENT_BUS.post(new BlockEvent.PlaceEvent(new BlockSnapshot(world, 30, 66, 30, Blocks.field_150350_a, 0),
                Blocks.field_150465_bP, Blocks.field_150341_Y, new ItemStack(Items.field_151144_bL, 1, 0), null));
        assertTrue(ModFixture.entitiesOf(world, EntitySmartGiant.class).isEmpty());
        assertSame(Blocks.field_150341_Y, world.func_147439_a(30, 65, 30));
    }

    @Test
    void aDeadJockeysWildOcelotGoesWithItButATamedOneStays() {
        EntityZombie jockey = new EntityZombie(ModFixture.overworld());
        EntityOcelot wild = new EntityOcelot(ModFixture.overworld());
        // Once the zombie rides the untamed ocelot, the zombie's death marks the ocelot dead too.
        jockey.func_70078_a(wild);
        MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(jockey, DamageSource.field_76377_j));
        assertTrue(wild.field_70128_L);

        EntityZombie other = new EntityZombie(ModFixture.overworld());
        EntityOcelot tamed = new EntityOcelot(ModFixture.overworld());
        // The tamed ocelot outlives its rider.
        tamed.func_70903_f(true);
        other.func_70078_a(tamed);
        MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(other, DamageSource.field_76377_j));
        assertFalse(tamed.field_70128_L);
    }
}

/*
 * Tests the mod's drop, fall and bone-meal handlers, along with the knockback stick, by posting
 * events on MinecraftForge.EVENT_BUS against a TestWorld. Random outcomes are pinned by replacing
 * an entity's or the world's random with one whose nextInt and nextFloat return a fixed value.
 * Each drops event starts with an empty list, so any entry in it was added by a handler. The
 * knockback stick keeps static state, so its tests reset it before use.
 */
package com.talvatra.mc17101.handler.gameplay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvatra.mc17101.example.ModFixture;
import com.talvatra.mc17101.example.TestWorld;
import com.talvatra.mc17101.item.ModItems;

import cpw.mods.fml.common.eventhandler.Event;

import java.util.ArrayList;
import java.util.Random;

import net.minecraft.block.Block;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.entity.monster.EntityCreeper;
import net.minecraft.entity.monster.EntityEnderman;
import net.minecraft.entity.monster.EntityGhast;
import net.minecraft.entity.monster.EntityPigZombie;
import net.minecraft.entity.monster.EntitySilverfish;
import net.minecraft.entity.monster.EntitySkeleton;
import net.minecraft.entity.monster.EntityZombie;
import net.minecraft.entity.passive.EntityWolf;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.entity.projectile.EntityLargeFireball;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.util.DamageSource;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.player.BonemealEvent;

import org.junit.jupiter.api.Test;

/**
 * The drop, fall and bone-meal handlers the mod registers on the Forge bus (with the enderman drop of
 * handler/entity), fed posted events.
 */
class DropAndFallHandlersTest {

    private final TestWorld world = new TestWorld();

    /** A random whose nextInt and nextFloat always give the same answer. */
    private static Random fixed(int value) {
        // nextFloat returns the int as a float, so fixed(0) gives 0.0 and fixed(1) gives 1.0.
        // Other methods stay truly random.
        return new Random() {
            @Override
            public int nextInt(int bound) {
                return value;
            }

            @Override
            public float nextFloat() {
                return value;
            }
        };
    }

    private static LivingDropsEvent drops(EntityLivingBase dying, boolean recentlyHit) {
        // Uses DamageSource.field_76377_j when the killer does not matter to the test.
        return drops(dying, DamageSource.field_76377_j, recentlyHit);
    }

    private static LivingDropsEvent drops(EntityLivingBase dying, DamageSource source, boolean recentlyHit) {
        LivingDropsEvent event = new LivingDropsEvent(dying, source, new ArrayList<>(), 0, recentlyHit);
        MinecraftForge.EVENT_BUS.post(event);
        return event;
    }

    @Test
    void silverfishKilledByAPlayerSometimesDropsAnIronIngot() {
        EntitySilverfish fish = new EntitySilverfish(world);
        fish.field_70146_Z = fixed(0);
        LivingDropsEvent event = drops(fish, true);
        // Killed by a player with a roll of 0, exactly one item is dropped. A kill not by a
        // player, a roll of 1, or the game rule "doMobLoot" set to "false" gives nothing.
        assertEquals(1, event.drops.size());
        assertSame(Items.field_151042_j, event.drops.get(0).func_92059_d().func_77973_b());

        assertTrue(drops(fish, false).drops.isEmpty());
        fish.field_70146_Z = fixed(1);
        assertTrue(drops(fish, true).drops.isEmpty());
        fish.field_70146_Z = fixed(0);
        world.func_82736_K().func_82764_b("doMobLoot", "false");
        assertTrue(drops(fish, true).drops.isEmpty());
    }

    @Test
    void endermanDropsTheBlockItCarriesWithItsMeta() {
        Block[] held = {Blocks.field_150350_a};
        EntityEnderman enderman = new EntityEnderman(world) {
            @Override
            public Block func_146080_bZ() {
                return held[0];
            }

            @Override
            public int func_70824_q() {
                return 2;
            }
        };
        // While it holds Blocks.field_150350_a nothing drops. Holding another block, the drop
        // keeps meta 2 from func_70824_q() and has field_145804_b set to 10.
        assertTrue(drops(enderman, false).drops.isEmpty());
        held[0] = Blocks.field_150417_aV;
        EntityItem dropped = drops(enderman, false).drops.get(0);
        assertEquals(2, dropped.func_92059_d().func_77960_j());
        assertEquals(10, dropped.field_145804_b);
    }

    @Test
    void aChargedCreepersBlastBeheadsZombiesSkeletonsAndOtherCreepers() {
        EntityCreeper charged = new EntityCreeper(world) {
            @Override
            public boolean func_70830_n() {
                return true;
            }
        };
        DamageSource blast = DamageSource.func_76358_a(charged);
        // The expected metas are 2 for a zombie and 4 for a creeper. A wither skeleton, with type
        // 1, gives Items.field_151144_bL with meta 1.
        assertEquals(2, drops(new EntityZombie(world), blast, false).drops.get(0).func_92059_d().func_77960_j());
        assertTrue(drops(new EntityPigZombie(world), blast, false).drops.isEmpty());
        EntitySkeleton wither = new EntitySkeleton(world);
        wither.func_82201_a(1);
        ItemStack skull = drops(wither, blast, false).drops.get(0).func_92059_d();
        assertSame(Items.field_151144_bL, skull.func_77973_b());
        assertEquals(1, skull.func_77960_j());
        assertEquals(4, drops(new EntityCreeper(world), blast, false).drops.get(0).func_92059_d().func_77960_j());
        // The charged creeper itself, a pig zombie, and any victim of an uncharged creeper drop
        // nothing.
        assertTrue(drops(charged, blast, false).drops.isEmpty());
        assertTrue(drops(new EntityZombie(world), DamageSource.func_76358_a(new EntityCreeper(world)), false)
                .drops.isEmpty());
    }

    @Test
    void aTamedWolfGetsOneDogDiscFromSkeletonsAndOnlyPlayerFireballsGetTheDroopyDisc() {
        // The world's random, not the mob's, decides the disc, so it is pinned to 0 here and to 1
        // later to check both ends.
        world.field_73012_v = fixed(0);
        EntityWolf wolf = new EntityWolf(world);
        DamageSource bite = DamageSource.func_76358_a(wolf);
        // An untamed wolf's kill gives no disc. After taming, the first skeleton gives
        // ModItems.DOG_DISC and the next gives nothing, so each wolf earns one.
        assertTrue(drops(new EntitySkeleton(world), bite, false).drops.isEmpty());
        wolf.func_70903_f(true);
        assertSame(ModItems.DOG_DISC,
                drops(new EntitySkeleton(world), bite, false).drops.get(0).func_92059_d().func_77973_b());
        assertTrue(drops(new EntitySkeleton(world), bite, false).drops.isEmpty());

        EntityPlayerMP player = ModFixture.console().player("DropAlice");
        EntityLargeFireball fireball = new EntityLargeFireball(world);
        // A ghast killed by a fireball with a player shooter drops ModItems.DROOPY_DISC. A direct
        // hit from the player, or the roll at 1, gives nothing.
        assertSame(ModItems.DROOPY_DISC, drops(new EntityGhast(world), DamageSource.func_76362_a(fireball, player),
                false).drops.get(0).func_92059_d().func_77973_b());
        assertTrue(drops(new EntityGhast(world), DamageSource.func_76365_a(player), false).drops.isEmpty());
        world.field_73012_v = fixed(1);
        assertTrue(drops(new EntityGhast(world), DamageSource.func_76362_a(fireball, player), false).drops.isEmpty());
    }

    private float fall(EntityLivingBase entity, float distance) {
        // The entity stands at 10.5, 65.0, 20.5, so the block under it is 10, 64, 20, where the
        // tests place what it lands on.
        entity.func_70107_b(10.5, 65.0, 20.5);
        entity.field_70121_D = AxisAlignedBB.func_72330_a(10.2, 65.0, 20.2, 10.8, 67.0, 20.8);
        LivingFallEvent event = new LivingFallEvent(entity, distance);
        MinecraftForge.EVENT_BUS.post(event);
        return event.distance;
    }

    @Test
    void hayCutsTheFallPastThreeBlocksToAFifthAndABedToAHalf() {
        EntityZombie zombie = new EntityZombie(world);
        // With nothing placed, 13.0 is unchanged. Hay gives 3 + (13 - 3) / 5 = 5.0 and a bed gives
        // 3 + 10 / 2 = 8.0. A fall of 2.5 is under three blocks and stays whole.
        assertEquals(13.0F, fall(zombie, 13.0F));
        world.func_147449_b(10, 64, 20, Blocks.field_150407_cf);
        assertEquals(5.0F, fall(zombie, 13.0F), 1e-5F);
        assertEquals(2.5F, fall(zombie, 2.5F));
        world.func_147449_b(10, 64, 20, Blocks.field_150324_C);
        assertEquals(8.0F, fall(zombie, 13.0F), 1e-5F);
    }

    @Test
    void aKnockbackStickCushionsTheNextFallOfItsTargetOnly() {
        KnockbackStickHandler.resetForTest();
        EntityPlayerMP player = ModFixture.console().player("DropAlice");
        EntityZombie zombie = new EntityZombie(world);
        ItemStack stick = new ItemStack(ModItems.KNOCKBACK_STICK);
        // The stick's left-click returns true and gives the target upward motion, which marks it
        // for one cushioned fall.
        assertTrue(stick.func_77973_b().onLeftClickEntity(stick, player, zombie));
        assertTrue(zombie.field_70181_x > 0.0, "the target is lifted");

        // The first fall of 10.0 becomes 0.0 and plays a sound. The next one is 10.0 again, so the
        // cushion is used up.
        assertEquals(0.0F, fall(zombie, 10.0F));
        assertTrue(world.sounds.contains("mob.slime.small"), world.sounds.toString());
        assertEquals(10.0F, fall(zombie, 10.0F));
    }

    @Test
    void theStickWaitsBetweenSwingsAndSparesTargetsJustLaunched() {
        KnockbackStickHandler.resetForTest();
        EntityPlayerMP player = ModFixture.console().player("DropAlice");
        EntityPlayerMP other = ModFixture.console().player("DropBob");
        EntityZombie first = new EntityZombie(world);
        EntityZombie second = new EntityZombie(world);
        ItemStack stick = new ItemStack(ModItems.KNOCKBACK_STICK);
        // One player's second swing within the cooldown gives COOLDOWN. Another player hitting the
        // target just launched gives GRACE. After SWING_COOLDOWN_TICKS server ticks, the first
        // player can push again.
        assertEquals(KnockbackStickHandler.Outcome.PUSHED, KnockbackStickHandler.whack(player, stick, first));
        assertEquals(KnockbackStickHandler.Outcome.COOLDOWN, KnockbackStickHandler.whack(player, stick, second));
        assertEquals(KnockbackStickHandler.Outcome.GRACE, KnockbackStickHandler.whack(other, stick, first));
        for (int i = 0; i < KnockbackStickHandler.SWING_COOLDOWN_TICKS; i++) ModFixture.console().tick();
        assertEquals(KnockbackStickHandler.Outcome.PUSHED, KnockbackStickHandler.whack(player, stick, second));
    }

    private Event.Result bonemeal(int y) {
        // Passes a null player, and the block at 3, y, 4. ALLOW means the handler grew the cane;
        // DEFAULT leaves the event to vanilla.
        BonemealEvent event = new BonemealEvent(null, world, world.func_147439_a(3, y, 4), 3, y, 4);
        MinecraftForge.EVENT_BUS.post(event);
        return event.getResult();
    }

    @Test
    void boneMealGrowsSugarCaneOneBlockUpToThree() {
        world.func_147449_b(3, 64, 4, Blocks.field_150436_aH);
        world.func_147449_b(3, 65, 4, Blocks.field_150436_aH);
        // A two-high stack grows to three, filling 66. A three-high stack does not grow, so 67
        // stays empty.
        assertEquals(Event.Result.ALLOW, bonemeal(64));
        assertSame(Blocks.field_150436_aH, world.func_147439_a(3, 66, 4));
        assertEquals(Event.Result.DEFAULT, bonemeal(65));
        assertSame(Blocks.field_150350_a, world.func_147439_a(3, 67, 4));

        world.func_147449_b(3, 255, 4, Blocks.field_150436_aH);
        // At y 255 there is no room above, and with another block at 101 the cane at 100 is
        // blocked too. Both stay DEFAULT.
        assertEquals(Event.Result.DEFAULT, bonemeal(255));
        world.func_147449_b(3, 101, 4, Blocks.field_150347_e);
        world.func_147449_b(3, 100, 4, Blocks.field_150436_aH);
        assertEquals(Event.Result.DEFAULT, bonemeal(100));
    }
}

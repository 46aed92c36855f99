/*
 * Exercises the mod's mob and animal handlers by posting Forge events for entities in a TestWorld,
 * then checking the health, items, attributes, colours and targets those handlers leave behind. A
 * fixture player, alice, does the clicking: use() puts a stack in her slot 0, selects it and posts
 * an interact event. Stubs pin the behaviour that would otherwise vary: fixed() gives a Random
 * that returns one chosen value, and pigs built by pig() report the test's inLove field as their
 * in-love state. ModConfig is static, so reset() puts back the blindness switch and the player
 * state after each test.
 */
package com.talvatra.mc17101.handler.gameplay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvatra.mc17101.core.config.ModConfig;
import com.talvatra.mc17101.entity.IColoredSaddle;
import com.talvatra.mc17101.example.ModFixture;
import com.talvatra.mc17101.example.TestWorld;
import com.talvatra.mc17101.item.ModItems;
import com.talvatra.mc17101.util.BloodMoon;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.eventhandler.Event;
import cpw.mods.fml.common.gameevent.TickEvent;
import cpw.mods.fml.relauncher.Side;

import java.util.Random;

import net.minecraft.entity.SharedMonsterAttributes;
import net.minecraft.entity.boss.EntityWither;
import net.minecraft.entity.monster.EntityCreeper;
import net.minecraft.entity.monster.EntityPigZombie;
import net.minecraft.entity.monster.EntitySkeleton;
import net.minecraft.entity.monster.EntityWitch;
import net.minecraft.entity.monster.EntityZombie;
import net.minecraft.entity.passive.EntityCow;
import net.minecraft.entity.passive.EntityPig;
import net.minecraft.entity.passive.EntitySheep;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.potion.Potion;
import net.minecraft.potion.PotionEffect;
import net.minecraft.util.DamageSource;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityStruckByLightningEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.LivingSpawnEvent;
import net.minecraftforge.event.entity.player.EntityInteractEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The mob and animal handlers the mod registers: pigs fed, ridden and dyed, witches, zombies, creepers, bosses. */
class MobHandlersTest {

    /**
     * JUnit builds a new instance of this class for each test by default, so each test starts with
     * a fresh world.
     */
    private final TestWorld world = new TestWorld();
    private final EntityPlayerMP alice = ModFixture.console().player("MobAlice");
    /**
     * The pig subclass reads this field at call time, so setting it affects every pig this test
     * instance built, including earlier ones.
     */
    private boolean inLove;

    @AfterEach
    void reset() {
        // One test sets this flag so that feeding leaves the stack whole; clearing it keeps that
        // out of later tests.
        alice.field_71075_bZ.field_75098_d = false;
        // Empties slot 0 so a leftover stack can't change what the next test holds.
        alice.field_71071_by.func_70299_a(0, null);
        // Restores the default of on, because the blindness test switches it off.
        ModConfig.blindnessBlindsMobsEnabled = true;
    }

    /** A random whose nextFloat and nextDouble always give the same answer. */
    private static Random fixed(double value) {
        return new Random() {
            @Override
            public float nextFloat() {
                return (float) value;
            }

            @Override
            public double nextDouble() {
                return value;
            }

            // Bounded nextInt is pinned to 0 as well; every other Random method still draws from a
            // real seed.
            @Override
            public int nextInt(int bound) {
                return 0;
            }
        };
    }

    private EntityPig pig(float health, int age) {
        // The override lets a test decide the in-love answer without running any breeding logic.
        EntityPig pig = new EntityPig(world) {
            @Override
            public boolean func_70880_s() {
                return inLove;
            }
        };
        // Health is set before age; the carrot test passes -24000 for the pig it calls a piglet
        // and 0 for adults.
        pig.func_70606_j(health);
        pig.func_70873_a(age);
        return pig;
    }

    /** Alice right-clicks the animal holding count of the item; true when the click was cancelled. */
    private boolean use(net.minecraft.entity.Entity target, Item item, int count, int meta) {
        // use() refills slot 0 with a fresh stack on every call, so counts checked after a click
        // start from the count passed in.
        alice.field_71071_by.func_70299_a(0, new ItemStack(item, count, meta));
        // Selecting slot 0 makes the new stack the one the handler sees as held.
        alice.field_71071_by.field_70461_c = 0;
        // Forge's post returns true when a handler cancelled the event, and that is what use()
        // reports.
        return MinecraftForge.EVENT_BUS.post(new EntityInteractEvent(alice, target));
    }

    private boolean feed(EntityPig pig, Item item, int count) {
        return use(pig, item, count, 0);
    }

    private ItemStack held() {
        // After a stack is fully used up this returns null, which the apple test checks.
        return alice.field_71071_by.func_70448_g();
    }

    @Test
    void applesHealInjuredPigsAndAreUsedUp() {
        // At 10 health, one item heals the pig by 1 to 11 and the single-item stack is gone.
        EntityPig pig = pig(10.0F, 0);
        assertTrue(feed(pig, Items.field_151034_e, 1));
        assertEquals(11.0F, pig.func_110143_aJ());
        assertNull(held());

        // At 20 health the click is still cancelled, but the stack of 2 keeps both items.
        EntityPig healthy = pig(20.0F, 0);
        assertTrue(feed(healthy, Items.field_151034_e, 2));
        assertEquals(2, held().field_77994_a);

        // With the flag set the pig still gains 1, from 11 to 12, while the stack stays at 2.
        alice.field_71075_bZ.field_75098_d = true;
        assertTrue(feed(pig, Items.field_151034_e, 2));
        assertEquals(12.0F, pig.func_110143_aJ());
        assertEquals(2, held().field_77994_a);
    }

    @Test
    void carrotsHealAndLeaveBreedingToVanillaButNotForPigsInLove() {
        // For an adult the click is not cancelled, so vanilla handling continues; the heal of 2
        // still lands (10 to 12) and the stack stays at 2.
        EntityPig adult = pig(10.0F, 0);
        assertFalse(feed(adult, Items.field_151172_bF, 2));
        assertEquals(12.0F, adult.func_110143_aJ());
        assertEquals(2, held().field_77994_a);

        // For the piglet the handler cancels the click itself, heals the same 2 and takes one
        // item.
        EntityPig piglet = pig(10.0F, -24000);
        assertTrue(feed(piglet, Items.field_151172_bF, 2));
        assertEquals(12.0F, piglet.func_110143_aJ());
        assertEquals(1, held().field_77994_a);

        // When the pig reports being in love, a pig at 20 health gets a cancelled click, no heal
        // and no item taken.
        inLove = true;
        EntityPig healthy = pig(20.0F, 0);
        assertTrue(feed(healthy, Items.field_151172_bF, 2));
        assertEquals(20.0F, healthy.func_110143_aJ());
        assertEquals(2, held().field_77994_a);
    }

    private double speed(EntityPig pig) {
        return pig.func_110148_a(SharedMonsterAttributes.field_111263_d).func_111126_e();
    }

    @Test
    void aSaddledPigRiddenByAPlayerRunsFasterAndTurnsTowardsTheRidersFacing() {
        EntityPig pig = pig(10.0F, 0);
        // Base speed 0.25; after one update with a player riding the saddled pig, speed is 0.25 ×
        // 1.075 = 0.26875.
        pig.func_110148_a(SharedMonsterAttributes.field_111263_d).func_111128_a(0.25);
        pig.func_70900_e(true);
        pig.field_70153_n = alice;
        alice.field_70177_z = 90.0F;
        MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingUpdateEvent(pig));
        assertEquals(0.25 * 1.075, speed(pig), 1e-9);
        // With the rider facing 90 the pig's yaw reads 18 after one update, one fifth of 90.
        assertEquals(18.0F, pig.field_70177_z, 1e-4F);
        MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingUpdateEvent(pig));
        // A second update still gives 0.26875 rather than 0.25 × 1.075², so the boost is applied
        // only once.
        assertEquals(0.25 * 1.075, speed(pig), 1e-9);

        pig.field_70153_n = null;
        // With the rider gone, the next update brings the speed back to exactly 0.25.
        MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingUpdateEvent(pig));
        assertEquals(0.25, speed(pig), 1e-9);
    }

    @Test
    void dyeColoursTheSaddleOfASaddledPigOnly() {
        EntityPig pig = pig(10.0F, 0);
        // Without a saddle the dye click is not cancelled and neither item is used.
        assertFalse(use(pig, Items.field_151100_aR, 2, 1));
        assertEquals(2, held().field_77994_a);

        pig.func_70900_e(true);
        assertTrue(use(pig, Items.field_151100_aR, 2, 1));
        // Dye with meta 1 sets the saddle colour to 14 and uses one item.
        assertEquals(14, ((IColoredSaddle) pig).btb$getSaddleColor());
        assertEquals(1, held().field_77994_a);
        assertTrue(use(pig, Items.field_151100_aR, 2, 1));
        // Slot 0 was refilled with 2, so the repeat click with the same colour consumed nothing.
        assertEquals(2, held().field_77994_a);
    }

    @Test
    void aRedWitchTurnsTheNearestBlueSheepRed() {
        EntityWitch witch = new EntityWitch(world);
        // 0.05 is the roll this witch makes on every draw; the second witch below rolls 0.5 and
        // changes no sheep.
        witch.field_70146_Z = fixed(0.05);
        witch.func_70107_b(0.5, 64.0, 0.5);
        world.func_72838_d(witch);
        EntitySheep near = new EntitySheep(world);
        near.func_70107_b(3.5, 64.0, 0.5);
        near.func_70891_b(11);
        EntitySheep far = new EntitySheep(world);
        far.func_70107_b(9.5, 64.0, 0.5);
        far.func_70891_b(11);
        // The far sheep goes into the loaded list first, so picking the near one can't simply come
        // from list order.
        world.field_72996_f.add(far);
        world.field_72996_f.add(near);

        // At a tick count of 1 nothing changes; at 160 the near sheep, 3 blocks away, goes from
        // colour 11 to 14.
        witch.field_70173_aa = 1;
        MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingUpdateEvent(witch));
        assertEquals(11, near.func_70896_n());
        witch.field_70173_aa = 160;
        MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingUpdateEvent(witch));
        assertEquals(14, near.func_70896_n());
        // The far sheep, 9 blocks away, keeps colour 11, so only the nearest one is converted.
        assertEquals(11, far.func_70896_n());
        assertTrue(world.sounds.contains("mc17101:witch.wololo"), world.sounds.toString());

        EntityWitch plain = new EntityWitch(world);
        plain.field_70146_Z = fixed(0.5);
        world.func_72838_d(plain);
        // This witch keeps its default tick count as well as rolling 0.5, and the far sheep stays
        // at 11.
        MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingUpdateEvent(plain));
        assertEquals(11, far.func_70896_n());
    }

    @Test
    void someZombiesJoinWearingAStrawHatAndRollOnlyOnce() {
        EntityZombie zombie = new EntityZombie(world);
        // A roll of 0.0 gives this zombie the straw hat in equipment slot 4 when it joins.
        zombie.field_70146_Z = fixed(0.0);
        world.func_72838_d(zombie);
        assertSame(ModItems.STRAW_HAT, zombie.func_71124_b(4).func_77973_b());

        zombie.func_70062_b(4, null);
        // Joining again after the hat is removed leaves slot 4 empty, so the roll happens only on
        // the first join.
        world.func_72838_d(zombie);
        assertNull(zombie.func_71124_b(4));

        EntityPigZombie pigman = new EntityPigZombie(world);
        // The pigman gets the same roll of 0.0 but no hat.
        pigman.field_70146_Z = fixed(0.0);
        world.func_72838_d(pigman);
        assertNull(pigman.func_71124_b(4));
    }

    @Test
    void creepersStruckByLightningOrJoiningChargedNeverDespawn() {
        EntityCreeper struck = new EntityCreeper(world);
        // After the lightning event the creeper's func_104002_bU reports true.
        MinecraftForge.EVENT_BUS.post(new EntityStruckByLightningEvent(struck));
        assertTrue(struck.func_104002_bU());

        EntityCreeper plain = new EntityCreeper(world);
        world.func_72838_d(plain);
        assertFalse(plain.func_104002_bU());
        // The override makes this creeper report true from func_70830_n, and joining the world is
        // enough for it to report func_104002_bU true.
        EntityCreeper charged = new EntityCreeper(world) {
            @Override
            public boolean func_70830_n() {
                return true;
            }
        };
        world.func_72838_d(charged);
        assertTrue(charged.func_104002_bU());
    }

    @Test
    void aBlindMobLosesTargetsBeyondFourBlocksWhileTheSwitchIsOn() {
        EntityZombie zombie = new EntityZombie(world);
        EntityZombie close = new EntityZombie(world);
        close.func_70107_b(3.0, 0.0, 0.0);
        EntityZombie far = new EntityZombie(world);
        // The three zombies sit on one axis: close is 3 blocks from the first zombie, far is 5.
        far.func_70107_b(5.0, 0.0, 0.0);

        zombie.func_70624_b(far);
        MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingUpdateEvent(zombie));
        // Without the potion effect the update leaves the 5-block target in place.
        assertSame(far, zombie.func_70638_az());

        zombie.func_70690_d(new PotionEffect(Potion.field_76440_q.field_76415_H, 100));
        // With the effect on but the switch off, the far target is still kept.
        ModConfig.blindnessBlindsMobsEnabled = false;
        MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingUpdateEvent(zombie));
        assertSame(far, zombie.func_70638_az());

        ModConfig.blindnessBlindsMobsEnabled = true;
        zombie.func_70624_b(close);
        // The close zombie is set through func_70624_b and the far one through func_70784_b; after
        // the update the first is kept and the second reads null.
        zombie.func_70784_b(far);
        MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingUpdateEvent(zombie));
        assertSame(close, zombie.func_70638_az());
        assertNull(zombie.func_70777_m());
    }

    private Event.Result checkSpawn(net.minecraft.entity.EntityLiving mob, float x, float z) {
        // The spawn point is at height 65; DEFAULT means no handler changed the result.
        LivingSpawnEvent.CheckSpawn event = new LivingSpawnEvent.CheckSpawn(mob, world, x, 65.0F, z);
        MinecraftForge.EVENT_BUS.post(event);
        return event.getResult();
    }

    @Test
    void scarecrowsKeepHostileSpawnsOutOfTheirRadius() {
        Scarecrows.add(world, 0, 64, 0);
        // The zombie at (6.5, 5.5) lies nearer the scarecrow than the one at (9.5, 0.5); only the
        // nearer one is denied, and the cow is left alone even though it is closer still.
        assertEquals(Event.Result.DENY, checkSpawn(new EntityZombie(world), 6.5F, 5.5F));
        assertEquals(Event.Result.DEFAULT, checkSpawn(new EntityZombie(world), 9.5F, 0.5F));
        assertEquals(Event.Result.DEFAULT, checkSpawn(new EntityCow(world), 2.5F, 2.5F));
    }

    @Test
    void aWitherJoinsWithHalfAsMuchHealthAgainAndCannotHurtWitherSkeletons() {
        EntityWither wither = new EntityWither(world);
        wither.func_110148_a(SharedMonsterAttributes.field_111267_a).func_111128_a(300.0);
        wither.func_70606_j(150.0F);
        world.func_72838_d(wither);
        // On joining, both values are multiplied by 1.5: max health 300 becomes 450 and health 150
        // becomes 225.
        assertEquals(450.0, wither.func_110148_a(SharedMonsterAttributes.field_111267_a).func_111125_b());
        assertEquals(225.0F, wither.func_110143_aJ());

        EntitySkeleton minion = new EntitySkeleton(world);
        minion.func_82201_a(1);
        // Damage from the wither to a skeleton of type 1 is cancelled, while the same damage to a
        // default skeleton is not.
        assertTrue(MinecraftForge.EVENT_BUS.post(new LivingHurtEvent(minion, DamageSource.func_76358_a(wither), 8.0F)));
        assertFalse(MinecraftForge.EVENT_BUS.post(new LivingHurtEvent(new EntitySkeleton(world),
                DamageSource.func_76358_a(wither), 8.0F)));
    }

    /** A world time at the middle of a blood-moon night. */
    private static long eclipseTime() {
        for (long day = 0; ; day++) {
            // The scan checks tick 18000 of each day and stops at the first day with a positive
            // eclipse factor; if no day ever qualifies, the loop never ends.
            if (BloodMoon.eclipseFactor(day * 24000L + 18000L, 1.0F) > 0.0F) return day * 24000L + 18000L;
        }
    }

    private static double speed(EntityZombie zombie) {
        return zombie.func_110148_a(SharedMonsterAttributes.field_111263_d).func_111126_e();
    }

    private static void tick(TestWorld world) {
        // Posts the END phase of a server world tick on the FML bus, the bus the world-tick
        // handlers listen on.
        FMLCommonHandler.instance().bus().post(new TickEvent.WorldTickEvent(Side.SERVER, TickEvent.Phase.END, world));
    }

    @Test
    void duringABloodMoonOverworldHostilesAreBuffedAndLoseItAfterwards() {
        // The world built with 0 is the one the test treats as the overworld; the default
        // TestWorld is not.
        TestWorld overworld = new TestWorld(0);
        overworld.func_72877_b(eclipseTime());
        EntityZombie zombie = new EntityZombie(overworld);
        zombie.func_110148_a(SharedMonsterAttributes.field_111263_d).func_111128_a(0.2);
        overworld.func_72838_d(zombie);
        // Joining during the eclipse raises base speed 0.2 to 0.22 (×1.1), and a world tick does
        // not raise it again.
        assertEquals(0.22, speed(zombie), 1e-6);
        tick(overworld);
        assertEquals(0.22, speed(zombie), 1e-6);

        EntityZombie elsewhere = new EntityZombie(world);
        elsewhere.func_110148_a(SharedMonsterAttributes.field_111263_d).func_111128_a(0.2);
        world.func_72877_b(eclipseTime());
        world.func_72838_d(elsewhere);
        // The same eclipse time in the other world leaves the zombie at 0.2.
        assertEquals(0.2, speed(elsewhere), 1e-6);

        // 6000 ticks after the eclipse middle, a tick takes the boost off and the speed is back to
        // 0.2.
        overworld.func_72877_b(eclipseTime() + 6000L);
        tick(overworld);
        assertEquals(0.2, speed(zombie), 1e-6);
    }
}

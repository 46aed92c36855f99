/*
 * Feeds the bug-fix handlers the events they listen for and checks what they change. Some events
 * are posted directly on the Forge or FML bus. Others are raised by doing what triggers them, such
 * as adding an entity to a world or letting the server tick. Most tests build a fresh BlockWorld,
 * while others use the fixture's overworld or online players. ModConfig flags are static and
 * shared with every later test, so each test that switches one off restores it in a finally block.
 */
package com.talvatra.mc17101.handler.bugfix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvatra.mc17101.core.config.ModConfig;
import com.talvatra.mc17101.entity.projectile.EntityFixedEgg;
import com.talvatra.mc17101.example.BlockWorld;
import com.talvatra.mc17101.example.ModFixture;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.eventhandler.Event;
import cpw.mods.fml.common.gameevent.TickEvent;
import cpw.mods.fml.relauncher.Side;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.enchantment.Enchantment;
import net.minecraft.entity.Entity;
import net.minecraft.entity.item.EntityBoat;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.entity.item.EntityMinecartEmpty;
import net.minecraft.entity.monster.EntityZombie;
import net.minecraft.entity.passive.EntityCow;
import net.minecraft.entity.passive.EntityWolf;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.entity.projectile.EntityEgg;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.util.DamageSource;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.EntityInteractEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

import org.junit.jupiter.api.Test;

/** The server-side bug fixes as the mod registered them, fed the events they listen for. */
class BugfixHandlersTest {

    /**
     * Posts only the END phase of a server world tick on the FML bus, the step the splash test
     * drives by hand between moves.
     */
    private static void worldTickEnd(World world) {
        FMLCommonHandler.instance().bus().post(new TickEvent.WorldTickEvent(Side.SERVER, TickEvent.Phase.END, world));
    }

    /**
     * Passes 1 as the clicked face and returns the event, so the caller can read useBlock after
     * the handlers have run.
     */
    private static PlayerInteractEvent rightClick(EntityPlayerMP player, World world, int x, int y, int z) {
        PlayerInteractEvent click = new PlayerInteractEvent(player, PlayerInteractEvent.Action.RIGHT_CLICK_BLOCK, x, y, z, 1, world);
        MinecraftForge.EVENT_BUS.post(click);
        return click;
    }

    @Test
    void clickingABedFootByDaySetsTheSpawnAtItsHead() {
        BlockWorld world = new BlockWorld(0);
        EntityPlayerMP sleeper = ModFixture.console().player("BugSleeper");
        // Two blocks of the same kind at z 50 and z 51, with metadata 0 and 8. Clicking the one at
        // z 50 must set the spawn to x 50, z 51.
        world.func_147465_d(50, 64, 50, Blocks.field_150324_C, 0, 3);
        world.func_147465_d(50, 64, 51, Blocks.field_150324_C, 8, 3);
        PlayerInteractEvent[] click = new PlayerInteractEvent[1];
        // The one-element array carries the event out of the lambda, while printed captures the
        // output made during the click.
        String printed = ModFixture.printed(() -> click[0] = rightClick(sleeper, world, 50, 64, 50));
        assertTrue(printed.contains("[to BugSleeper] "), printed);
        // DENY stops the normal block use once the handler has set the spawn and messaged the
        // player.
        assertEquals(Event.Result.DENY, click[0].useBlock);
        assertEquals(50, sleeper.getBedLocation(0).field_71574_a);
        assertEquals(51, sleeper.getBedLocation(0).field_71573_c);

        // With this world info flag set to true, a click prints nothing and leaves useBlock at
        // DEFAULT, so the handler stays out.
        world.func_72912_H().func_76069_a(true);
        printed = ModFixture.printed(() -> click[0] = rightClick(sleeper, world, 50, 64, 51));
        assertEquals("", printed);
        assertEquals(Event.Result.DEFAULT, click[0].useBlock);
    }

    @Test
    void aBrokenBoatsSticksAndPlanksBecomeOneBoat() {
        WorldServer world = ModFixture.overworld();
        EntityBoat boat = new EntityBoat(world, 500.5, 64, 500.5);
        world.func_72838_d(boat);
        // The boat is killed right after it joins, and its item drops are added next to the spot
        // where it was.
        boat.func_70106_y();
        // Stacks of 2 and 3 that land near the dead boat are refused when they are added, and a
        // single item of another kind appears in their place.
        assertFalse(world.func_72838_d(new EntityItem(world, 500.3, 64.2, 500.8, new ItemStack(Items.field_151055_y, 2))));
        assertFalse(world.func_72838_d(new EntityItem(world, 500.6, 64.2, 500.1, new ItemStack(Blocks.field_150344_f, 3))));
        // Twenty blocks away, this stack joins normally and is not merged.
        EntityItem far = new EntityItem(world, 520.5, 64.2, 500.5, new ItemStack(Items.field_151055_y, 2));
        assertTrue(world.func_72838_d(far));

        List<Entity> boats = new ArrayList<>();
        for (Entity e : ModFixture.entitiesOf(world, EntityItem.class)) {
            ItemStack stack = ((EntityItem) e).func_92059_d();
            // Only items inside the 499 to 502 box around the boat are counted, which leaves out
            // the far stack at x 520.
            if (e.field_70165_t > 499 && e.field_70165_t < 502 && e.field_70161_v > 499 && e.field_70161_v < 502) {
                assertSame(Items.field_151124_az, stack.func_77973_b());
                boats.add(e);
            }
        }
        // Exactly one replacement item, not one for each refused stack.
        assertEquals(1, boats.size());
        far.func_70106_y();
    }

    @Test
    void aMovingBoatMowsTheLilyPadAhead() {
        BlockWorld world = new BlockWorld(0);
        // The block sits at x 61, one further along x than the boat. The boat gets a positive
        // field_70159_w before it joins.
        world.func_147449_b(61, 63, 60, Blocks.field_150392_bi);
        EntityBoat boat = new EntityBoat(world, 60.5, 63, 60.5);
        boat.field_70159_w = 0.2;
        world.func_72838_d(boat);
        // An empty command lets a server tick pass. During that tick the block becomes air and
        // drops as a single item.
        ModFixture.run("");

        assertSame(Blocks.field_150350_a, world.func_147439_a(61, 63, 60));
        List<Entity> pads = ModFixture.entitiesOf(world, EntityItem.class);
        assertEquals(1, pads.size());
        assertSame(Blocks.field_150392_bi, net.minecraft.block.Block.func_149634_a(((EntityItem) pads.get(0)).func_92059_d().func_77973_b()));
        boat.func_70106_y();
    }

    @Test
    void aCreatureJoiningHalfInABlockIsNudgedOutUnlessSwitchedOff() {
        BlockWorld world = new BlockWorld(0);
        // A zombie placed at y 64.8 overlaps the block at y 64. On joining it is moved to 65.001,
        // just above the top of that block.
        world.func_147449_b(70, 64, 70, Blocks.field_150348_b);
        EntityZombie stuck = new EntityZombie(world);
        stuck.func_70107_b(70.5, 64.8, 70.5);
        world.func_72838_d(stuck);
        assertEquals(65.001, stuck.field_70163_u, 1e-9);

        // With the flag off, the same placement is left at 64.8.
        ModConfig.creatureUnstickEnabled = false;
        try {
            EntityZombie left = new EntityZombie(world);
            left.func_70107_b(70.5, 64.8, 70.5);
            world.func_72838_d(left);
            assertEquals(64.8, left.field_70163_u, 1e-9);
        } finally {
            ModConfig.creatureUnstickEnabled = true;
        }
    }

    @Test
    void aThrownEggIsReplacedByTheFixedEgg() {
        BlockWorld world = new BlockWorld(0);
        EntityEgg egg = new EntityEgg(world, 10.25, 70.5, -3.75);
        egg.field_70159_w = 0.5;
        // Adding the plain egg returns false because it is replaced. The one egg that is left is
        // an EntityFixedEgg with the same x and field_70159_w.
        assertFalse(world.func_72838_d(egg));

        List<Entity> eggs = ModFixture.entitiesOf(world, EntityEgg.class);
        assertEquals(1, eggs.size());
        assertTrue(eggs.get(0) instanceof EntityFixedEgg);
        assertEquals(10.25, eggs.get(0).field_70165_t);
        assertEquals(0.5, eggs.get(0).field_70159_w);
    }

    @Test
    void anItemFallingIntoWaterSplashesOncePerSpotUnlessSwitchedOff() {
        BlockWorld world = new BlockWorld(0);
        // Water at x 80 and x 82 on y 69, with all three items starting two blocks higher at y 71.
        world.func_147449_b(80, 69, 80, Blocks.field_150355_j);
        world.func_147449_b(82, 69, 80, Blocks.field_150355_j);
        EntityItem first = new EntityItem(world, 80.5, 71, 80.5, new ItemStack(Items.field_151055_y));
        EntityItem second = new EntityItem(world, 80.5, 71, 80.5, new ItemStack(Items.field_151055_y));
        EntityItem third = new EntityItem(world, 82.5, 71, 80.5, new ItemStack(Items.field_151055_y));
        world.func_72838_d(first);
        world.func_72838_d(second);
        world.func_72838_d(third);
        // This first tick end lets the handler see the items while they are still above the water.
        worldTickEnd(world);
        // Two items enter the same water spot before one tick end, yet only one splash sound is
        // recorded.
        first.func_70107_b(80.5, 69.2, 80.5);
        second.func_70107_b(80.5, 69.2, 80.5);
        worldTickEnd(world);
        assertEquals(1, world.sounds.size(), world.sounds.toString());
        assertEquals("random.splash", world.sounds.get(0));

        // With the flag off, the third item entering the other pool adds no sound, and the count
        // stays at 1.
        ModConfig.itemSplashFixEnabled = false;
        try {
            third.func_70107_b(82.5, 69.2, 80.5);
            worldTickEnd(world);
            assertEquals(1, world.sounds.size(), world.sounds.toString());
        } finally {
            ModConfig.itemSplashFixEnabled = true;
        }
    }

    @Test
    void babyCowsCannotBeMilked() {
        EntityPlayerMP milker = ModFixture.console().player("BugMilker");
        // The item goes into slot 0, which is then made the selected slot, so both interactions
        // use it.
        milker.field_71071_by.func_70299_a(0, new ItemStack(Items.field_151133_ar));
        milker.field_71071_by.field_70461_c = 0;
        EntityCow calf = new EntityCow(ModFixture.overworld());
        // Only the calf gets this negative age. The second cow keeps its default age.
        calf.func_70873_a(-24000);
        EntityInteractEvent onCalf = new EntityInteractEvent(milker, calf);
        EntityInteractEvent onCow = new EntityInteractEvent(milker, new EntityCow(ModFixture.overworld()));
        MinecraftForge.EVENT_BUS.post(onCalf);
        MinecraftForge.EVENT_BUS.post(onCow);
        // Only the interaction with the calf is cancelled.
        assertTrue(onCalf.isCanceled());
        assertFalse(onCow.isCanceled());
    }

    @Test
    void aMobWhoseCartDiedIsLiftedOnce() {
        EntityZombie rider = new EntityZombie(ModFixture.overworld());
        rider.func_70107_b(90.5, 64, 90.5);
        EntityMinecartEmpty cart = new EntityMinecartEmpty(ModFixture.overworld(), 90.5, 64, 90.5);
        rider.func_70078_a(cart);
        // A first update while riding lets the handler see the cart. The cart is then killed and
        // the rider unmounted.
        MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingUpdateEvent(rider));
        cart.func_70106_y();
        rider.func_70078_a(null);
        MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingUpdateEvent(rider));
        // The update after the cart died lifts the rider by 0.6, from 64 to 64.6. A further update
        // leaves it there, so the lift happens once.
        assertEquals(64.6, rider.field_70163_u, 1e-9);
        MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingUpdateEvent(rider));
        assertEquals(64.6, rider.field_70163_u, 1e-9);
    }

    /** A zombie whose id and age put its burn check on this tick. */
    private static EntityZombie zombieOnItsCheckTick(World world, double x, double y, double z) {
        EntityZombie zombie = new EntityZombie(world);
        zombie.func_70107_b(x, y, z);
        // Sets the age so that age plus id is a multiple of 20. For example, id 47 gives 47 % 20 =
        // 7, so the age is 13, and 13 + 47 = 60.
        zombie.field_70173_aa = 20 - zombie.func_145782_y() % 20;
        return zombie;
    }

    @Test
    void undeadOnSlabsBurnByDayButNotOnFullBlocks() {
        BlockWorld world = new BlockWorld(0);
        // The zombie on this block stands at y 63.5, while the one at x 102 stands at y 64 on a
        // full block.
        world.func_147449_b(100, 63, 100, Blocks.field_150333_U);
        world.func_147449_b(102, 63, 100, Blocks.field_150348_b);
        EntityZombie onSlab = zombieOnItsCheckTick(world, 100.5, 63.5, 100.5);
        EntityZombie onStone = zombieOnItsCheckTick(world, 102.5, 64, 100.5);
        MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingUpdateEvent(onSlab));
        MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingUpdateEvent(onStone));
        // Only the zombie at 63.5 is set burning.
        assertTrue(onSlab.func_70027_ad());
        assertFalse(onStone.func_70027_ad());
    }

    /** A wolf that remembers what hurt it. */
    private static final class Biter extends EntityWolf {
        /**
         * Set by func_70097_a in place of taking damage, and left null while nothing has hurt this
         * wolf.
         */
        DamageSource hurtBy;

        Biter(World world) {
            super(world);
        }

        @Override
        public boolean func_70097_a(DamageSource source, float amount) {
            hurtBy = source;
            return true;
        }
    }

    /** A zombie that remembers what hurt it. */
    private static final class Lurker extends EntityZombie {
        /**
         * Set by func_70097_a in place of taking damage, and left null while nothing has hurt this
         * zombie.
         */
        DamageSource hurtBy;

        Lurker(World world) {
            super(world);
        }

        @Override
        public boolean func_70097_a(DamageSource source, float amount) {
            hurtBy = source;
            return true;
        }
    }

    @Test
    void thornsAnswerABiteVanillaLetsThroughButNotAHarmlessOneOrAZombies() {
        EntityPlayerMP knight = ModFixture.console().player("BugKnight");
        ItemStack chest = new ItemStack(Items.field_151163_ad);
        // The chest item gets the enchantment at level 10 and goes into slot 2 of field_70460_b.
        // The finally block empties that slot again.
        chest.func_77966_a(Enchantment.field_92091_k, 10);
        knight.field_71071_by.field_70460_b[2] = chest;
        try {
            Biter wolf = new Biter(ModFixture.overworld());
            // A bite of 2.0 from the wolf must be answered with a hit whose damage type is
            // "thorns".
            MinecraftForge.EVENT_BUS.post(new LivingHurtEvent(knight, DamageSource.func_76358_a(wolf), 2.0F));
            assertEquals("thorns", wolf.hurtBy.field_76373_n);

            Biter harmless = new Biter(ModFixture.overworld());
            Lurker zombie = new Lurker(ModFixture.overworld());
            // A bite of 0.0 and a bite from a zombie get no answer, so hurtBy stays null on both.
            MinecraftForge.EVENT_BUS.post(new LivingHurtEvent(knight, DamageSource.func_76358_a(harmless), 0.0F));
            MinecraftForge.EVENT_BUS.post(new LivingHurtEvent(knight, DamageSource.func_76358_a(zombie), 2.0F));
            assertNull(harmless.hurtBy);
            assertNull(zombie.hurtBy);
        } finally {
            knight.field_71071_by.field_70460_b[2] = null;
        }
    }
}

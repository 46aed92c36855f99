/*
 * Uses the mod's spawn eggs on a grass block as a player named EggsPlacer, and once through the
 * dispenser behaviour registered for the mule egg. It then reads the spawned entity from the
 * world's list and checks its kind, position and attributes, as well as the egg stack left. Sounds
 * and effects are checked through the BlockWorld's own sounds and effects lists. Each test
 * instance has its own BlockWorld; the player is entered into it on construction and taken out
 * after every test, with creative mode turned off.
 */
package com.talvatra.mc17101.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvatra.mc17101.entity.EntitySmartGiant;
import com.talvatra.mc17101.example.BlockWorld;
import com.talvatra.mc17101.example.ModFixture;
import com.talvatra.mc17101.example.TestWorld;

import net.minecraft.block.BlockDispenser;
import net.minecraft.dispenser.IBehaviorDispenseItem;
import net.minecraft.dispenser.IBlockSource;
import net.minecraft.entity.SharedMonsterAttributes;
import net.minecraft.entity.monster.EntitySkeleton;
import net.minecraft.entity.passive.EntityHorse;
import net.minecraft.entity.passive.EntityOcelot;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.world.World;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The mod's spawn eggs, used on a block by a player and shot from a dispenser, as the mod registered them. */
class SpawnEggsTest {

    private final BlockWorld world = new BlockWorld(0);
    private final EntityPlayerMP player = world.enter(ModFixture.console().player("EggsPlacer"));

    @AfterEach
    void leave() {
        TestWorld.leave(player);
        // Turned off again because the wither skeleton test turns it on, and in that mode the eggs
        // are kept.
        player.field_71075_bZ.field_75098_d = false;
    }

    /** Uses two of the eggs on the top of a grass block at (4, 63, 4); returns the stack left. */
    private ItemStack useOnGrass(Item egg, boolean placed) {
        // The grass is set on every call, so a test can call this again after clearing the
        // entities.
        world.func_147449_b(4, 63, 4, Blocks.field_150349_c);
        ItemStack stack = new ItemStack(egg, 2);
        // Face 1 with hit y 1.0 is the top of the block; the expected outcome is asserted here, so
        // callers only check what follows.
        assertEquals(placed, egg.func_77648_a(stack, player, world, 4, 63, 4, 1, 0.5F, 1.0F, 0.5F));
        return stack;
    }

    /**
     * Returns the first entity of the type in world.field_72996_f; if there is none it fails,
     * printing the list so the report shows what did spawn.
     */
    private <T> T spawned(Class<T> type) {
        for (Object entity : world.field_72996_f) {
            if (type.isInstance(entity)) return type.cast(entity);
        }
        throw new AssertionError("no " + type.getSimpleName() + " in " + world.field_72996_f);
    }

    @Test
    void theGiantEggPlacesASmartGiantAboveTheClickedFaceUnlessItIsBlocked() {
        ItemStack left = useOnGrass(ModItems.GIANT_EGG, true);
        EntitySmartGiant giant = spawned(EntitySmartGiant.class);
        assertEquals(4.5, giant.field_70165_t);
        // Centred on the grass top: x is 4 + 0.5 and y is 63 + 1.
        assertEquals(64.0, giant.field_70163_u);
        assertEquals(1, left.field_77994_a);
        // The world's recorded sounds show the egg played the giant's sound when it spawned.
        assertTrue(world.sounds.contains("mob.zombie.say"), world.sounds.toString());

        // A block inside its body keeps the giant out and the egg in hand.
        world.field_72996_f.clear();
        // The list is cleared first so the empty check below proves nothing spawned this time; the
        // block at y 66 is two above the spawn height of 64, inside the giant's body, and the
        // stack stays at 2.
        world.func_147449_b(4, 66, 4, Blocks.field_150348_b);
        assertEquals(2, useOnGrass(ModItems.GIANT_EGG, false).field_77994_a);
        assertTrue(world.field_72996_f.isEmpty(), world.field_72996_f.toString());
    }

    @Test
    void theWitherSkeletonEggArmsAWitherSkeletonAndCreativePlayersKeepTheEgg() {
        player.field_71075_bZ.field_75098_d = true;
        // In creative mode the stack stays at 2 even though an entity was spawned.
        assertEquals(2, useOnGrass(ModItems.WITHER_SKELETON_EGG, true).field_77994_a);
        EntitySkeleton skeleton = spawned(EntitySkeleton.class);
        // func_82202_m is expected to be 1, and the weapon and attribute checks below expect the
        // egg to equip the skeleton as well.
        assertEquals(1, skeleton.func_82202_m());
        assertSame(Items.field_151052_q, skeleton.func_71124_b(0).func_77973_b());
        assertEquals(4.0, skeleton.func_110148_a(SharedMonsterAttributes.field_111264_e).func_111125_b());
    }

    @Test
    void theDonkeyAndMuleEggsPlaceTheirHorseTypesWithDonkeyGaits() {
        useOnGrass(ModItems.DONKEY_EGG, true);
        EntityHorse donkey = spawned(EntityHorse.class);
        assertEquals(1, donkey.func_110265_bP());
        // The donkey is expected with type 1, 0.175 for this attribute and 0.5 jump strength.
        assertEquals(0.175, donkey.func_110148_a(SharedMonsterAttributes.field_111263_d).func_111125_b(), 1e-6);
        assertEquals(0.5, donkey.func_110140_aT().func_111152_a("horse.jumpStrength").func_111125_b());
        // Cleared so that spawned() below finds the mule instead of the donkey.
        world.field_72996_f.clear();

        // useOnGrass is not used here because this single named item is needed to check that the
        // name passes to the mule.
        ItemStack named = new ItemStack(ModItems.MULE_EGG);
        named.func_151001_c("Mulan");
        world.func_147449_b(4, 63, 4, Blocks.field_150349_c);
        assertTrue(ModItems.MULE_EGG.func_77648_a(named, player, world, 4, 63, 4, 1, 0.5F, 1.0F, 0.5F));
        EntityHorse mule = spawned(EntityHorse.class);
        assertEquals(2, mule.func_110265_bP());
        assertEquals("Mulan", mule.func_94057_bL());
        assertTrue(world.sounds.contains("mob.horse.donkey.idle"), world.sounds.toString());
    }

    @Test
    void theCatEggPlacesACatWithOneOfTheCatSkins() {
        useOnGrass(ModItems.CAT_EGG, true);
        int skin = spawned(EntityOcelot.class).func_70913_u();
        // The skin is random, so only its range of 1 to 11 is checked.
        assertTrue(skin >= 1 && skin <= 11, "skin " + skin);
        assertTrue(world.sounds.contains("mob.cat.meow"), world.sounds.toString());
    }

    /** Test data: a dispenser at (10, 64, 10) facing east (5) in the world. */
    private IBlockSource eastDispenser() {
        return new IBlockSource() {
            @Override public double func_82615_a() { return 10.5; }
            @Override public double func_82617_b() { return 64.5; }
            @Override public double func_82616_c() { return 10.5; }
            @Override public int func_82623_d() { return 10; }
            @Override public int func_82622_e() { return 64; }
            @Override public int func_82621_f() { return 10; }
            @Override public int func_82620_h() { return 5; }
            @Override public World func_82618_k() { return world; }
        };
    }

    @Test
    void aDispenserShootsOutAMuleInFrontOfItAndSpendsOneEgg() {
        // The behaviour registered for MULE_EGG is looked up and run with the dispenser at (10,
        // 64, 10) facing 5.
        ItemStack eggs = new ItemStack(ModItems.MULE_EGG, 3);
        ((IBehaviorDispenseItem) BlockDispenser.field_149943_a.func_82594_a(ModItems.MULE_EGG)).func_82482_a(eastDispenser(), eggs);
        EntityHorse mule = spawned(EntityHorse.class);
        assertEquals(2, mule.func_110265_bP());
        // One block east of the dispenser's centre: 10.5 + 1.
        assertEquals(11.5, mule.field_70165_t);
        // One egg is spent: the stack goes from 3 to 2.
        assertEquals(2, eggs.field_77994_a);
        assertFalse(world.effects.isEmpty());
    }
}

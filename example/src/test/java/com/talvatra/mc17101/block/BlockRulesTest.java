/*
 * Calls the mod's block methods directly against a small BlockWorld, with no game loop. The tests
 * cover pane drops and silk touch, stained pane colours, lantern placement and falls, observer
 * facing and pulses, the obsidian plate, the Enderman head's stare signal, the inverted daylight
 * detector, seamless block hardness and slime landings. Each test instance builds its own world
 * and enters one named fixture player. The AfterEach hook takes that player out and clears the
 * sneaking flag and both rotation fields, because some tests change them and the same player is
 * used again in the next test.
 */
package com.talvatra.mc17101.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvatra.mc17101.example.BlockWorld;
import com.talvatra.mc17101.example.ModFixture;
import com.talvatra.mc17101.example.TestWorld;
import com.talvatra.mc17101.tileentity.TileEntityEndermanHead;

import java.util.Random;

import net.minecraft.entity.passive.EntityPig;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The mod's blocks' own rules for placing, dropping, power and falls, in a small world. */
class BlockRulesTest {

    /**
     * A fresh world for each test instance keeps blocks placed by one test out of the next.
     */
    private final BlockWorld world = new BlockWorld(0);
    /**
     * The player comes from the shared console, so any state a test changes on it must be reset in
     * leave.
     */
    private final EntityPlayerMP player = world.enter(ModFixture.console().player("BlockRuler"));
    /**
     * The fixed seed makes every call that takes this Random repeatable.
     */
    private final Random random = new Random(1L);

    @AfterEach
    void leave() {
        TestWorld.leave(player);
        player.func_70095_a(false);
        player.field_70177_z = 0.0F;
        player.field_70125_A = 0.0F;
    }

    @Test
    void horizontalGlassShattersUnlessSilkTouchedWhileIronBarsDropThemselves() {
        // With metadata 0 the glass pane yields no item and allows silk touch, so it shatters
        // unless silk-touched. The iron bars yield their own item and refuse silk touch.
        assertNull(ModBlocks.HORIZONTAL_GLASS_PANE.func_149650_a(0, random, 0));
        assertTrue(((BlockHorizontalSheet) ModBlocks.HORIZONTAL_GLASS_PANE).func_149700_E());
        assertSame(Item.func_150898_a(ModBlocks.HORIZONTAL_IRON_BARS),
                ModBlocks.HORIZONTAL_IRON_BARS.func_149650_a(0, random, 0));
        assertFalse(((BlockHorizontalSheet) ModBlocks.HORIZONTAL_IRON_BARS).func_149700_E());
    }

    @Test
    void aStainedHorizontalPaneKeepsItsColourFromItemToBlockAndBack() {
        Item pane = Item.func_150898_a(ModBlocks.HORIZONTAL_STAINED_GLASS_PANE);
        // Damage 14 maps straight to metadata 14 and to the red name. Damage 16 is past the
        // sixteen colours, yet it still gets the white name instead of failing.
        assertEquals(14, pane.func_77647_b(14));
        assertEquals("tile.horizontal_stained_glass_pane.red", pane.func_77667_c(new ItemStack(pane, 1, 14)));
        assertEquals("tile.horizontal_stained_glass_pane.white", pane.func_77667_c(new ItemStack(pane, 1, 16)));
        // The block maps metadata 14 back to 14, and when broken with that metadata it yields
        // nothing, like the plain pane.
        assertEquals(14, ModBlocks.HORIZONTAL_STAINED_GLASS_PANE.func_149692_a(14));
        assertNull(ModBlocks.HORIZONTAL_STAINED_GLASS_PANE.func_149650_a(14, random, 0));
    }

    @Test
    void aLanternStandsOnAFloorOrHangsUnderAFenceAndFallsWithItsFloor() {
        // With air below at y 63 the lantern can't be placed. Stone there makes the spot valid,
        // and placing on the top face (side 1) gives the standing metadata.
        assertFalse(ModBlocks.LANTERN.func_149742_c(world, 0, 64, 0));
        world.func_147449_b(0, 63, 0, Blocks.field_150348_b);
        assertTrue(ModBlocks.LANTERN.func_149742_c(world, 0, 64, 0));
        assertEquals(BlockLantern.STANDING, ModBlocks.LANTERN.func_149660_a(world, 0, 64, 0, 1, 0.5F, 1.0F, 0.5F, 0));

        // With a block above at y 65 the spot is valid, and placing against the bottom face (side
        // 0) gives the hanging metadata.
        world.func_147449_b(2, 65, 2, Blocks.field_150422_aJ);
        assertTrue(ModBlocks.LANTERN.func_149742_c(world, 2, 64, 2));
        assertEquals(BlockLantern.HANGING, ModBlocks.LANTERN.func_149660_a(world, 2, 64, 2, 0, 0.5F, 0.0F, 0.5F, 0));

        // Once the floor is turned to air, the neighbour-change call on the standing lantern
        // leaves air at y 64.
        world.func_147465_d(0, 64, 0, ModBlocks.LANTERN, BlockLantern.STANDING, 3);
        world.func_147449_b(0, 63, 0, Blocks.field_150350_a);
        ModBlocks.LANTERN.func_149695_a(world, 0, 64, 0, Blocks.field_150350_a);
        assertSame(Blocks.field_150350_a, world.func_147439_a(0, 64, 0));
    }

    @Test
    void anObserverFacesWhereItsPlacerLooksAndPulsesOnlyTheBlockBehindIt() {
        // With the placer's pitch at 90, placement stores facing 0 in the observer's metadata.
        player.field_70125_A = 90.0F;
        world.func_147449_b(4, 64, 4, ModBlocks.OBSERVER);
        ModBlocks.OBSERVER.func_149689_a(world, 4, 64, 4, player, new ItemStack(ModBlocks.OBSERVER));
        assertEquals(0, BlockObserver.facing(world.func_72805_g(4, 64, 4)));

        // The first scheduled tick starts a pulse of 15 toward side 0 and 0 toward side 1. The
        // second scheduled tick ends it.
        ModBlocks.OBSERVER.func_149674_a(world, 4, 64, 4, random);
        assertEquals(15, ModBlocks.OBSERVER.func_149709_b(world, 4, 64, 4, 0));
        assertEquals(0, ModBlocks.OBSERVER.func_149709_b(world, 4, 64, 4, 1));
        ModBlocks.OBSERVER.func_149674_a(world, 4, 64, 4, random);
        assertEquals(0, ModBlocks.OBSERVER.func_149709_b(world, 4, 64, 4, 0));
    }

    @Test
    void theObsidianPlateIsPressedByAPlayerOrWhatCarriesOneOnly() {
        BlockObsidianPressurePlate plate = (BlockObsidianPressurePlate) ModBlocks.OBSIDIAN_PRESSURE_PLATE;
        // A pig standing on the plate at 6.5, 64, 6.5 gives 0. Once the player is set as its rider
        // the plate reads 15, so only a player, or an entity carrying one, presses it.
        EntityPig pig = new EntityPig(world);
        pig.func_70107_b(6.5, 64.0, 6.5);
        world.field_72996_f.add(pig);
        assertEquals(0, plate.func_150065_e(world, 6, 64, 6));
        pig.field_70153_n = player;
        assertEquals(15, plate.func_150065_e(world, 6, 64, 6));
    }

    @Test
    void anEndermanHeadPowersItsNeighboursWhileAPlayerStaresAtItsFace() {
        world.func_147465_d(8, 64, 8, ModBlocks.ENDERMAN_HEAD, 0, 3);
        // The head's tile entity is made through the block and set into the world by hand, so the
        // test holds a reference it can update directly.
        TileEntityEndermanHead head = (TileEntityEndermanHead) ((BlockEndermanHead) ModBlocks.ENDERMAN_HEAD).func_149915_a(world, 0);
        world.func_147455_a(8, 64, 8, head);
        // The face (metadata 0) looks north; the player stands north of it looking south at it.
        player.func_70080_a(8.5, 64.25 - player.func_70047_e(), 4.5, 0.0F, 0.0F);
        // After five updates the head reports 15 from one power query on side 2 and 0 from the
        // other.
        for (int tick = 0; tick < 5; tick++) head.func_145845_h();
        assertEquals(15, ModBlocks.ENDERMAN_HEAD.func_149709_b(world, 8, 64, 8, 2));
        assertEquals(0, ModBlocks.ENDERMAN_HEAD.func_149748_c(world, 8, 64, 8, 2));

        // A yaw of 180 turns the player away, and five more updates bring the signal back to 0.
        player.field_70177_z = 180.0F;
        for (int tick = 0; tick < 5; tick++) head.func_145845_h();
        assertEquals(0, ModBlocks.ENDERMAN_HEAD.func_149709_b(world, 8, 64, 8, 2));
    }

    @Test
    void anInvertedDaylightDetectorGivesPowerAsTheSkyDarkens() {
        world.func_147449_b(10, 64, 10, ModBlocks.INVERTED_DAYLIGHT_DETECTOR);
        BlockDaylightDetectorInverted detector = (BlockDaylightDetectorInverted) ModBlocks.INVERTED_DAYLIGHT_DETECTOR;
        // With the world's sky value at 11 the detector sets its metadata to 11, and at 0 it sets
        // 0, so its output follows how dark the sky is.
        world.field_73008_k = 11;
        detector.func_149957_e(world, 10, 64, 10);
        assertEquals(11, world.func_72805_g(10, 64, 10));
        world.field_73008_k = 0;
        detector.func_149957_e(world, 10, 64, 10);
        assertEquals(0, world.func_72805_g(10, 64, 10));
        // When broken, the detector yields the item of a vanilla block rather than an item of its
        // own.
        assertSame(Item.func_150898_a(Blocks.field_150453_bW), detector.func_149650_a(0, random, 0));
    }

    @Test
    void seamlessSandstoneIsSofterThanSeamlessStone() {
        // Metadata 0 has hardness 1.5 and metadata 1 has hardness 0.8. Metadata 1 is also kept as
        // the dropped damage.
        world.func_147465_d(12, 64, 12, ModBlocks.SEAMLESS_BLOCK, 0, 3);
        world.func_147465_d(13, 64, 12, ModBlocks.SEAMLESS_BLOCK, 1, 3);
        assertEquals(1.5F, ModBlocks.SEAMLESS_BLOCK.func_149712_f(world, 12, 64, 12));
        assertEquals(0.8F, ModBlocks.SEAMLESS_BLOCK.func_149712_f(world, 13, 64, 12));
        assertEquals(1, ModBlocks.SEAMLESS_BLOCK.func_149692_a(1));
    }

    @Test
    void aSlimeBlockTakesTheFallOutOfALandingUnlessTheLanderSneaks() {
        // Landing from 12 blocks clears the fall distance to 0. A sneaking lander keeps all 12, so
        // normal fall damage still applies.
        player.field_70143_R = 12.0F;
        ModBlocks.SLIME_BLOCK.func_149746_a(world, 0, 63, 0, player, 12.0F);
        assertEquals(0.0F, player.field_70143_R);
        player.func_70095_a(true);
        player.field_70143_R = 12.0F;
        ModBlocks.SLIME_BLOCK.func_149746_a(world, 0, 63, 0, player, 12.0F);
        assertEquals(12.0F, player.field_70143_R);
    }
}

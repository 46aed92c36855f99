/*
 * Calls the mod's item methods directly, as a player named ItemsUser, in a BlockWorld built for
 * each test instance. It then checks the world's entity list, the blocks placed and the stack
 * sizes left. The player is entered into that world when the instance is built. After every test
 * it is taken out, and its inventory, potion effects and rotation are reset, so one test's changes
 * do not carry into the next. Each use on a block is given the clicked block's coordinates, a face
 * number and the hit point within the block, and the tests read its boolean result as placed or
 * refused.
 */
package com.talvatra.mc17101.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvatra.mc17101.block.BlockScarecrow;
import com.talvatra.mc17101.block.ModBlocks;
import com.talvatra.mc17101.entity.item.EntityChestBoat;
import com.talvatra.mc17101.entity.item.EntityFurnaceBoat;
import com.talvatra.mc17101.entity.passive.EntityCamera;
import com.talvatra.mc17101.example.BlockWorld;
import com.talvatra.mc17101.example.ModFixture;
import com.talvatra.mc17101.example.TestWorld;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.entity.item.EntityEnderCrystal;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.entity.player.InventoryPlayer;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.potion.Potion;
import net.minecraft.potion.PotionEffect;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The mod's items with a use of their own, used by a player in a small world. */
class ItemUseTest {

    private final BlockWorld world = new BlockWorld(0);
    /**
     * Entered into this instance's world when the test instance is built; leave() undoes this
     * after each test.
     */
    private final EntityPlayerMP player = world.enter(ModFixture.console().player("ItemsUser"));

    @AfterEach
    void leave() {
        TestWorld.leave(player);
        // A new InventoryPlayer drops whatever a test put in, such as the glass bottle from the
        // milk test.
        player.field_71071_by = new InventoryPlayer(player);
        player.func_70674_bp();
        // Both rotations go back to 0 because the boat test sets the pitch to 90 and then to -90.
        player.field_70177_z = 0.0F;
        player.field_70125_A = 0.0F;
    }

    /**
     * Collects every entity of the given type from the world's field_72996_f list, in list order;
     * an empty result means none was spawned.
     */
    private <T> List<T> spawned(Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Object entity : world.field_72996_f) {
            if (type.isInstance(entity)) found.add(type.cast(entity));
        }
        return found;
    }

    @Test
    void drinkingAMilkBottleClearsEveryEffectAndLeavesTheGlassBottle() {
        // An effect is given first so that the empty check below proves the drink cleared it.
        player.func_70690_d(new PotionEffect(Potion.field_76436_u.field_76415_H, 200));
        ItemStack single = new ItemStack(ModItems.MILK_BOTTLE);
        // With a stack of one, the stack returned holds the item asserted below instead of the
        // milk bottle.
        ItemStack left = ModItems.MILK_BOTTLE.func_77654_b(single, world, player);
        assertTrue(player.func_70651_bq().isEmpty());
        assertSame(Items.field_151069_bo, left.func_77973_b());

        // With a stack of two, the same stack comes back shrunk from 2 to 1, and the empty bottle
        // has to go into the inventory instead.
        ItemStack two = new ItemStack(ModItems.MILK_BOTTLE, 2);
        assertSame(two, ModItems.MILK_BOTTLE.func_77654_b(two, world, player));
        assertEquals(1, two.field_77994_a);
        assertTrue(player.field_71071_by.func_146028_b(Items.field_151069_bo));
    }

    @Test
    void aCameraStandsOnTopOfTheClickedBlockWithTheItemsWear() {
        world.func_147449_b(2, 63, 2, Blocks.field_150348_b);
        ItemStack camera = new ItemStack(ModItems.CAMERA_ITEM, 1, 3);
        // Face 2 with this hit point is refused; face 1 at hit y 1.0, the top, is accepted.
        assertFalse(ModItems.CAMERA_ITEM.func_77648_a(camera, player, world, 2, 63, 2, 2, 0.5F, 0.5F, 0.0F));
        assertTrue(ModItems.CAMERA_ITEM.func_77648_a(camera, player, world, 2, 63, 2, 1, 0.5F, 1.0F, 0.5F));
        EntityCamera placed = spawned(EntityCamera.class).get(0);
        // The clicked block is at y 63, so the camera stands on its top at 64.0.
        assertEquals(64.0, placed.field_70163_u);
        // The stack was made with damage 3, and the camera is expected to start with 7 uses; the
        // last call below shows that damage 10 is refused.
        assertEquals(7, placed.getUsesLeftClient());
        // The single item is used up: the stack goes from 1 to 0.
        assertEquals(0, camera.field_77994_a);

        // A worn-out camera is not placed.
        assertFalse(ModItems.CAMERA_ITEM.func_77648_a(new ItemStack(ModItems.CAMERA_ITEM, 1, 10), player, world, 2, 63,
                2, 1, 0.5F, 1.0F, 0.5F));
    }

    @Test
    void aPhotosTooltipNamesItsPhotographerAndWhoIsInIt() {
        List<String> blank = new ArrayList<>();
        // A photo with no tag gives one line ending in "Blank photo".
        ModItems.PHOTO_ITEM.func_77624_a(new ItemStack(ModItems.PHOTO_ITEM), player, blank, false);
        assertTrue(blank.get(0).endsWith("Blank photo"), blank.toString());

        ItemStack photo = new ItemStack(ModItems.PHOTO_ITEM);
        NBTTagCompound tag = new NBTTagCompound();
        // Each of the two string tags adds one line, so exactly two lines are expected.
        tag.func_74778_a("Photographer", "Alice");
        tag.func_74778_a("Featuring", "Bob");
        photo.func_77982_d(tag);
        List<String> lines = new ArrayList<>();
        ModItems.PHOTO_ITEM.func_77624_a(photo, player, lines, false);
        assertEquals(2, lines.size(), lines.toString());
        assertTrue(lines.get(0).contains("Taken by") && lines.get(0).contains("Alice"), lines.toString());
        assertTrue(lines.get(1).contains("Featuring") && lines.get(1).contains("Bob"), lines.toString());
    }

    @Test
    void anEndCrystalGoesOnObsidianOrBedrockOnly() {
        world.func_147449_b(3, 63, 3, Blocks.field_150348_b);
        ItemStack crystals = new ItemStack(ModItems.END_CRYSTAL, 2);
        // Refused on field_150348_b; the same spot is then changed to field_150343_Z and accepted.
        assertFalse(ModItems.END_CRYSTAL.func_77648_a(crystals, player, world, 3, 63, 3, 1, 0.5F, 1.0F, 0.5F));
        world.func_147449_b(3, 63, 3, Blocks.field_150343_Z);
        assertTrue(ModItems.END_CRYSTAL.func_77648_a(crystals, player, world, 3, 63, 3, 1, 0.5F, 1.0F, 0.5F));
        EntityEnderCrystal crystal = spawned(EntityEnderCrystal.class).get(0);
        // Centred on the block: x is 3 + 0.5, and y is 63 + 1, on its top.
        assertEquals(3.5, crystal.field_70165_t);
        assertEquals(64.0, crystal.field_70163_u);
        assertEquals(1, crystals.field_77994_a);
        // Nor under a block.
        world.func_147449_b(5, 63, 5, Blocks.field_150357_h);
        world.func_147449_b(5, 64, 5, Blocks.field_150348_b);
        assertFalse(ModItems.END_CRYSTAL.func_77648_a(crystals, player, world, 5, 63, 5, 1, 0.5F, 1.0F, 0.5F));
    }

    @Test
    void aCargoBoatIsPutOnTheBlockThePlayerLooksDownAt() {
        // The block the player looks at sits at y 62, two below the player's feet at 64.
        world.func_147449_b(0, 62, 0, Blocks.field_150355_j);
        // Pitch 90 is set here; leave() puts it back to 0.
        player.func_70080_a(0.5, 64.0, 0.5, 0.0F, 90.0F);
        ItemStack boats = new ItemStack(ModItems.CHEST_BOAT, 2);
        // func_77659_a returns the same stack it was given, shrunk by one.
        assertSame(boats, ModItems.CHEST_BOAT.func_77659_a(boats, world, player));
        EntityChestBoat boat = spawned(EntityChestBoat.class).get(0);
        assertEquals(0.5, boat.field_70165_t);
        // One above the block at y 62.
        assertEquals(63.0, boat.field_70163_u);
        assertEquals(1, boats.field_77994_a);

        // Looking at the sky places nothing.
        player.field_70125_A = -90.0F;
        // With the pitch at -90 no block is hit, so no furnace boat appears.
        ModItems.FURNACE_BOAT.func_77659_a(new ItemStack(ModItems.FURNACE_BOAT), world, player);
        assertTrue(spawned(EntityFurnaceBoat.class).isEmpty());
    }

    @Test
    void aScarecrowGoesUpThreeBlocksTallFacingThePlayer() {
        world.func_147449_b(1, 63, 1, Blocks.field_150349_c);
        player.field_70177_z = 0.0F;
        // The scarecrow is used through the item of its block, as a player holding it would use
        // it.
        Item item = Item.func_150898_a(ModBlocks.SCARECROW);
        ItemStack stack = new ItemStack(item, 2);
        assertTrue(item.func_77648_a(stack, player, world, 1, 63, 1, 1, 0.5F, 1.0F, 0.5F));
        // The three parts go at y 64, 65 and 66, above the grass at 63.
        for (int part = 0; part < 3; part++) {
            assertSame(ModBlocks.SCARECROW, world.func_147439_a(1, 64 + part, 1));
            // The player looks south (0), so the scarecrow faces north (2).
            assertEquals(BlockScarecrow.meta(part, 2), world.func_72805_g(1, 64 + part, 1));
        }
        // One of the two items is spent for all three blocks.
        assertEquals(1, stack.field_77994_a);
        // No room under a block two up.
        world.func_147449_b(3, 63, 3, Blocks.field_150349_c);
        // Parts at y 64 and 65 would fit, but 66 is taken, so nothing is placed.
        world.func_147449_b(3, 66, 3, Blocks.field_150348_b);
        assertFalse(item.func_77648_a(stack, player, world, 3, 63, 3, 1, 0.5F, 1.0F, 0.5F));
    }
}

/*
 * Right-clicks the mod's usable blocks the way a player would and checks what changes. Each test
 * gets its own BlockWorld and one fixture player. One helper puts a stack in hotbar slot 0 and
 * selects it, and another clicks the centre of a block's top face. Results are read from the
 * world, the held stacks, the player's stat counters and the messages the fixture records as sent
 * to the player. After each test the player leaves the world, gets a new inventory and has its
 * open container set back to its own, because the grindstone test leaves another container open.
 */
package com.talvatra.mc17101.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvatra.mc17101.core.PlayerActionStats;
import com.talvatra.mc17101.example.BlockWorld;
import com.talvatra.mc17101.example.ModFixture;
import com.talvatra.mc17101.example.TestWorld;
import com.talvatra.mc17101.inventory.ContainerGrindstone;
import com.talvatra.mc17101.network.MessageLecternPage;
import com.talvatra.mc17101.tileentity.TileEntityLectern;
import com.talvatra.mc17101.tileentity.TileEntityScarecrow;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.entity.player.InventoryPlayer;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraft.item.ItemDye;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.nbt.NBTTagString;
import net.minecraft.stats.StatBase;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The mod's blocks that do something when a player right-clicks them, as the mod registered them. */
class BlockUseTest {

    private final BlockWorld world = new BlockWorld(0);
    private final EntityPlayerMP player = world.enter(ModFixture.console().player("BlockUser"));

    @AfterEach
    void leave() {
        TestWorld.leave(player);
        player.field_71071_by = new InventoryPlayer(player);
        player.field_71070_bA = player.field_71069_bz;
    }

    private void hold(ItemStack stack) {
        // Selecting slot 0 before storing the stack makes it the held stack that the clicks use.
        player.field_71071_by.field_70461_c = 0;
        player.field_71071_by.func_70299_a(0, stack);
    }

    private boolean click(net.minecraft.block.Block block, int x, int y, int z) {
        // Side 1 with hit point 0.5, 1.0, 0.5 is a click on the middle of the block's top face.
        return block.func_149727_a(world, x, y, z, player, 1, 0.5F, 1.0F, 0.5F);
    }

    private int stat(StatBase stat) {
        // Returns the player's current count for the stat. Tests compare values before and after a
        // click instead of absolute counts.
        return player.func_147099_x().func_77444_a(stat);
    }

    /**
     * Builds a book stack whose tag holds a pages list of the given number of string tags, named
     * "page 0" onward.
     */
    private static ItemStack book(int pages) {
        ItemStack book = new ItemStack(Items.field_151164_bB);
        NBTTagCompound tag = new NBTTagCompound();
        NBTTagList list = new NBTTagList();
        for (int i = 0; i < pages; i++) list.func_74742_a(new NBTTagString("page " + i));
        tag.func_74782_a("pages", list);
        book.func_77982_d(tag);
        return book;
    }

    @Test
    void aLecternTakesOneBookIsReadAndSignalsItsPage() {
        world.func_147465_d(1, 64, 1, ModBlocks.LECTERN, 0, 3);
        world.func_147455_a(1, 64, 1, ModBlocks.LECTERN.func_149915_a(world, 0));
        TileEntityLectern lectern = (TileEntityLectern) world.func_147438_o(1, 64, 1);
        // A held non-book item is refused, and the empty lectern reads 0 on a comparator.
        hold(new ItemStack(Items.field_151055_y));
        assertFalse(click(ModBlocks.LECTERN, 1, 64, 1));
        assertEquals(0, ModBlocks.LECTERN.func_149736_g(world, 1, 64, 1, 0));

        // From a held stack of two, the lectern takes one and one stays in hand. The loaded
        // lectern then reads 1 on a comparator.
        ItemStack books = book(10);
        books.field_77994_a = 2;
        hold(books);
        assertTrue(click(ModBlocks.LECTERN, 1, 64, 1));
        assertEquals(1, lectern.getBook().field_77994_a);
        assertEquals(1, books.field_77994_a);
        assertEquals(1, ModBlocks.LECTERN.func_149736_g(world, 1, 64, 1, 0));

        // Clicking a loaded lectern counts as reading it: the stat rises by one and one more page
        // message is sent to the player.
        int read = stat(PlayerActionStats.lecternBooksRead);
        int pages = ModFixture.sentTo(player, MessageLecternPage.class).size();
        assertTrue(click(ModBlocks.LECTERN, 1, 64, 1));
        assertEquals(read + 1, stat(PlayerActionStats.lecternBooksRead));
        assertEquals(pages + 1, ModFixture.sentTo(player, MessageLecternPage.class).size());
        assertEquals(1, books.field_77994_a, "a lectern holding a book takes no other");

        // Turning to the last page tells the players near it, reads 15 on a comparator and pulses the block's signal.
        player.func_70107_b(3.0, 64.0, 3.0);
        // Page 9 is the last of the book's ten pages, so the comparator reads 15.
        assertTrue(lectern.setPage(9));
        assertEquals(pages + 2, ModFixture.sentTo(player, MessageLecternPage.class).size());
        assertEquals(15, ModBlocks.LECTERN.func_149736_g(world, 1, 64, 1, 0));
        assertEquals(15, ModBlocks.LECTERN.func_149709_b(world, 1, 64, 1, 0));
        assertEquals(15, ModBlocks.LECTERN.func_149748_c(world, 1, 64, 1, 1));
        // The scheduled tick after the page turn ends the pulse, and the weak signal drops back to
        // 0.
        ModBlocks.LECTERN.func_149674_a(world, 1, 64, 1, world.field_73012_v);
        assertEquals(0, ModBlocks.LECTERN.func_149709_b(world, 1, 64, 1, 0));
    }

    @Test
    void aGrindstoneOpensTheGrindstoneContainer() {
        world.func_147449_b(2, 64, 2, ModBlocks.GRINDSTONE);
        // The click succeeds and leaves the grindstone's container open on the player, which leave
        // undoes.
        assertTrue(click(ModBlocks.GRINDSTONE, 2, 64, 2));
        assertTrue(player.field_71070_bA instanceof ContainerGrindstone, String.valueOf(player.field_71070_bA));
    }

    @Test
    void dyeOnAnyPartColoursTheScarecrowsHatAndBreakingAPartTakesTheWholeScarecrow() {
        // The scarecrow item is used on top of grass at y 63, and the test then checks parts at y
        // 64, 65 and 66. The base's tile entity is set by hand so the test can read its hat
        // colour.
        world.func_147449_b(3, 63, 3, Blocks.field_150349_c);
        Item item = Item.func_150898_a(ModBlocks.SCARECROW);
        hold(new ItemStack(item));
        assertTrue(item.func_77648_a(player.func_71045_bC(), player, world, 3, 63, 3, 1, 0.5F, 1.0F, 0.5F));
        TileEntityScarecrow scarecrow = new TileEntityScarecrow();
        world.func_147455_a(3, 64, 3, scarecrow);

        // With two dye of damage 1 held, clicking the top part sets the hat to entry 1 of the dye
        // colour table and uses one dye.
        ItemStack dye = new ItemStack(Items.field_151100_aR, 2, 1);
        hold(dye);
        assertTrue(click(ModBlocks.SCARECROW, 3, 66, 3));
        assertEquals(ItemDye.field_150922_c[1], scarecrow.hatColor());
        assertEquals(1, dye.field_77994_a);
        // The same colour again uses no dye.
        assertTrue(click(ModBlocks.SCARECROW, 3, 65, 3));
        assertEquals(1, dye.field_77994_a);

        // Breaking the middle part at y 65 also removes the base at y 64 and the top at y 66.
        ModBlocks.SCARECROW.func_149749_a(world, 3, 65, 3, ModBlocks.SCARECROW, world.func_72805_g(3, 65, 3));
        assertSame(Blocks.field_150350_a, world.func_147439_a(3, 64, 3));
        assertSame(Blocks.field_150350_a, world.func_147439_a(3, 66, 3));
    }

    @Test
    void aDyedCauldronRecoloursSixteenGlassPerDyeThenTurnsPlainOneLevelLower() {
        world.func_147465_d(4, 64, 4, ModBlocks.DYED_CAULDRON, 3, 3);
        // The tile entity comes from the block's Forge createTileEntity hook and is given colour
        // 14 only after it is in the world.
        TileEntityDyedCauldron cauldron = (TileEntityDyedCauldron) ModBlocks.DYED_CAULDRON.createTileEntity(world, 3);
        world.func_147455_a(4, 64, 4, cauldron);
        cauldron.initialize(14);

        int recoloured = stat(PlayerActionStats.glassRecolored);
        // Twenty glass are held, and one click recolours 16 of them, leaving 4. The 16 stained
        // glass of damage 14 go into slot 1, because slot 0 still holds the rest.
        ItemStack glass = new ItemStack(Blocks.field_150359_w, 20);
        hold(glass);
        assertTrue(click(ModBlocks.DYED_CAULDRON, 4, 64, 4));
        assertEquals(4, glass.field_77994_a);
        ItemStack red = player.field_71071_by.func_70301_a(1);
        assertSame(Item.func_150898_a(Blocks.field_150399_cn), red.func_77973_b());
        assertEquals(14, red.func_77960_j());
        assertEquals(16, red.field_77994_a);
        assertEquals(recoloured + 16, stat(PlayerActionStats.glassRecolored));
        // The cauldron then turns into a plain cauldron one level lower, from metadata 3 to 2.
        assertSame(Blocks.field_150383_bp, world.func_147439_a(4, 64, 4));
        assertEquals(2, world.func_72805_g(4, 64, 4));
    }

    @Test
    void aWaterBucketEmptiesTheDyeOutOfADyedCauldron() {
        world.func_147465_d(5, 64, 5, ModBlocks.DYED_CAULDRON, 1, 3);
        world.func_147455_a(5, 64, 5, ModBlocks.DYED_CAULDRON.createTileEntity(world, 1));
        hold(new ItemStack(Items.field_151131_as));
        // The bucket on a level-1 dyed cauldron leaves a plain cauldron at metadata 3, and the
        // held bucket is swapped for the other bucket item the test checks.
        assertTrue(click(ModBlocks.DYED_CAULDRON, 5, 64, 5));
        assertSame(Blocks.field_150383_bp, world.func_147439_a(5, 64, 5));
        assertEquals(3, world.func_72805_g(5, 64, 5));
        assertSame(Items.field_151133_ar, player.func_71045_bC().func_77973_b());
    }

    @Test
    void aCarvedMelonIsWornOnTheHeadOnly() {
        ItemStack melon = new ItemStack(ModBlocks.CARVED_MELON);
        // Armour slot 0 accepts the melon and slot 1 refuses it, so it can only be worn on the
        // head.
        assertTrue(melon.func_77973_b().isValidArmor(melon, 0, player));
        assertFalse(melon.func_77973_b().isValidArmor(melon, 1, player));
    }
}

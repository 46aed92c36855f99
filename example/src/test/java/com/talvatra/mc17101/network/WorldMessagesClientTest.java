/*
 * Checks that world messages from the server change the client's world: a piston replay batch
 * writes blocks, metadata and a moving-piston tile entity, a lectern page message updates a
 * lectern tile, and stuck-arrow messages add to or replace an entity's placed arrows. enter swaps
 * a KeepingWorld in as the client's world, and leave swaps the old world back, so assertions can
 * read the world's maps directly. Messages go through ModFixture.deliver with the same id that the
 * hand-built FMLProxyPacket cases write as their first byte.
 */
package com.talvatra.mc17101.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.talvatra.mc17101.client.gui.ImprovedBookGui;
import com.talvatra.mc17101.client.render.StuckArrowRender;
import com.talvatra.mc17101.example.ClientFixture;
import com.talvatra.mc17101.example.ModFixture;
import com.talvatra.mc17101.tileentity.TileEntityLectern;

import cpw.mods.fml.common.network.internal.FMLProxyPacket;

import io.netty.buffer.Unpooled;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.entity.monster.EntityZombie;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.nbt.NBTTagString;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.tileentity.TileEntityPiston;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** What the server sends about blocks and bodies in the client's world: piston moves, lectern pages, stuck arrows. */
class WorldMessagesClientTest {

    /** Test data: a client world that keeps the blocks, metadata and tile entities set in it. */
    static final class KeepingWorld extends WorldClient {
        /**
         * Keys are List.of(x, y, z), which compare by value, so a fresh list built for a lookup
         * finds the entry that a set made.
         */
        final Map<List<Integer>, Block> blocks = new HashMap<>();
        final Map<List<Integer>, Integer> metas = new HashMap<>();
        final Map<List<Integer>, TileEntity> tiles = new HashMap<>();

        @Override
        public Block func_147439_a(int x, int y, int z) {
            // A position never set reads as Blocks.field_150350_a, and its metadata reads as 0.
            return blocks.getOrDefault(List.of(x, y, z), Blocks.field_150350_a);
        }

        @Override
        public int func_72805_g(int x, int y, int z) {
            return metas.getOrDefault(List.of(x, y, z), 0);
        }

        @Override
        public TileEntity func_147438_o(int x, int y, int z) {
            return tiles.get(List.of(x, y, z));
        }

        @Override
        public boolean func_147465_d(int x, int y, int z, Block block, int meta, int flags) {
            // The flags are ignored and no tile entity is created here, so tiles holds only what
            // func_147455_a puts in it.
            blocks.put(List.of(x, y, z), block);
            metas.put(List.of(x, y, z), meta);
            return true;
        }

        @Override
        public boolean func_72921_c(int x, int y, int z, int meta, int flags) {
            // Only metadata changes and blocks is left alone, so a metadata-only op never adds to
            // blocks.size().
            metas.put(List.of(x, y, z), meta);
            return true;
        }

        @Override
        public void func_147455_a(int x, int y, int z, TileEntity tile) {
            tiles.put(List.of(x, y, z), tile);
        }
    }

    private final Minecraft mc = Minecraft.func_71410_x();
    private WorldClient before;
    private KeepingWorld world;

    @BeforeEach
    void enter() {
        ClientFixture.player("WorldWendy");
        // The previous world is kept so that leave can restore it on the single shared Minecraft
        // instance.
        before = mc.field_71441_e;
        world = new KeepingWorld();
        mc.field_71441_e = world;
    }

    @AfterEach
    void leave() {
        mc.field_71441_e = before;
        // Closes any screen a test opened, such as the book screen from the lectern test.
        mc.func_147108_a(null);
    }

    @Test
    void aPistonBatchSetsBlocksMetadataAndMovingPistonsInTheClientsDimension() {
        // The batch carries block ids as ints, so stone's numeric id is looked up first.
        int stone = Block.func_149682_b(Blocks.field_150348_b);
        // Each row starts with an op kind and x, y, z. Row 0 sets a block with meta 0x1A, row 1
        // sets metadata 5 only, and row 2 puts a moving piston at (3, 64, 1).
        ModFixture.deliver(38, new MessagePistonReplay(0, new int[][] {
                {0, 1, 64, 1, stone, 0x1A}, {1, 2, 64, 1, 5}, {2, 3, 64, 1, stone, 2, 9, 1}}), null);
        assertSame(Blocks.field_150348_b, world.func_147439_a(1, 64, 1));
        // 0x1A is 26, and the world reads back 10: 26 with only its low four bits kept (26 & 15 =
        // 10).
        assertEquals(10, world.func_72805_g(1, 64, 1));
        assertEquals(5, world.func_72805_g(2, 64, 1));
        assertInstanceOf(TileEntityPiston.class, world.func_147438_o(3, 64, 1));
        // Another dimension's batch, too many ops, or one cut short changes nothing.
        ModFixture.deliver(38, new MessagePistonReplay(-1, new int[][] {{0, 5, 64, 5, stone, 0}}), null);
        // Declares 513 ops for dimension 0 but carries none of their bodies.
        ModFixture.deliver(38, new FMLProxyPacket(Unpooled.buffer().writeByte(38).writeInt(0).writeShort(513), "mc17101"), null);
        // Declares one op and writes kind 0, x 6, y 64, z 6 and the block id, but stops before the
        // metadata that the first batch's set-block row has.
        ModFixture.deliver(38, new FMLProxyPacket(Unpooled.buffer().writeByte(38).writeInt(0).writeShort(1)
                .writeByte(0).writeInt(6).writeByte(64).writeInt(6).writeShort(stone), "mc17101"), null);
        // The first batch made one block write and one tile, so sizes of one show that the three
        // rejected deliveries added nothing.
        assertEquals(1, world.blocks.size());
        assertEquals(1, world.tiles.size());
    }

    @Test
    void aLecternPageIsShownAndPageMinusOneOpensItsBook() {
        TileEntityLectern lectern = new TileEntityLectern();
        // The tile gets its world and coordinates by hand and is then stored at that same spot, so
        // the message's (4, 64, 4) finds it.
        lectern.func_145834_a(world);
        lectern.field_145851_c = 4;
        lectern.field_145848_d = 64;
        lectern.field_145849_e = 4;
        NBTTagList pages = new NBTTagList();
        for (String page : new String[] {"a", "b", "c"}) pages.func_74742_a(new NBTTagString(page));
        ItemStack book = new ItemStack(Items.field_151164_bB);
        book.func_77982_d(new NBTTagCompound());
        book.func_77978_p().func_74782_a("pages", pages);
        book.func_77978_p().func_74778_a("title", "Tale");
        lectern.setBook(book);
        world.func_147455_a(4, 64, 4, lectern);

        // Page 2 of the three-page book is stored as the lectern's page.
        ModFixture.deliver(32, new MessageLecternPage(4, 64, 4, 2), null);
        assertEquals(2, lectern.getPage());
        // Page -1 is not stored; the result is checked through the current screen, field_71462_r.
        ModFixture.deliver(32, new MessageLecternPage(4, 64, 4, -1), null);
        assertInstanceOf(ImprovedBookGui.class, mc.field_71462_r);
    }

    @Test
    void arrowsStuckInABodyAreAddedOrReplacedAndImpossiblePosesDropped() {
        EntityZombie zombie = new EntityZombie(world);
        zombie.func_85034_r(5);
        float[] hit = {0.1f, 1.2f, 0.1f, 1f, 0f, 0f};
        // Both appends carry the same pose, and the count of 2 shows that a duplicate is kept.
        ModFixture.deliver(36, MessageStuckArrows.append(zombie.func_145782_y(), hit), null);
        ModFixture.deliver(36, MessageStuckArrows.append(zombie.func_145782_y(), hit), null);
        assertEquals(2, StuckArrowRender.placedCount(zombie));
        // A replace with a one-pose list resets the count to 1.
        ModFixture.deliver(36, MessageStuckArrows.replace(zombie.func_145782_y(), new float[][] {hit}), null);
        assertEquals(1, StuckArrowRender.placedCount(zombie));
        // A pose with y 65 and one with y NaN are both dropped.
        ModFixture.deliver(36, MessageStuckArrows.append(zombie.func_145782_y(), new float[] {0, 65f, 0, 1, 0, 0}), null);
        ModFixture.deliver(36, MessageStuckArrows.append(zombie.func_145782_y(), new float[] {0, Float.NaN, 0, 1, 0, 0}), null);
        // Entity id, a true flag, a count of 17, then 17 zeroed entries of 24 bytes each, the size
        // of six floats like hit. The count stays at 1.
        ModFixture.deliver(36, new FMLProxyPacket(Unpooled.buffer().writeByte(36).writeInt(zombie.func_145782_y())
                .writeBoolean(true).writeByte(17).writeZero(17 * 24), "mc17101"), null);
        assertEquals(1, StuckArrowRender.placedCount(zombie));
        StuckArrowRender.forgetForTest(zombie.func_145782_y());
    }
}

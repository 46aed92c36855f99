/*
 * Delivers book, photo, boat-chest, lectern and move-one messages for one player through
 * ModFixture, then checks the same stacks, containers and tile entity the test holds, which the
 * server's handling changes in place. Each refused book edit prints a fixed refusal phrase, while
 * a packet too short to read is dropped silently. TwoPartContainer gives the move-one tests four
 * slots whose shift-click only fills empty slots.
 */
package com.talvatra.mc17101.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvatra.mc17101.block.ModBlocks;
import com.talvatra.mc17101.core.BookPhotos;
import com.talvatra.mc17101.entity.item.EntityChestBoat;
import com.talvatra.mc17101.example.ModFixture;
import com.talvatra.mc17101.example.TestWorld;
import com.talvatra.mc17101.item.ModItems;
import com.talvatra.mc17101.tileentity.TileEntityLectern;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.Collections;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.entity.player.InventoryPlayer;
import net.minecraft.init.Items;
import net.minecraft.inventory.Container;
import net.minecraft.inventory.ContainerChest;
import net.minecraft.inventory.InventoryBasic;
import net.minecraft.inventory.Slot;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.nbt.NBTTagString;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The messages for books, lecterns, boat chests and container clicks, sent over the mod's channel. */
class BookAndInventoryMessagesTest {

    private final EntityPlayerMP alice = ModFixture.console().player("BookAlice");

    @AfterEach
    void reset() {
        // Puts back what the tests change on the player: the TestWorld, the inventory,
        // field_71070_bA (replaced by the container tests) to field_71069_bz, field_70154_o (set
        // by the boat test) and the position.
        if (alice.field_70170_p instanceof TestWorld) TestWorld.leave(alice);
        alice.field_71071_by = new InventoryPlayer(alice);
        alice.field_71070_bA = alice.field_71069_bz;
        alice.field_70154_o = null;
        alice.func_70080_a(0, 64, 0, 0, 0);
    }

    /**
     * The item is chosen by signed; the title is stored even on an unsigned book, which lets the
     * first test check that an unsigned edit does not keep it.
     */
    private static ItemStack book(boolean signed, String title, String... pages) {
        NBTTagList list = new NBTTagList();
        for (String page : pages) {
            list.func_74742_a(new NBTTagString(page));
        }
        NBTTagCompound tag = new NBTTagCompound();
        tag.func_74782_a("pages", list);
        tag.func_74778_a("title", title);
        ItemStack stack = new ItemStack(signed ? Items.field_151164_bB : Items.field_151099_bA);
        stack.func_77982_d(tag);
        return stack;
    }

    /**
     * The quill goes into slot 3 and field_70461_c is pointed at it; the same stack is returned so
     * the test sees the server's edits on it.
     */
    private ItemStack holdQuill() {
        ItemStack quill = new ItemStack(Items.field_151099_bA);
        alice.field_71071_by.func_70299_a(3, quill);
        alice.field_71071_by.field_70461_c = 3;
        return quill;
    }

    @Test
    void signingTurnsTheHeldQuillIntoABookByTheSender() {
        ItemStack quill = holdQuill();
        ModFixture.deliver(0, new MessageUpdateBook(book(false, "ignored", "draft"), false, -1), alice);
        assertEquals("draft", quill.func_77978_p().func_150295_c("pages", 8).func_150307_f(0));
        assertFalse(quill.func_77978_p().func_74764_b("title"));

        // Signing changes the item of that very stack, takes the title from the message and the
        // author from the sender's name.
        ModFixture.deliver(0, new MessageUpdateBook(book(true, "Diary", "one", "two"), true, 3), alice);
        assertSame(Items.field_151164_bB, quill.func_77973_b());
        assertEquals("Diary", quill.func_77978_p().func_74779_i("title"));
        assertEquals("BookAlice", quill.func_77978_p().func_74779_i("author"));
        assertEquals(2, quill.func_77978_p().func_150295_c("pages", 8).func_74745_c());
    }

    @Test
    void overLongTitlesPagesOrPageCountsBadSlotsAndShortPacketsAreRefused() {
        ItemStack quill = holdQuill();
        String printed = ModFixture.printed(() -> {
            // Refused in turn: a 17-character title, a blank title, a 1025-character page, 201
            // pages, no pages at all, and slot 9.
            for (MessageUpdateBook edit : new MessageUpdateBook[] {
                    new MessageUpdateBook(book(true, "x".repeat(17), "page"), true, -1),
                    new MessageUpdateBook(book(true, "   ", "page"), true, -1),
                    new MessageUpdateBook(book(false, "", "y".repeat(1025)), false, -1),
                    new MessageUpdateBook(book(false, "", Collections.nCopies(201, "p").toArray(new String[0])), false, -1),
                    new MessageUpdateBook(book(false, ""), false, -1),
                    new MessageUpdateBook(book(false, "", "page"), false, 9)}) {
                ModFixture.deliver(0, edit, alice);
            }
        });
        // Split with limit -1 keeps trailing empty parts, so six phrases give seven parts and the
        // count is parts minus one.
        assertEquals(6, printed.split("That book change was refused", -1).length - 1, printed);
        // A packet too short for a book is dropped without a word.
        ByteBuf wire = Unpooled.buffer().writeByte(0).writeShort(1);
        assertTrue(ModFixture.printed(() -> ModFixture.deliver(0,
                new cpw.mods.fml.common.network.internal.FMLProxyPacket(wire, "mc17101"), alice)).isEmpty());
        // None of the refused or dropped edits reached the quill: same item, no tag at all.
        assertSame(Items.field_151099_bA, quill.func_77973_b());
        assertFalse(quill.func_77942_o());
    }

    @Test
    void aPhotoIsPinnedToABookPageAndTakenBackOff() {
        ItemStack quill = book(false, "", "one", "two");
        alice.field_71071_by.func_70299_a(2, quill);
        ItemStack photo = new ItemStack(ModItems.PHOTO_ITEM);
        photo.func_77982_d(new NBTTagCompound());
        photo.func_77978_p().func_74772_a("PhotoID", 42L);
        alice.field_71071_by.func_70299_a(20, photo);

        // With true, page 1 and the book's slot 2, the photo from slot 20 is pinned to page 1 and
        // slot 20 is left empty.
        ModFixture.deliver(21, new MessageBookPhoto(true, 1, 2), alice);
        assertEquals(42L, BookPhotos.onPage(quill, 1).id);
        assertNull(alice.field_71071_by.func_70301_a(20));
        // Past the last page, or from a slot outside the hotbar, nothing is pinned or taken.
        ModFixture.deliver(21, new MessageBookPhoto(false, 1, 9), alice);
        // Page 2 is past the end of this two-page book, whose pages are numbered 0 and 1.
        ModFixture.deliver(21, new MessageBookPhoto(true, 2, 2), alice);
        assertEquals(1, BookPhotos.read(quill).size());

        ModFixture.deliver(21, new MessageBookPhoto(false, 1, 2), alice);
        assertFalse(BookPhotos.hasAny(quill));
        assertTrue(alice.field_71071_by.func_146028_b(ModItems.PHOTO_ITEM));
    }

    @Test
    void twoPhotosOnOnePageAreTakenOffOneAtATime() {
        ItemStack quill = book(false, "", "one", "two");
        alice.field_71071_by.func_70299_a(2, quill);
        for (long id = 7L; id <= 8L; id++) {
            ItemStack photo = new ItemStack(ModItems.PHOTO_ITEM);
            photo.func_77982_d(new NBTTagCompound());
            photo.func_77978_p().func_74772_a("PhotoID", id);
            BookPhotos.attach(quill, 1, photo);
        }
        // One delivery takes one photo off: 8 is still on page 1, so 7, attached first, came off.
        ModFixture.deliver(21, new MessageBookPhoto(false, 1, 2), alice);
        assertEquals(8L, BookPhotos.onPage(quill, 1).id);
    }

    @Test
    void aRiderOpensTheChestOfTheChestBoatTheyRide() {
        ModFixture.deliver(24, new MessageOpenBoatChest(), alice);
        assertSame(alice.field_71069_bz, alice.field_71070_bA);

        // Once a chest boat is set as field_70154_o, the same message opens a chest container
        // instead of leaving field_71069_bz open.
        alice.field_70154_o = new EntityChestBoat(alice.field_70170_p, 0, 64, 0);
        ModFixture.deliver(24, new MessageOpenBoatChest(), alice);
        assertInstanceOf(ContainerChest.class, alice.field_71070_bA);
    }

    @Test
    void aLecternsPageTurnsForWatchersAndItsBookCanBeTakenWithinReach() {
        TestWorld world = new TestWorld();
        world.enter(alice);
        world.func_147465_d(4, 64, 4, ModBlocks.LECTERN, 0, 3);
        TileEntityLectern lectern = new TileEntityLectern();
        lectern.func_145834_a(world);
        lectern.field_145851_c = 4;
        lectern.field_145848_d = 64;
        lectern.field_145849_e = 4;
        world.func_147455_a(4, 64, 4, lectern);
        lectern.setBook(book(true, "Tale", "a", "b", "c"));

        // Page 7 of a three-page book ends up at 2, the last of pages 0 to 2.
        ModFixture.deliver(31, new MessageLecternAction(4, 64, 4, MessageLecternAction.SET_PAGE, 7), alice);
        assertEquals(2, lectern.getPage());
        // Alice watches the lectern's chunk, so her client is told the page.
        assertEquals(1, ModFixture.sentTo(alice, MessageLecternPage.class).size());

        // At x 20 the player is 16 blocks from the lectern and the take is refused; at x 5 it is
        // refused while field_75099_e is false and goes through once it is true.
        alice.func_70080_a(20, 64, 4, 0, 0);
        ModFixture.deliver(31, new MessageLecternAction(4, 64, 4, MessageLecternAction.TAKE_BOOK, 0), alice);
        assertTrue(lectern.hasBook());
        alice.func_70080_a(5, 64, 4, 0, 0);
        alice.field_71075_bZ.field_75099_e = false;
        ModFixture.deliver(31, new MessageLecternAction(4, 64, 4, MessageLecternAction.TAKE_BOOK, 0), alice);
        assertTrue(lectern.hasBook());
        alice.field_71075_bZ.field_75099_e = true;
        ModFixture.deliver(31, new MessageLecternAction(4, 64, 4, MessageLecternAction.TAKE_BOOK, 0), alice);
        assertFalse(lectern.hasBook());
        assertTrue(alice.field_71071_by.func_146028_b(Items.field_151164_bB));
    }

    /** Two chest slots above two player slots; shift-click moves a whole stack to the first empty slot of the other half. */
    static final class TwoPartContainer extends Container {
        TwoPartContainer(int windowId) {
            // MessageMoveOne's window id must match this one: 7 is accepted and 8 refused below.
            field_75152_c = windowId;
            InventoryBasic chest = new InventoryBasic("chest", false, 2);
            InventoryBasic own = new InventoryBasic("own", false, 2);
            for (int i = 0; i < 2; i++) func_75146_a(new Slot(chest, i, 0, 0));
            for (int i = 0; i < 2; i++) func_75146_a(new Slot(own, i, 0, 0));
        }

        @Override
        public boolean func_75145_c(EntityPlayer player) {
            return true;
        }

        @Override
        public ItemStack func_82846_b(EntityPlayer player, int index) {
            Slot from = func_75139_a(index);
            // Slots 0 and 1 look in 2 and 3, the others look in 0 and 1; the whole stack moves to
            // the first empty slot and a copy of it is returned.
            for (int i = index < 2 ? 2 : 0; i < (index < 2 ? 4 : 2); i++) {
                if (!func_75139_a(i).func_75216_d()) {
                    func_75139_a(i).func_75215_d(from.func_75211_c());
                    from.func_75215_d(null);
                    return func_75139_a(i).func_75211_c().func_77946_l();
                }
            }
            // Null when every slot of the other half is filled, since stacks are never merged.
            return null;
        }
    }

    private int count(int slot) {
        ItemStack stack = alice.field_71070_bA.func_75139_a(slot).func_75211_c();
        return stack == null ? 0 : stack.field_77994_a;
    }

    @Test
    void oneItemMovesAndTheRestStays() {
        alice.field_71070_bA = new TwoPartContainer(7);
        alice.field_71070_bA.func_75141_a(0, new ItemStack(Items.field_151045_i, 10));
        // Each message moves one of the ten items; because this container never merges, after two
        // moves slot 0 holds 8 and slots 2 and 3 hold one each.
        ModFixture.deliver(37, new MessageMoveOne(7, 0), alice);
        ModFixture.deliver(37, new MessageMoveOne(7, 0), alice);
        assertEquals(8, count(0));
        assertEquals(1, count(2));
        assertEquals(1, count(3));
        // The other half is full now: the item cannot go, and the stack is whole again.
        ModFixture.deliver(37, new MessageMoveOne(7, 0), alice);
        // With slots 2 and 3 taken, the third message finds no room and slot 0 stays at 8, not 7.
        assertEquals(8, count(0));
    }

    @Test
    void anotherWindowABadSlotOrAShortPacketMovesNothing() {
        alice.field_71070_bA = new TwoPartContainer(7);
        alice.field_71070_bA.func_75141_a(0, new ItemStack(Items.field_151045_i, 10));
        // Refused in turn: window 8 against the open window 7, slot 4 past slots 0 to 3, slot -1,
        // and a packet with only a short after the id byte.
        ModFixture.deliver(37, new MessageMoveOne(8, 0), alice);
        ModFixture.deliver(37, new MessageMoveOne(7, 4), alice);
        ModFixture.deliver(37, new MessageMoveOne(7, -1), alice);
        ByteBuf shortPacket = Unpooled.buffer().writeByte(37).writeShort(7);
        ModFixture.deliver(37, new cpw.mods.fml.common.network.internal.FMLProxyPacket(shortPacket, "mc17101"), alice);
        assertEquals(10, count(0));
        assertNull(alice.field_71070_bA.func_75139_a(2).func_75211_c());
    }
}

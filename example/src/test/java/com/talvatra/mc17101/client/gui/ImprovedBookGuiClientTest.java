/*
 * Drives the mod's book screen end to end. A book with two pages is placed in the player's
 * inventory, and opening the vanilla book screen must yield the mod's screen. Export writes the
 * pages to a text file under mc17101/books. Import then goes through a file list screen, splits a
 * prepared file into sections and writes them back into the same item's page list. The steps share
 * the one book and folder, so they run in this order.
 */
package com.talvatra.mc17101.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvatra.mc17101.example.ClientFixture;
import com.talvatra.mc17101.example.ModFixture;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import net.minecraft.client.entity.EntityClientPlayerMP;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.GuiScreenBook;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.nbt.NBTTagString;
import org.junit.jupiter.api.Test;

/** The book screen that replaces vanilla's, its export to a text file and its import through the file list. */
class ImprovedBookGuiClientTest {

    @Test
    void replacesTheVanillaBookAndExportsAndImportsPages() throws Exception {
        EntityClientPlayerMP player = ClientFixture.player("BookBeatrix");
        ItemStack book = new ItemStack(Items.field_151099_bA);
        NBTTagList pages = new NBTTagList();
        pages.func_74742_a(new NBTTagString("first"));
        pages.func_74742_a(new NBTTagString("second"));
        book.func_77983_a("pages", pages);
        player.field_71071_by.field_70462_a[player.field_71071_by.field_70461_c] = book;

        // The fixture returns the screen actually shown, so this checks that the mod swapped in
        // its own class for the vanilla one.
        GuiScreen gui = ClientFixture.open(new GuiScreenBook(player, book, true));
        assertTrue(gui instanceof ImprovedBookGui, String.valueOf(gui));

        // Export asks for a name (empty: "book"), Enter saves the pages with a marker line between them.
        ClientFixture.click(9);
        String saved = ModFixture.printed(() -> ClientFixture.type('\r', 28));
        assertTrue(saved.contains("mc17101/books/book.txt"), saved);
        File books = new File(ClientFixture.folder(), "mc17101/books");
        // With two pages the file holds the first page, a marker numbered for the page after it,
        // then the second page.
        assertEquals("first\n=== 2 ===\nsecond",
                new String(Files.readAllBytes(new File(books, "book.txt").toPath()), StandardCharsets.UTF_8));

        // Import lists the folder's files; the chosen one's sections become the pages.
        Files.write(new File(books, "saga.txt").toPath(), "one\n=== two\ntwo\n===\nthree".getBytes(StandardCharsets.UTF_8));
        // Text after "===" on a marker line is ignored, and a bare "===" also splits, so the saga
        // file gives three pages: one, two and three.
        GuiScreen list = ClientFixture.click(10);
        assertTrue(list instanceof BookFileListGui, String.valueOf(list));
        // Button 101 is the list entry that the printed message shows is saga.txt.
        String imported = ModFixture.printed(() -> ClientFixture.click(101));
        assertTrue(imported.contains("Imported 3 pages from saga.txt"), imported);
        // Button 0 closes the book, leaving no screen open.
        assertTrue(ClientFixture.click(0) == null);
        // The pages are re-read from the same stack's tag as type 8 (NBT string), which shows the
        // import replaced the original two pages in place.
        NBTTagList now = book.func_77978_p().func_150295_c("pages", 8);
        assertEquals(3, now.func_74745_c());
        assertEquals("one", now.func_150307_f(0));
        assertEquals("three", now.func_150307_f(2));
    }
}

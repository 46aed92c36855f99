package com.talvatra.mc17101.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.talvatra.mc17101.core.network.NetworkThreadUtil;

import cpw.mods.fml.common.network.simpleimpl.MessageContext;
import cpw.mods.fml.relauncher.Side;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.nbt.NBTTagString;
import net.minecraft.network.NetHandlerPlayServer;
import net.minecraft.network.NetworkManager;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.management.ItemInWorldManager;
import net.minecraft.util.ChatComponentTranslation;
import net.minecraft.util.IChatComponent;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A book-and-quill edit sent by a joined player's client, handled by the server's message handler. */
class MessageUpdateBookTest {

    /** A joined player who remembers the translation keys it was told. */
    static final class Player extends EntityPlayerMP {
        final List<String> heard = new ArrayList<>();

        Player(MinecraftServer server, String name) {
            super(server, server.func_71218_a(0), new GameProfile(
                    UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name),
                    new ItemInWorldManager(server.func_71218_a(0)));
            new NetHandlerPlayServer(server, new NetworkManager(), this);
            server.func_71203_ab().func_72377_c(this);
        }

        @Override
        public void func_145747_a(IChatComponent message) {
            heard.add(((ChatComponentTranslation) message).func_150268_i());
        }
    }

    private Player alice;
    private ItemStack quill;

    @BeforeEach
    void join(@TempDir Path dir) {
        NetworkThreadUtil.resetSession();
        alice = new Player(new MinecraftServer(new File(dir.toFile(), "world")), "Alice");
        quill = new ItemStack(Items.field_151099_bA);
        alice.field_71071_by.func_70299_a(3, quill);
        alice.field_71071_by.field_70461_c = 3;
    }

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

    private void send(ItemStack book, boolean signing, int slot) {
        new MessageUpdateBook.Handler().onMessage(new MessageUpdateBook(book, signing, slot),
                new MessageContext(alice.field_71135_a, Side.SERVER));
    }

    @Test
    void signingTurnsTheHeldQuillIntoABookByTheSender() {
        send(book(false, "ignored", "draft"), false, -1);
        assertEquals("draft", quill.func_77978_p().func_150295_c("pages", 8).func_150307_f(0));
        assertFalse(quill.func_77978_p().func_74764_b("title"));

        send(book(true, "Diary", "one", "two"), true, 3);
        assertSame(Items.field_151164_bB, quill.func_77973_b());
        assertEquals("Diary", quill.func_77978_p().func_74779_i("title"));
        assertEquals("Alice", quill.func_77978_p().func_74779_i("author"));
        assertEquals(2, quill.func_77978_p().func_150295_c("pages", 8).func_74745_c());
        assertTrue(alice.heard.isEmpty());
    }

    @Test
    void overLongTitlesPagesOrPageCountsAndBadSlotsAreRejected() {
        send(book(true, "x".repeat(17), "page"), true, -1);
        send(book(true, "   ", "page"), true, -1);
        send(book(false, "", "y".repeat(1025)), false, -1);
        send(book(false, "", java.util.Collections.nCopies(201, "p").toArray(new String[0])), false, -1);
        send(book(false, ""), false, -1);
        send(book(false, "", "page"), false, 9);
        assertEquals(6, alice.heard.size());
        assertTrue(alice.heard.stream().allMatch("book.update.rejected"::equals));
        assertSame(Items.field_151099_bA, quill.func_77973_b());
        assertFalse(quill.func_77942_o());
    }
}

package com.talvatra.mc17101.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.mojang.authlib.GameProfile;
import com.talvatra.mc17101.core.network.NetworkThreadUtil;

import cpw.mods.fml.common.network.simpleimpl.MessageContext;
import cpw.mods.fml.relauncher.Side;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.File;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Items;
import net.minecraft.inventory.Container;
import net.minecraft.inventory.InventoryBasic;
import net.minecraft.inventory.Slot;
import net.minecraft.item.ItemStack;
import net.minecraft.network.NetHandlerPlayServer;
import net.minecraft.network.NetworkManager;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.management.ItemInWorldManager;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The client's "move one item" click, sent over the wire and handled on the server. */
class MessageMoveOneTest {

    /** Two chest slots above two player slots; shift-click moves a whole stack to the first empty slot of the other half. */
    static final class TwoPartContainer extends Container {
        TwoPartContainer(int windowId) {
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
            for (int i = index < 2 ? 2 : 0; i < (index < 2 ? 4 : 2); i++) {
                if (!func_75139_a(i).func_75216_d()) {
                    func_75139_a(i).func_75215_d(from.func_75211_c());
                    from.func_75215_d(null);
                    return func_75139_a(i).func_75211_c().func_77946_l();
                }
            }
            return null;
        }
    }

    private EntityPlayerMP alice;
    private int resent;

    @BeforeEach
    void join(@TempDir Path dir) {
        NetworkThreadUtil.resetSession();
        MinecraftServer server = new MinecraftServer(new File(dir.toFile(), "world"));
        alice = new EntityPlayerMP(server, server.func_71218_a(0), new GameProfile(UUID.randomUUID(), "Alice"),
                new ItemInWorldManager(server.func_71218_a(0))) {
            @Override
            public void func_71120_a(Container container) {
                resent++;
            }
        };
        new NetHandlerPlayServer(server, new NetworkManager(), alice);
        server.func_71203_ab().func_72377_c(alice);
        alice.field_71070_bA = new TwoPartContainer(7);
        alice.field_71070_bA.func_75141_a(0, new ItemStack(Items.field_151045_i, 10));
    }

    private void send(int windowId, int slot) {
        ByteBuf wire = Unpooled.buffer();
        new MessageMoveOne(windowId, slot).toBytes(wire);
        MessageMoveOne received = new MessageMoveOne();
        received.fromBytes(wire);
        new MessageMoveOne.Handler().onMessage(received, new MessageContext(alice.field_71135_a, Side.SERVER));
    }

    private int count(int slot) {
        ItemStack stack = alice.field_71070_bA.func_75139_a(slot).func_75211_c();
        return stack == null ? 0 : stack.field_77994_a;
    }

    @Test
    void oneItemMovesAndTheRestStays() {
        send(7, 0);
        send(7, 0);
        assertEquals(8, count(0));
        assertEquals(1, count(2));
        assertEquals(1, count(3));
        // The other half is full now: the item cannot go, and the stack is whole again.
        send(7, 0);
        assertEquals(8, count(0));
        assertEquals(0, resent);
    }

    @Test
    void anotherWindowOrABadSlotMovesNothing() {
        send(8, 0);
        assertEquals(1, resent);
        send(7, 4);
        send(7, -1);
        assertEquals(10, count(0));
        ByteBuf shortPacket = Unpooled.buffer().writeShort(7);
        MessageMoveOne received = new MessageMoveOne();
        received.fromBytes(shortPacket);
        new MessageMoveOne.Handler().onMessage(received, new MessageContext(alice.field_71135_a, Side.SERVER));
        assertEquals(10, count(0));
        assertNull(alice.field_71070_bA.func_75139_a(2).func_75211_c());
    }
}

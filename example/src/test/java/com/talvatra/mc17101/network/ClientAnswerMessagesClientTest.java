/*
 * Checks the client's replies when the server asks which mods are loaded or which resource pack is
 * chosen. The question is delivered as if from the server, and the reply is taken from the last
 * message the client's network handler recorded, serialised to check the exact bytes. Each reply
 * echoes the id from the question first, so the server can match it to what it asked. After a
 * disconnection event the client sends no reply at all, and connecting again restores it for what
 * follows.
 */
package com.talvatra.mc17101.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvatra.mc17101.core.network.NetworkHandler;
import com.talvatra.mc17101.example.ClientFixture;
import com.talvatra.mc17101.example.ModFixture;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.Loader;
import cpw.mods.fml.common.ModContainer;
import cpw.mods.fml.common.network.ByteBufUtils;
import cpw.mods.fml.common.network.FMLNetworkEvent;
import cpw.mods.fml.common.network.simpleimpl.IMessage;
import cpw.mods.fml.common.network.simpleimpl.SimpleNetworkWrapper;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import org.junit.jupiter.api.Test;

/** The client's answers to the server's questions about its mods and resource packs. */
class ClientAnswerMessagesClientTest {

    /** The last message the client sent the server, as it goes on the wire. */
    private static ByteBuf lastToServer(Class<? extends IMessage> type) {
        // Takes the newest recorded message, so it must be called right after the delivery whose
        // answer it checks.
        SimpleNetworkWrapper.Sent last = NetworkHandler.INSTANCE.sent.get(NetworkHandler.INSTANCE.sent.size() - 1);
        assertEquals("server", last.how);
        // The message is passed as the failure text so a wrong type shows what was sent instead.
        assertTrue(type.isInstance(last.message), String.valueOf(last.message));
        ByteBuf wire = Unpooled.buffer();
        last.message.toBytes(wire);
        return wire;
    }

    @Test
    void aModListQuestionIsAnsweredWithTheLoadedModsAndTheAskersId() {
        ClientFixture.connect();
        ModFixture.deliver(7, new MessageRequestModList(42), null);
        ByteBuf answer = lastToServer(MessageModListResponse.class);
        // The reply starts with the id from the question, then the number of active mods, then one
        // string listing them.
        assertEquals(42, answer.readInt());
        assertEquals(Loader.instance().getActiveModList().size(), answer.readInt());
        String list = ByteBufUtils.readUTF8String(answer);
        for (ModContainer mod : Loader.instance().getActiveModList()) {
            // Each loaded mod appears in the list as its name followed by its version in brackets.
            assertTrue(list.contains(mod.getName() + " (" + mod.getVersion() + ")"), list);
        }
    }

    @Test
    void aPackQuestionIsAnsweredWithDefaultWhenNoPackIsChosen() {
        ClientFixture.connect();
        ModFixture.deliver(5, new MessageRequestResourcePack(43), null);
        ByteBuf answer = lastToServer(MessageResourcePackResponse.class);
        assertEquals(43, answer.readInt());
        // With no pack chosen the reply names "Default" after the echoed id.
        assertEquals("Default", ByteBufUtils.readUTF8String(answer));
    }

    @Test
    void noAnswerGoesToAServerWithoutTheModsChannel() {
        ClientFixture.connect();
        FMLCommonHandler.instance().bus().post(new FMLNetworkEvent.ClientDisconnectionFromServerEvent());
        // Taken after the disconnection, so any answer sent to the question below would show up as
        // a larger count.
        int sent = NetworkHandler.INSTANCE.sent.size();
        ModFixture.deliver(7, new MessageRequestModList(44), null);
        ModFixture.deliver(5, new MessageRequestResourcePack(45), null);
        assertEquals(sent, NetworkHandler.INSTANCE.sent.size());
        // Connects again so the client is left connected, as the other tests expect.
        ClientFixture.connect();
    }
}

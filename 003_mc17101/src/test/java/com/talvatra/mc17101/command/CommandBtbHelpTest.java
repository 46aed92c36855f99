package com.talvatra.mc17101.command;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.authlib.GameProfile;

import cpw.mods.fml.common.event.FMLServerStartingEvent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.minecraft.command.ICommandManager;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.network.NetHandlerPlayServer;
import net.minecraft.network.NetworkManager;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.management.ItemInWorldManager;
import net.minecraft.util.ChatComponentTranslation;
import net.minecraft.util.IChatComponent;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The /btb help index and its op topics, typed into the command manager. */
class CommandBtbHelpTest {

    /** A joined player who remembers what it was told (translation keys, or plain text). */
    static final class Player extends EntityPlayerMP {
        final List<String> heard = new ArrayList<>();
        boolean op;

        Player(MinecraftServer server, String name) {
            super(server, server.func_71218_a(0), new GameProfile(
                    UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name),
                    new ItemInWorldManager(server.func_71218_a(0)));
            new NetHandlerPlayServer(server, new NetworkManager(), this);
            server.func_71203_ab().func_72377_c(this);
        }

        @Override
        public void func_145747_a(IChatComponent message) {
            heard.add(message instanceof ChatComponentTranslation
                    ? ((ChatComponentTranslation) message).func_150268_i() : message.func_150260_c());
        }

        @Override
        public boolean func_70003_b(int level, String command) {
            return op;
        }
    }

    private ICommandManager commands;
    private Player alice;

    @BeforeEach
    void startServer(@TempDir Path dir) {
        MinecraftServer server = new MinecraftServer(new File(dir.toFile(), "world"));
        new FMLServerStartingEvent(server).registerServerCommand(new CommandBtb());
        commands = server.func_71187_D();
        alice = new Player(server, "Alice");
    }

    /** What Alice is told when she types the line. */
    private List<String> type(String line) {
        alice.heard.clear();
        commands.func_71556_a(alice, line);
        return new ArrayList<>(alice.heard);
    }

    @Test
    void helpListsPlayerCommandsAndOffersTheOpIndexOnlyToOps() {
        List<String> plain = Arrays.asList("commands.btb.header", "commands.btb.short.colors",
                "commands.btb.short.tps", "commands.btb.perk_cosmetics");
        assertEquals(plain, type("/btb"));
        assertEquals(Arrays.asList("commands.common.opOnly"), type("/btb op"));
        assertEquals(Arrays.asList("commands.common.opOnly"), type("/btb RB t:1h"));
        assertEquals(Arrays.asList("commands.btb.invalidSubcommand"), type("/btb dance"));

        alice.op = true;
        assertEquals("commands.btb.op_hint", type("/btb HELP").get(4));
        List<String> index = type("/btb op");
        assertEquals(6, index.size());
        assertEquals("commands.btb.op_index", index.get(0));
    }

    @Test
    void opTopicsResolveSwedishAliasesAndUnknownWordsShowTheIndex() {
        alice.op = true;
        assertEquals(Arrays.asList("commands.btb.topic_header", "commands.btb.short.mules",
                "commands.btb.short.findpet", "commands.btb.short.restoreanimals", "commands.btb.short.loot_near",
                "commands.btb.short.loot_reroll"), type("/btb op DJUR"));
        assertEquals(type("/btb op world"), type("/btb op värld"));
        List<String> unknown = type("/btb op weather");
        assertEquals("commands.btb.op_unknown_topic", unknown.get(0));
        assertEquals(type("/btb op"), unknown.subList(1, unknown.size()));
    }
}

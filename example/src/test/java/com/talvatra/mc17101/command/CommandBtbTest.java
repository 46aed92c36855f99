package com.talvatra.mc17101.command;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talvatra.mc17101.command.ServerCommandsTest.Player;

import cpw.mods.fml.common.event.FMLServerStartingEvent;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.command.ICommandManager;
import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The /btb help index and its op topics, typed into the command manager. */
class CommandBtbHelpTest {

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

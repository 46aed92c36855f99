package com.talvatra.mc17101.history;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.talvatra.mc17101.command.CommandBtb;
import com.talvatra.mc17101.core.config.ModConfig;

import cpw.mods.fml.common.event.FMLServerStartingEvent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.command.ICommandManager;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.network.NetHandlerPlayServer;
import net.minecraft.network.NetworkManager;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.management.ItemInWorldManager;
import net.minecraft.util.ChatComponentTranslation;
import net.minecraft.util.IChatComponent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /btb rollback typed by an op: the refusals, then a preview of what the block history would undo. */
class HistoryRollbackTest {

    /** An op who remembers the translation keys it was told (answers may come from the query thread). */
    static final class Op extends EntityPlayerMP {
        final List<String> heard = new CopyOnWriteArrayList<>();
        final Map<String, Object[]> args = new ConcurrentHashMap<>();

        Op(MinecraftServer server, String name) {
            super(server, server.func_71218_a(0), new GameProfile(
                    UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name),
                    new ItemInWorldManager(server.func_71218_a(0)));
            new NetHandlerPlayServer(server, new NetworkManager(), this);
            server.func_71203_ab().func_72377_c(this);
        }

        @Override
        public void func_145747_a(IChatComponent message) {
            ChatComponentTranslation said = (ChatComponentTranslation) message;
            args.put(said.func_150268_i(), said.func_150271_j());
            heard.add(said.func_150268_i());
        }

        @Override
        public boolean func_70003_b(int level, String command) {
            return true;
        }
    }

    private ICommandManager commands;
    private Op alice;

    @BeforeEach
    void start(@TempDir Path dir) {
        MinecraftServer server = new MinecraftServer(new File(dir.toFile(), "world"));
        new FMLServerStartingEvent(server).registerServerCommand(new CommandBtb());
        commands = server.func_71187_D();
        alice = new Op(server, "Alice");
        ModConfig.historyEnabled = true;
        ModConfig.historyRollbackEnabled = true;
        HistoryCommand.resetSession();
        HistoryStore.beginSession(dir.resolve("world").toFile());
    }

    @AfterEach
    void stop() {
        HistoryCommand.resetSession();
        HistoryStore.endSession(5_000L);
    }

    private List<String> type(String line) {
        alice.heard.clear();
        commands.func_71556_a(alice, line);
        return alice.heard;
    }

    @Test
    void rollbackNeedsATimeAndANamedPlayerForGlobal() throws Exception {
        assertEquals(Arrays.asList("btb.history.rollback.need_time"), type("/btb rollback u:Bob"));
        assertEquals(Arrays.asList("btb.history.rollback.no_global"), type("/btb rb t:1h r:global"));
        assertEquals(Arrays.asList("btb.history.rollback.no_global"), type("/btb rb t:1h r:global u:!Bob"));
    }

    @Test
    void previewCountsBlocksToPutBackAndToTakeAwayAndWaitsForItsOwnConfirm() throws Exception {
        HistoryStore store = HistoryStore.active();
        int bob = store.dictionary().userId(UUID.randomUUID(), "Bob");
        long now = System.currentTimeMillis();
        store.record(new HistoryRecord(now - 3000, 0, 1, 0, 1, HistoryAction.BREAK, bob, 1, 0, 0));
        store.record(new HistoryRecord(now - 2000, 0, 2, 0, 1, HistoryAction.BREAK, bob, 1, 0, 0));
        store.record(new HistoryRecord(now - 1000, 0, 1, 1, 1, HistoryAction.PLACE, bob, 4, 0, 0));

        List<String> said = type("/btb rollback t:1h u:Bob");
        for (int i = 0; i < 100 && !said.contains("btb.history.rollback.confirm_hint"); i++) Thread.sleep(50);
        assertEquals(Arrays.asList("btb.history.searching", "btb.history.rollback.preview",
                "btb.history.rollback.blocks_back", "btb.history.rollback.blocks_away",
                "btb.history.rollback.confirm_hint"), said);
        assertEquals(2, alice.args.get("btb.history.rollback.blocks_back")[0]);
        assertEquals(1, alice.args.get("btb.history.rollback.blocks_away")[0]);
        assertEquals(Arrays.asList("btb.history.rollback.nothing_pending"), type("/btb restore confirm"));
    }
}

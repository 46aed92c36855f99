package com.talvatra.mc17101.handler.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.talvatra.mc17101.command.CommandTps;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.command.CommandBase;
import net.minecraft.command.ICommandSender;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.management.ItemInWorldManager;
import net.minecraft.world.WorldServer;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.event.CommandEvent;
import net.minecraftforge.event.world.BlockEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The admin log in the world folder (one line per entry, read back by category and day) and two of its feeds. */
class AdminLogTest {

    @Test
    void entriesStayOnOneLineAndAreFoundByCategory(@TempDir Path dir) {
        new MinecraftServer(new File(dir.toFile(), "world"));
        AdminLog.resetSession();
        AdminLog.log("DIAMOND", "Alice\nmined \u00a7b3");
        AdminLog.log("XRAY", "Bob");
        assertTrue(AdminLog.flush(5_000L));

        List<String> diamonds = AdminLog.readCategoryLines("DIAMOND", 1);
        assertEquals(1, diamonds.size());
        assertTrue(diamonds.get(0).endsWith("] [DIAMOND] Alice mined  b3"), diamonds.get(0));
        assertEquals(2, AdminLog.readRecentDays(1).size());
        assertEquals(0, AdminLog.readRecentDays(0).size());
    }

    @Test
    void commandLogMasksEveryCredentialArgument(@TempDir Path dir) {
        MinecraftServer server = new MinecraftServer(new File(dir.toFile(), "world"));
        AdminLog.resetSession();
        EntityPlayerMP player = new EntityPlayerMP(server, server.func_71218_a(0),
                new GameProfile(UUID.randomUUID(), "Eve"), new ItemInWorldManager(server.func_71218_a(0)));
        CommandBase login = new CommandBase() {
            @Override
            public String func_71517_b() {
                return "LOGIN";
            }

            @Override
            public String func_71518_a(ICommandSender sender) {
                return "";
            }

            @Override
            public void func_71515_b(ICommandSender sender, String[] args) {
            }
        };
        CommandLogger.INSTANCE.onCommand(new CommandEvent(login, player, new String[] {"hunter2", "hunter2"}));
        CommandLogger.INSTANCE.onCommand(new CommandEvent(new CommandTps(), player, new String[] {"now"}));
        assertTrue(AdminLog.flush(5_000L));

        List<String> lines = AdminLog.readCategoryLines("CMD", 1);
        assertTrue(lines.get(0).contains("Eve ran: /LOGIN *** *** at 0, 0, 0 (Overworld)"), lines.get(0));
        assertTrue(lines.get(1).contains("Eve ran: /tps now"), lines.get(1));
    }

    @Test
    void xrayFlagsALowFillerRatioButNotOwnPlacedOre(@TempDir Path dir) {
        MinecraftServer server = new MinecraftServer(new File(dir.toFile(), "world"));
        AdminLog.resetSession();
        WorldServer world = server.func_71218_a(0);
        EntityPlayerMP miner = new EntityPlayerMP(server, world,
                new GameProfile(UUID.randomUUID(), "Mole"), new ItemInWorldManager(world));
        XrayDetector xray = XrayDetector.INSTANCE;
        xray.onBlockPlace(new BlockEvent.PlaceEvent(new BlockSnapshot(world, 0, 12, 0, Blocks.field_150350_a, 0),
                Blocks.field_150482_ag, Blocks.field_150348_b, null, miner));
        for (int round = 0; round < 2; round++) {
            int filler = round == 0 ? 440 : 450;
            for (int i = 0; i < filler; i++) xray.onBlockBreak(new BlockEvent.BreakEvent(0, 12, 0, world, Blocks.field_150348_b, 0, miner));
            for (int i = 0; i < 11 - round; i++) xray.onBlockBreak(new BlockEvent.BreakEvent(0, 12, 0, world, Blocks.field_150482_ag, 0, miner));
        }
        assertTrue(AdminLog.flush(5_000L));

        List<String> flagged = AdminLog.readCategoryLines("XRAY", 1);
        assertEquals(1, flagged.size());
        assertTrue(flagged.get(0).contains("Mole found 10 diamond ore while breaking only 440 stone/dirt/gravel (44"),
                flagged.get(0));
    }
}

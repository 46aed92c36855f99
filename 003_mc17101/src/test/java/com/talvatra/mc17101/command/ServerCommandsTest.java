package com.talvatra.mc17101.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.talvatra.mc17101.core.NicknameRegistry;
import com.talvatra.mc17101.core.config.PlayerPerks;
import com.talvatra.mc17101.core.config.ServerMessageData;
import com.talvatra.mc17101.core.network.AdminQueryTracker;
import com.talvatra.mc17101.core.network.NetworkHandler;
import com.talvatra.mc17101.handler.admin.AdminLog;
import com.talvatra.mc17101.handler.admin.LoginLogger;
import com.talvatra.mc17101.handler.gameplay.PlayerConnectionHandler;
import com.talvatra.mc17101.network.MessageModListResponse;
import com.talvatra.mc17101.network.MessageRequestModList;

import cpw.mods.fml.common.event.FMLServerStartingEvent;
import cpw.mods.fml.common.gameevent.PlayerEvent;
import cpw.mods.fml.common.network.simpleimpl.MessageContext;
import cpw.mods.fml.common.network.simpleimpl.SimpleNetworkWrapper;
import cpw.mods.fml.relauncher.Side;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.minecraft.command.ICommand;
import net.minecraft.command.ICommandManager;
import net.minecraft.entity.Entity;
import net.minecraft.entity.monster.EntityZombie;
import net.minecraft.entity.passive.EntityWolf;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.network.NetHandlerPlayServer;
import net.minecraft.network.NetworkManager;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.management.ItemInWorldManager;
import net.minecraft.util.ChatComponentTranslation;
import net.minecraft.util.IChatComponent;
import net.minecraft.world.WorldServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Server commands typed into the command manager by players and the console, as the server runs them. */
class ServerCommandsTest {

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

        String last() {
            return heard.get(heard.size() - 1);
        }
    }

    private MinecraftServer server;
    private ICommandManager commands;
    private Player alice;
    private Player bob;
    private Path dir;

    @BeforeEach
    void startServer(@TempDir Path dir) {
        this.dir = dir;
        server = new MinecraftServer(new File(dir.toFile(), "world"));
        PlayerPerks.init(dir.toFile());
        NetworkHandler.init();
        NicknameRegistry.resetSession();
        AdminQueryTracker.resetSession();
        LoginLogger.INSTANCE.resetSession();
        ServerMessageData.resetSession();
        commands = server.func_71187_D();
        FMLServerStartingEvent starting = new FMLServerStartingEvent(server);
        for (ICommand command : new ICommand[] {new CommandNick(), new CommandSetJoinMsg(), new CommandSetLeaveMsg(),
                new CommandTps(), new CommandSpeed(), new CommandModList(), new CommandLogins(), new CommandBtb(),
                new CommandKillChunk()}) {
            starting.registerServerCommand(command);
        }
        alice = new Player(server, "Alice");
        bob = new Player(server, "Bob");
        PlayerPerks.remove(alice.func_110124_au());
        PlayerPerks.remove(bob.func_110124_au());
    }

    /** The disk writers finish before the world folder goes. */
    @AfterEach
    void drainWriters() {
        AdminLog.flush(5_000L);
        LoginLogger.flush(5_000L);
        PlayerPerks.flush(5_000L);
    }

    private void run(Player who, String line) {
        commands.func_71556_a(who, line);
    }

    @Test
    void nickNeedsThePerkAndRefusesRealNamesTakenNicksAndLongNames() throws IOException {
        run(alice, "/nick Star");
        assertEquals("commands.common.noPerk", alice.last());
        run(alice, "/btb perk give Alice");
        assertEquals("commands.common.opOnly", alice.last());
        commands.func_71556_a(server, "/btb perk give Alice");
        commands.func_71556_a(server, "/btb perk give Bob");
        assertEquals("commands.btb.perk_notify", alice.last());

        run(alice, "/nick \u00a7cBOB");
        assertEquals("commands.mc17101.nick.taken", alice.last());
        run(alice, "/nick " + "x".repeat(NicknameRegistry.MAX_LENGTH + 1));
        assertEquals("commands.common.tooLong", alice.last());
        run(alice, "/nick The Shooting Star");
        assertEquals("commands.mc17101.nick.set", alice.last());
        assertEquals("The Shooting Star", NicknameRegistry.displayFor("Alice"));
        assertEquals("The Shooting Sta", NicknameRegistry.tabNameFor("Alice"));

        run(bob, "/nick the shooting \u00a7lstar");
        assertEquals("commands.mc17101.nick.taken", bob.last());
        run(alice, "/nick alice");
        assertEquals("alice", NicknameRegistry.displayFor("Alice"));
        run(alice, "/nick reset");
        assertNull(NicknameRegistry.displayFor("Alice"));
        assertTrue(PlayerPerks.flush(5_000L));
        assertTrue(new String(Files.readAllBytes(dir.resolve("mc17101_perks.json")), StandardCharsets.UTF_8)
                .contains(bob.func_110124_au().toString()));
    }

    @Test
    void joinMessageGetsThePlaceholderAndOthersNeedOp() {
        run(alice, "/setjoinmsg hello all");
        assertEquals("commands.common.noPerk", alice.last());
        run(alice, "/setjoinmsg -p Bob hi");
        assertEquals("commands.generic.permission", alice.last());

        alice.op = true;
        run(alice, "/setjoinmsg -p Bob hi");
        assertEquals("%player% hi", ServerMessageData.joinMessageFor(bob));
        run(alice, "/setjoinmsg " + "y".repeat(65));
        assertEquals("commands.common.tooLong", alice.last());
        run(alice, "/setjoinmsg Welcome %player%!");
        assertEquals("Welcome %player%!", ServerMessageData.joinMessageFor(alice));
        assertNull(ServerMessageData.leaveMessageFor(alice));

        commands.func_71556_a(server, "/setleavemsg -all bye");
        assertEquals("%player% bye", ServerMessageData.leaveMessageFor(bob));
        run(alice, "/setjoinmsg -p Bob");
        assertNull(ServerMessageData.joinMessageFor(bob));

        new PlayerConnectionHandler().onPlayerLogin(new PlayerEvent.PlayerLoggedInEvent(alice));
        assertEquals("\u00a7eWelcome Alice\u00a7e!", bob.last());
    }

    @Test
    void tpsIsMeanTickRateCappedAtTwenty() {
        Arrays.fill(server.field_71311_j, 62_500_000L);
        run(alice, "/tps");
        assertTrue(alice.last().contains("\u00a7e16.0 TPS"), alice.last());
        Arrays.fill(server.field_71311_j, 10_000_000L);
        run(alice, "/tps");
        assertTrue(alice.last().contains("\u00a7a20.0 TPS"), alice.last());
    }

    @Test
    void speedIsForCreativeOpsAndResetClearsIt() {
        run(alice, "/speed 3");
        assertEquals("commands.generic.permission", alice.last());
        alice.op = true;
        run(alice, "/speed 3");
        assertEquals("commands.btb.speed.creative", alice.last());

        alice.field_71075_bZ.field_75098_d = true;
        run(alice, "/speed 3");
        assertEquals(3F, CommandSpeed.chosen(alice));
        run(alice, "/speed 101");
        assertEquals(3F, CommandSpeed.chosen(alice));
        run(alice, "/speed reset");
        assertEquals(1F, CommandSpeed.chosen(alice));
        assertTrue(CommandSpeed.persisted(alice).func_82582_d());
    }

    @Test
    void modListAsksTheClientAndRelaysOnlyTheAskedForAnswer() {
        SimpleNetworkWrapper net = NetworkHandler.INSTANCE;
        run(alice, "/modlist Bob");
        assertEquals("commands.generic.permission", alice.last());
        alice.op = true;
        run(alice, "/modlist Nobody");
        assertTrue(net.sent.isEmpty());

        run(alice, "/modlist Bob");
        assertTrue(net.sent.get(0).message instanceof MessageRequestModList);
        assertSame(bob, net.sent.get(0).target);
        assertNull(AdminQueryTracker.consumeAnswer(bob, AdminQueryTracker.Type.RESOURCE_PACK));
        int heard = alice.heard.size();
        answer(bob, "\u00a7aFML, Forge");
        assertEquals(heard + 2, alice.heard.size());
        assertTrue(alice.heard.get(heard).contains("Bob (2 mods)"), alice.heard.get(heard));
        assertEquals("  FML, Forge", alice.last());
        answer(bob, "unasked");
        assertEquals(heard + 2, alice.heard.size());
    }

    /** The target's client answers over the wire. */
    private static void answer(Player from, String mods) {
        ByteBuf wire = Unpooled.buffer();
        new MessageModListResponse(from.func_145782_y(), 2, mods).toBytes(wire);
        MessageModListResponse received = new MessageModListResponse();
        received.fromBytes(wire);
        new MessageModListResponse.Handler().onMessage(received, new MessageContext(from.field_71135_a, Side.SERVER));
    }

    @Test
    void loginsShowsAPlayersHistoryKeptInTheWorldFile() {
        LoginLogger.INSTANCE.onPlayerLogin(new PlayerEvent.PlayerLoggedInEvent(alice));
        LoginLogger.INSTANCE.onPlayerLogin(new PlayerEvent.PlayerLoggedInEvent(bob));
        LoginLogger.INSTANCE.onPlayerLogout(new PlayerEvent.PlayerLoggedOutEvent(alice));
        assertTrue(LoginLogger.flush(5_000L));
        LoginLogger.INSTANCE.resetSession();
        LoginLogger.INSTANCE.loadFromFile();

        bob.op = true;
        run(bob, "/logins alice");
        assertEquals(3, bob.heard.size());
        assertTrue(bob.heard.get(1).contains("LOGIN \u00a7fAlice"), bob.heard.get(1));
        assertTrue(bob.heard.get(2).contains("LOGOUT \u00a7fAlice"), bob.heard.get(2));
        run(bob, "/logins");
        assertTrue(bob.heard.get(3).contains("Last 3 events"), bob.heard.get(3));
    }

    @Test
    void killChunkKillsTheTypeAndSparesPetsUnlessForced() {
        WorldServer world = server.func_71218_a(0);
        EntityZombie zombie = new EntityZombie(world);
        EntityZombie farZombie = new EntityZombie(world);
        EntityWolf pet = new EntityWolf(world);
        pet.func_70903_f(true);
        zombie.func_70107_b(3, 64, -3);
        farZombie.func_70107_b(40, 64, 3);
        pet.func_70107_b(15, 64, -16);
        alice.func_70107_b(0.5, 64, -0.5);
        for (Entity e : new Entity[] {zombie, farZombie, pet, alice}) world.func_72838_d(e);
        alice.op = true;

        run(alice, "/killchunk zombie");
        assertTrue(zombie.field_70128_L && !farZombie.field_70128_L && !pet.field_70128_L);
        run(alice, "/killchunk all");
        assertFalse(pet.field_70128_L);
        assertEquals("commands.btb.spared", alice.last());
        run(alice, "/killchunk all FORCE");
        assertTrue(pet.field_70128_L && !alice.field_70128_L);
    }
}

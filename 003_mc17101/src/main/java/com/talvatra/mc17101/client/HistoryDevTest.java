package com.talvatra.mc17101.client;

import com.talvatra.mc17101.core.config.ModConfig;
import com.talvatra.mc17101.entity.item.EntityCanvas;
import com.talvatra.mc17101.history.HistoryAction;
import com.talvatra.mc17101.history.HistoryCommand;
import com.talvatra.mc17101.history.HistoryQuery;
import com.talvatra.mc17101.history.HistoryRecord;
import com.talvatra.mc17101.history.HistoryRecorder;
import com.talvatra.mc17101.history.HistoryStore;
import com.gtnewhorizon.gtnhlib.util.ServerThreadUtil;

import cpw.mods.fml.client.FMLClientHandler;
import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;
import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import io.netty.buffer.Unpooled;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiDisconnected;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.command.CommandBase;
import net.minecraft.command.CommandHandler;
import net.minecraft.command.ICommandSender;
import net.minecraft.enchantment.Enchantment;
import net.minecraft.enchantment.EnchantmentData;
import net.minecraft.entity.EntityHanging;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.entity.item.EntityItemFrame;
import net.minecraft.entity.item.EntityPainting;
import net.minecraft.entity.monster.EntityCreeper;
import net.minecraft.entity.monster.EntityZombie;
import net.minecraft.entity.passive.EntityCow;
import net.minecraft.entity.passive.EntityPig;
import net.minecraft.entity.passive.EntitySheep;
import net.minecraft.entity.passive.EntityWolf;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.inventory.ContainerChest;
import net.minecraft.inventory.IInventory;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.play.client.C12PacketUpdateSign;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.tileentity.TileEntityChest;
import net.minecraft.tileentity.TileEntitySign;
import net.minecraft.util.DamageSource;
import net.minecraft.util.MathHelper;
import net.minecraft.util.Vec3;
import net.minecraft.world.EnumDifficulty;
import net.minecraft.world.WorldServer;
import net.minecraft.world.WorldSettings;
import net.minecraft.world.WorldType;
import net.minecraftforge.client.event.ClientChatReceivedEvent;
import net.minecraftforge.common.DimensionManager;
import net.minecraftforge.common.MinecraftForge;

/**
 * Developer test that drives the history logger in the running game: a world is made and opened,
 * blocks and entities are used the way a player uses them, and every answer the logger gives is
 * read back through the same query the commands use (HistoryQuery.Result, not the printed lines).
 * With "server" in the marker file it instead joins a dedicated server on this machine and checks
 * the commands over the wire.
 *
 * Triggered by the marker file btb_history_devtest.txt. A test that does not finish within 5
 * minutes writes a watchdog report instead of hanging the run.
 *
 * Writes btb_history_report.txt to the game directory, removes the marker so the game does not
 * test again on the next start, and closes the game.
 */
@SideOnly(Side.CLIENT)
@SuppressWarnings("unchecked")
public final class HistoryDevTest
{
    private static final String MARKER = "btb_history_devtest.txt";
    private static final String REPORT = "btb_history_report.txt";
    /** Total ticks the test may run before the watchdog gives up: 5 minutes. */
    private static final int WATCHDOG_TICKS = 20 * 60 * 5;

    private final Minecraft mc = Minecraft.func_71410_x();
    private final File marker;
    private final List<String> report = new ArrayList<String>();

    /**
     * These are filled from other threads: chat from the client's chat event, serverLines and
     * answers from server tasks and query callbacks.
     */
    private final List<String> chat = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> serverLines = Collections.synchronizedList(new ArrayList<String>());
    private final Map<String, HistoryQuery.Result> answers = new ConcurrentHashMap<String, HistoryQuery.Result>();
    private final AtomicInteger pending = new AtomicInteger();

    private int step;
    private int wait;
    private int menuTicks;
    private int totalTicks;
    private int passed, failed;
    private int chatMark;
    private int commandIndex;
    private volatile boolean serverDone;
    private volatile String serverFailure;

    // Block positions, filled in while the test runs.
    private int px, gy, pz;
    private int userId;
    private int[] chestBreak, stoneBreak, stonePlace, bedPlace;
    private int[] container, doubleChestA, doubleChestB;
    private int[] tnt1, tnt2, tnt3, creeperAt, bucketAt, cowAt;
    private int[] framePos, paintingPos, canvasPos, fellPos, signPos, leverPos, doorPos;
    private int[] plankPos, torchPos, pistonBlock, hopperChest, lowerChest;

    // Inspector results, and the settings restored at the end.
    private int openCountBeforeInspect = -1;
    private volatile boolean chestStandsAfterInspect;
    private volatile boolean openedAfterInspect;
    private long savedDifficultyRestore = -1;
    private EnumDifficulty savedDifficulty;
    private boolean savedPistons, savedHoppers;

    // Storage steps: prune, overflow, reopen and recovery from a torn file.
    private long overflowMillis, overflowDropped, overflowRecorded, overflowWrittenAfter;
    private long overflowBaseline;
    private long thousandMillis;
    private int chestNameId;
    private int reopenedChestNameId = -1;
    private File tornFile;
    private long tornLengthAfter = -1;
    private long diskBytes;
    private String pruneOld, pruneKept;
    private boolean pruneOldGone, pruneKeptStays;

    // Sign aim and dedicated-server steps.
    private int[] lookedAt;
    private final boolean serverMode;
    private int joinTries;
    /** Teleport target, away from spawn on the dev server. */
    private int bx, bz;
    private int[] srvChest, srvStone;

    private HistoryDevTest(File marker, boolean serverMode)
    {
        this.marker = marker;
        this.serverMode = serverMode;
    }

    /** Arms the test when the marker file is there; otherwise does nothing. */
    public static void registerIfRequested()
    {
        File marker = new File(Minecraft.func_71410_x().field_71412_D, MARKER);
        // Without the marker nothing is registered, and no handler of this class ever runs.
        if (!marker.isFile()) return;
        boolean server = false;
        try
        {
            String text = new String(Files.readAllBytes(marker.toPath()),
                    StandardCharsets.UTF_8).toLowerCase(Locale.ROOT);
            // "server" anywhere in the marker, in any case, picks server mode. An unreadable
            // marker leaves local mode.
            server = text.contains("server");
        }
        catch (IOException ignored)
        {
        }
        HistoryDevTest test = new HistoryDevTest(marker, server);
        // Tick events come on the FML bus and chat events on the Forge bus, so the test has to be
        // registered on both.
        FMLCommonHandler.instance().bus().register(test);
        MinecraftForge.EVENT_BUS.register(test);
    }

    @SubscribeEvent
    public void onChat(ClientChatReceivedEvent event)
    {
        if (event.message != null) chat.add(event.message.func_150260_c());
    }

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event)
    {
        // Ticks spent waiting count toward the watchdog too: 20 ticks × 60 × 5 = 6000 ticks, five
        // minutes at 20 ticks a second.
        if (event.phase != TickEvent.Phase.END || step < 0) return;
        if (++totalTicks > WATCHDOG_TICKS)
        {
            report.add("WATCHDOG: stuck at step " + step + " (screen " + mc.field_71462_r + ")");
            finish();
            return;
        }
        if (wait > 0)
        {
            wait--;
            return;
        }
        try
        {
            if (serverMode) advanceServer();
            else advance();
        }
        catch (Throwable e)
        {
            // Any throw ends the whole run, with the step number and stack trace written to the
            // report.
            report.add("EXCEPTION at step " + step + ": " + e);
            for (StackTraceElement frame : e.getStackTrace()) report.add("    at " + frame);
            finish();
        }
    }

    // ----------------------------------------------------------- the test steps ---

    private void advance()
    {
        // From step 3 on, any screen that is showing is cleared before each step, so a screen left
        // open by one step cannot stand in the way of the next command.
        if (step >= 3 && mc.field_71462_r != null) mc.func_147108_a(null);
        switch (step)
        {
            case 0:
                // Waits 40 ticks, about two seconds, on the main menu before creating the world.
                if (!(mc.field_71462_r instanceof GuiMainMenu) || ++menuTicks < 40) return;
                // The player's difficulty setting is saved before it is overwritten, and finish
                // puts it back.
                savedDifficulty = mc.field_71474_y.field_74318_M;
                mc.field_71474_y.field_74318_M = EnumDifficulty.NORMAL;
                mc.func_71371_a("btbhistory", "btbhistory",
                        new WorldSettings(7171L, WorldSettings.GameType.CREATIVE, false, false,
                                WorldType.field_77138_c).func_77166_b());
                next(0);
                break;
            case 1:
                // The step waits until the world and the player exist and no screen is showing.
                if (mc.field_71441_e == null || mc.field_71439_g == null || mc.field_71462_r != null) return;
                String[] setup = {
                        "/gamerule doMobSpawning false", "/gamerule doDaylightCycle false",
                        "/time set 6000", "/weather clear"};
                for (String command : setup) mc.field_71439_g.func_71165_d(command);
                next(40);
                break;
            case 2:
                check("the history store is open for this world", HistoryStore.isActive(), "");
                // Without an open store none of the checks can work, so the run ends here.
                if (!HistoryStore.isActive())
                {
                    finish();
                    return;
                }
                savedPistons = ModConfig.historyLogPistons;
                savedHoppers = ModConfig.historyLogHoppers;
                ModConfig.historyLogPistons = true;   // the test needs them recorded
                ModConfig.historyLogHoppers = true;
                onServer(this::actions);
                next(5);
                break;
            case 3:
                // A failed task sets serverDone too, so one failing server task cannot stall the
                // chain until the watchdog.
                if (!serverDone) return;
                // The flag is shared by all server tasks, so it is reset before the next task is
                // scheduled.
                serverDone = false;
                // Chat and two commands for the recorder to pick up.
                mc.field_71439_g.func_71165_d("hej historik");
                mc.field_71439_g.func_71165_d("/login hemligt123");   // its password must come out redacted
                mc.field_71439_g.func_71165_d("/tps");
                // These 160 ticks, eight seconds, are all the time the piston and the hopper
                // placed in actions() get before lateActions() reads them.
                next(160);
                break;
            case 4:
                onServer(this::lateActions);
                next(40);
                break;
            case 5:
                if (!serverDone) return;
                serverDone = false;
                onServer(this::askEverything);
                next(5);
                break;
            case 6:
                // Waits until askEverything has run and every ask() from it has its answer.
                if (!serverDone) return;
                if (pending.get() > 0) return;
                serverDone = false;
                checkActions();
                next(1);
                break;
            case 7:
                chatMark = chat.size();
                mc.field_71439_g.func_71165_d("/btb inspect");
                next(10);
                break;
            case 8:
                check("/btb inspect answers on", chatSince(chatMark).contains("Inspector mode on"), lastChat());
                chatMark = chat.size();
                onServer(this::inspectorClicks);   // runs on the server thread after the toggle
                next(30);
                break;
            case 9:
                if (!serverDone) return;
                serverDone = false;
                inspectorChecks();
                chatMark = chat.size();
                mc.field_71439_g.func_71165_d("/btb inspect");   // turn it off again
                next(10);
                break;
            case 10:
                check("/btb inspect answers off", chatSince(chatMark).contains("Inspector mode off"), lastChat());
                commandIndex = 0;
                next(1);
                break;
            case 11:
                // COMMANDS must have an even length. Each step moves commandIndex by one, so an
                // odd length would leave a send without its check.
                if (commandIndex >= COMMANDS.length)
                {
                    next(1);
                    break;
                }
                // Even indexes send and odd indexes check. For example, index 0 sends the lookup,
                // the 25-tick wait passes, then index 1 looks for "/login ***" in the chat that
                // arrived since the send.
                if (commandIndex % 2 == 0)
                {
                    // Send a command.
                    chatMark = chat.size();
                    // "<look>" sends nothing to chat. Its expected phrase is "", which every
                    // string contains, so its check always passes. Its only job is to aim the
                    // player before "/btb who", so the two entries must stay next to each other.
                    if ("<look>".equals(COMMANDS[commandIndex]))
                    {
                        onServer(this::lookAtSign);
                    }
                    else
                    {
                        mc.field_71439_g.func_71165_d(command(commandIndex));
                    }
                    commandIndex++;
                    wait = 25;   // give the server time to build and deliver the answer
                }
                else
                {
                    String said = chatSince(chatMark);
                    String expected = COMMANDS[commandIndex];
                    // The label shows the command that was sent, which sits one index before the
                    // expected phrase.
                    check("'" + command(commandIndex - 1) + "' answers with '" + expected + "'",
                            said.contains(expected), said.replace('\n', ' '));
                    commandIndex++;
                }
                break;
            case 12:
                // Waits for the "containerAgain" answer asked in inspectorChecks, which
                // storageTornFile reads.
                if (pending.get() > 0) return;
                onServer(this::storageTornFile);
                next(5);
                break;
            case 13:
                if (!serverDone) return;
                if (pending.get() > 0) return;   // wait for the afterTorn lookup
                serverDone = false;
                onServer(this::storagePruneOverflowReopen);
                next(5);
                break;
            case 14:
                if (!serverDone) return;
                if (pending.get() > 0) return;
                serverDone = false;
                storageReport();
                next(1);
                break;
            default:
                finish();
                break;
        }
    }

    // The commands the checks run, each next to the phrase the answer must contain.
    // "<look>" aims the player at the sign instead of sending a command. "Developer" is replaced
    // by the player's name.
    private static final String[] COMMANDS = {
            "/btb lookup r:6 a:command", "/login ***",     // redacted
            "/btb lookup u:Developer r:60 a:break", "broke",
            "/btb lookup a:+container i:iron_ingot r:30", "+32",
            "/btb lookup u:#creeper r:120 a:explosion", "blew up",
            "/btb lookup t:1h r:6 a:chat", "hej historik",
            // Paging.
            "/btb lookup u:Developer r:100", "Page 1 of",
            "/btb lookup page 2", "Page 2 of",
            "/btb lookup page 999", "There is no page",
            // The friendly errors instead of a stack trace.
            "/btb lookup u:Nobody", "No player or source called Nobody",
            "/btb lookup r:abc", "Bad radius",
            "/btb lookup t:soon", "Bad time",
            "/btb lookup a:dance", "Unknown action",
            "/btb lookup x:1", "Unknown parameter",
            // Nearby entries.
            "/btb near 8 1h", "entries",
            // Aim at the sign, then ask who wrote on it.
            "<look>", "",
            "/btb who", "wrote on",
            "/btb chest", "not a container",
            "/btb history status", "recorded this session",
            // u:! excludes the player, which leaves the creeper's blast.
            "/btb lookup u:!Developer r:120 a:explosion", "#creeper",
            "/btb lookup i:chest r:30 a:open", "opened"};

    /**
     * Only the exact text "Developer" is replaced. "u:Developer" and "u:!Developer" both become
     * the real player name, while other entries pass through unchanged.
     */
    private String command(int index)
    {
        return COMMANDS[index].replace("Developer", mc.field_71439_g.func_70005_c_());
    }

    /** The logical player, straight from the server's player list. */
    private EntityPlayerMP player()
    {
        // Takes the first player on the list, which works while the player is alone on the server;
        // an empty list throws and ends the step through its catch.
        return (EntityPlayerMP) MinecraftServer.func_71276_C().func_71203_ab().field_72404_b.get(0);
    }

    /** Everything the player does, on the server thread. */
    private void actions()
    {
        try
        {
            EntityPlayerMP player = player();
            WorldServer world = (WorldServer) player.field_70170_p;
            HistoryStore store = HistoryStore.active();
            px = MathHelper.func_76128_c(player.field_70165_t);
            pz = MathHelper.func_76128_c(player.field_70161_v);
            // Work at the player's own feet level.
            gy = MathHelper.func_76128_c(player.field_70121_D.field_72338_b);
            // userId and chestNameId are kept for later: the overflow records reuse them, and the
            // reopen check compares the chest id.
            userId = HistoryRecorder.userOf(store, player);
            chestNameId = store.dictionary().nameId("minecraft:chest");
            // The inventory is emptied first so slot 0 and the cursor start with nothing in them.
            clearInventory(player);

            // Chest filled with 5 diamonds and 3 cobblestone, then broken: the blob is in the record.
            chestBreak = new int[]{px + 2, gy, pz + 2};
            world.func_147465_d(chestBreak[0], chestBreak[1], chestBreak[2], Blocks.field_150486_ae, 0, 3);
            TileEntityChest filled = (TileEntityChest) world.func_147438_o(
                    chestBreak[0], chestBreak[1], chestBreak[2]);
            filled.func_70299_a(0, new ItemStack(Items.field_151045_i, 5));
            filled.func_70299_a(1, new ItemStack(Blocks.field_150347_e, 3));
            player.field_71134_c.func_73084_b(chestBreak[0], chestBreak[1], chestBreak[2]);

            // A stone broken by hand.
            stoneBreak = new int[]{px + 3, gy, pz + 2};
            world.func_147465_d(stoneBreak[0], stoneBreak[1], stoneBreak[2], Blocks.field_150348_b, 0, 3);
            player.field_71134_c.func_73084_b(stoneBreak[0], stoneBreak[1], stoneBreak[2]);

            // A stone placed on the floor through the item-use path.
            stonePlace = new int[]{px + 4, gy, pz + 2};
            // Passing y - 1 with side 1 clicks the top face of the floor block, so the item lands
            // at y itself. Every other useItem call here uses the same pattern.
            useItem(player, world, new ItemStack(Blocks.field_150348_b), stonePlace[0], stonePlace[1] - 1, stonePlace[2], 1);

            // A bed (the PLACE filter must see both halves).
            bedPlace = new int[]{px + 6, gy, pz + 2};
            player.field_70177_z = 0;   // the head goes south from the player's feet
            useItem(player, world, new ItemStack(Items.field_151104_aV), bedPlace[0], bedPlace[1] - 1, bedPlace[2], 1);
            serverLines.add("bed placed: " + world.func_147439_a(bedPlace[0], bedPlace[1], bedPlace[2]).func_149739_a());

            // The container conversation: open a chest, shift a stack in and out, put diamonds
            // and an enchanted book in from the cursor, close.
            container = new int[]{px, gy, pz + 4};
            world.func_147465_d(container[0], container[1], container[2], Blocks.field_150486_ae, 0, 3);
            TileEntityChest chest = (TileEntityChest) world.func_147438_o(container[0], container[1], container[2]);
            player.field_71071_by.func_70299_a(0, new ItemStack(Items.field_151042_j, 32));
            player.func_71007_a(chest);
            serverLines.add("container open: " + player.field_71070_bA.getClass().getSimpleName()
                    + " with " + player.field_71070_bA.field_75151_b.size() + " slots");
            // In a single chest's container the 27 chest slots come first, then the 27 main
            // inventory slots. Slot 54 is therefore hotbar slot 0, where the 32 iron ingots were
            // put.
            player.field_71070_bA.func_75144_a(54, 0, 1, player);   // shift in: whole stack, +32
            serverLines.add("after shift in: chest slot 0 = " + chest.func_70301_a(0));
            player.field_71070_bA.func_75144_a(0, 0, 1, player);    // shift out: whole stack, -32
            serverLines.add("after shift out: chest slot 0 = " + chest.func_70301_a(0));
            player.field_71071_by.func_70437_b(new ItemStack(Items.field_151045_i, 10));
            player.field_71070_bA.func_75144_a(1, 0, 0, player);    // put the cursor stack in: +10
            ItemStack book = new ItemStack(Items.field_151134_bR);
            Items.field_151134_bR.func_92115_a(book, new EnchantmentData(Enchantment.field_77338_j, 4));
            player.field_71071_by.func_70437_b(book);
            player.field_71070_bA.func_75144_a(2, 0, 0, player);    // put the book in: +1 with blob
            // The cursor is emptied before the close so no stack is left held when the container
            // shuts.
            player.field_71071_by.func_70437_b(null);
            player.func_71053_j();

            // A double chest, opened and gold shifted in: one file for both halves.
            doubleChestA = new int[]{px - 3, gy, pz + 4};
            doubleChestB = new int[]{px - 4, gy, pz + 4};
            world.func_147465_d(doubleChestA[0], doubleChestA[1], doubleChestA[2], Blocks.field_150486_ae, 0, 3);
            world.func_147465_d(doubleChestB[0], doubleChestB[1], doubleChestB[2], Blocks.field_150486_ae, 0, 3);
            IInventory large = Blocks.field_150486_ae.func_149951_m( // func_149951_m = "obtain inventory"
                    world, doubleChestA[0], doubleChestA[1], doubleChestA[2]);
            player.field_71071_by.func_70299_a(0, new ItemStack(Items.field_151043_k, 7));
            player.func_71007_a(large);
            serverLines.add("double chest open: " + player.field_71070_bA.field_75151_b.size()
                    + " slots, large " + large.getClass().getSimpleName());
            // The double chest has 54 slots of its own, so the same hotbar slot 0 sits at 54 + 27
            // = 81.
            player.field_71070_bA.func_75144_a(81, 0, 1, player);   // shift gold in: +7
            player.func_71053_j();

            // Primed TNT: placed by hand, then lit with flint and steel -> IGNITE server-side,
            // EXPLODE charged to the lighter.
            tnt1 = new int[]{px + 10, gy, pz + 30};
            // The four blasts sit 14 blocks apart in x (px+10, +24, +38, +52) on the same row. The
            // radius-6 queries in askEverything reach 6 + 6 = 12 < 14 blocks toward each other, so
            // the query spheres never overlap.
            useItem(player, world, new ItemStack(Blocks.field_150335_W), tnt1[0], tnt1[1] - 1, tnt1[2], 1);
            useItem(player, world, new ItemStack(Items.field_151033_d), tnt1[0], tnt1[1], tnt1[2], 1);

            // A redstone block beside the TNT lights it: the blast is charged to whoever put the
            // TNT there (the placement memory).
            tnt2 = new int[]{px + 24, gy, pz + 30};
            useItem(player, world, new ItemStack(Blocks.field_150335_W), tnt2[0], tnt2[1] - 1, tnt2[2], 1);
            world.func_147465_d(tnt2[0] + 1, tnt2[1], tnt2[2], Blocks.field_150451_bX, 0, 3);

            // TNT placed, then the memory wiped before a redstone block lights it: the blast
            // must still find its placer - from the region file, not from memory.
            tnt3 = new int[]{px + 38, gy, pz + 30};
            // The placement is recorded first, and only then is the in-memory placement list
            // wiped. Lighting afterwards forces the blast to find its placer from the stored
            // records.
            useItem(player, world, new ItemStack(Blocks.field_150335_W), tnt3[0], tnt3[1] - 1, tnt3[2], 1);
            HistoryRecorder.forgetTntForTest();
            world.func_147465_d(tnt3[0] + 1, tnt3[1], tnt3[2], Blocks.field_150451_bX, 0, 3);
            serverLines.add("tnt blocks after lighting: "
                    + world.func_147439_a(tnt1[0], tnt1[1], tnt1[2]).func_149739_a() + " / "
                    + world.func_147439_a(tnt2[0], tnt2[1], tnt2[2]).func_149739_a() + " / "
                    + world.func_147439_a(tnt3[0], tnt3[1], tnt3[2]).func_149739_a());

            // A creeper explosion: killer "#creeper".
            creeperAt = new int[]{px + 52, gy, pz + 30};
            EntityCreeper creeper = new EntityCreeper(world);
            creeper.func_70012_b(creeperAt[0] + 0.5, creeperAt[1], creeperAt[2] + 0.5, 0, 0);
            world.func_72838_d(creeper);
            world.func_72876_a(creeper, creeperAt[0] + 0.5, creeperAt[1] + 0.5, creeperAt[2] + 0.5, 3.0F, true);
            creeper.func_70106_y();

            // Water poured and scooped up again: both must be recorded at the block.
            bucketAt = new int[]{px, gy, pz};
            player.field_70125_A = 90;   // look straight down at the floor
            player.field_70177_z = 0;
            player.field_71071_by.func_70299_a(0, new ItemStack(Items.field_151131_as));
            player.field_71134_c.func_73085_a(player, world, player.field_71071_by.func_70301_a(0));
            serverLines.add("after pouring: " + world.func_147439_a(bucketAt[0], bucketAt[1], bucketAt[2]).func_149739_a());
            player.field_71071_by.func_70299_a(0, new ItemStack(Items.field_151133_ar));
            player.field_71134_c.func_73085_a(player, world, player.field_71071_by.func_70301_a(0));
            serverLines.add("after scooping: " + world.func_147439_a(bucketAt[0], bucketAt[1], bucketAt[2]).func_149739_a());
            player.field_70125_A = 0;
            world.func_147468_f(bucketAt[0], bucketAt[1], bucketAt[2]);

            // A cow with a name tag: the tag must be in the blob, and the kill charged to the
            // player. Then a tamed wolf killed by a zombie: the source named #zombie, and the
            // owner in the details.
            cowAt = new int[]{px - 6, gy, pz - 6};
            EntityCow cow = new EntityCow(world);
            cow.func_94058_c("Bessie");   // func_94058_c = setCustomNameTag
            cow.func_70012_b(cowAt[0] + 0.5, cowAt[1], cowAt[2] + 0.5, 0, 0);
            world.func_72838_d(cow);
            // This hit is charged to the player, so the cow's KILL record must carry the player's
            // name.
            cow.func_70097_a(DamageSource.func_76365_a(player), 1000);   // the player's kill: overkill, dies at once

            EntityWolf wolf = new EntityWolf(world);
            wolf.func_70903_f(true);            // setTamed
            wolf.func_152115_b(player.func_110124_au().toString());   // setOwnerId
            wolf.func_70012_b(cowAt[0] + 1.5, cowAt[1], cowAt[2] + 0.5, 0, 0);
            world.func_72838_d(wolf);
            EntityZombie zombie = new EntityZombie(world);
            zombie.func_70012_b(cowAt[0] + 2.5, cowAt[1], cowAt[2] + 0.5, 0, 0);
            world.func_72838_d(zombie);
            wolf.func_70097_a(DamageSource.func_76358_a(zombie), 1000);   // the zombie's kill: overkill, dies at once
            zombie.func_70106_y();

            // A plain pig killed by the player, and a sheep dying out of the world with no killer.
            EntityPig pig = new EntityPig(world);
            pig.func_70012_b(cowAt[0] + 0.5, cowAt[1], cowAt[2] + 1.5, 0, 0);
            world.func_72838_d(pig);
            pig.func_70097_a(DamageSource.func_76365_a(player), 1000);
            EntitySheep sheep = new EntitySheep(world);
            sheep.func_70012_b(cowAt[0] + 1.5, cowAt[1], cowAt[2] + 1.5, 0, 0);
            world.func_72838_d(sheep);
            // The sheep has no killer, so the kill check expects no KILL record for it.
            sheep.func_70097_a(DamageSource.field_76377_j, 1000);

            // Each wall spans its centre z ±3. Walls centred at pz-6, pz+6, pz+16 and pz+26 cover
            // pz-9..pz-3, pz+3..pz+9 and so on, so no two hanging spots share a wall.
            int wx = px - 10;   // the wall the frames hang on, facing east

            // An item frame: a diamond put in, knocked out by a punch, then the frame itself
            // taken down by a second punch.
            framePos = new int[]{wx, gy + 1, pz - 6};
            wall(world, wx, framePos[2]);
            EntityItemFrame frame = (EntityItemFrame) hang(world, framePos, true, false);
            player.field_71071_by.func_70299_a(0, new ItemStack(Items.field_151045_i, 1));
            player.field_71071_by.field_70461_c = 0;
            frame.func_130002_c(player);   // func_130002_c = interactFirst: the right click
            serverLines.add("frame shows " + frame.func_82335_i());
            frame.func_70097_a(DamageSource.func_76365_a(player), 1.0F);   // knocks the item out
            serverLines.add("frame after one hit: " + frame.func_82335_i() + ", dead " + frame.field_70128_L);
            frame.func_70097_a(DamageSource.func_76365_a(player), 1.0F);   // takes the frame down
            serverLines.add("frame after two hits: dead " + frame.field_70128_L);

            // A painting taken down.
            paintingPos = new int[]{wx, gy + 1, pz + 6};
            wall(world, wx, paintingPos[2]);
            EntityHanging painting = hang(world, paintingPos, false, false);
            painting.func_70097_a(DamageSource.func_76365_a(player), 1.0F);

            // A canvas: a painting used with dye, then hit until it breaks.
            canvasPos = new int[]{wx, gy + 1, pz + 16};
            wall(world, wx, canvasPos[2]);
            EntityHanging toConvert = hang(world, canvasPos, false, false);
            player.field_71071_by.func_70299_a(0, new ItemStack(Items.field_151100_aR, 64, 4));
            player.func_70998_m(toConvert);   // should turn the painting into a canvas
            EntityHanging canvas = null;
            // Every loaded entity is scanned, and the last live canvas found is the one hit.
            for (Object entity : world.field_72996_f)
                if (entity instanceof EntityCanvas && !((EntityHanging) entity).field_70128_L) canvas = (EntityHanging) entity;
            serverLines.add("canvas made: " + (canvas != null));
            if (canvas != null) canvas.func_70097_a(DamageSource.func_76365_a(player), 1.0F);

            // A frame whose wall is taken away: the break is charged to #fell.
            fellPos = new int[]{wx, gy + 2, pz + 26};
            wall(world, wx, fellPos[2]);
            hang(world, fellPos, true, true);
            // The block at the frame's own coordinates is the wall block it hangs on; removing it
            // takes the frame's support away.
            world.func_147468_f(fellPos[0], fellPos[1], fellPos[2]);

            // A sign placed on the floor and written: PLACE, then SIGN with the lines.
            signPos = new int[]{px + 5, gy, pz - 3};
            player.field_70177_z = 0;
            useItem(player, world, new ItemStack(Items.field_151155_ap), signPos[0], signPos[1] - 1, signPos[2], 1);
            TileEntity signTile = world.func_147438_o(signPos[0], signPos[1], signPos[2]);
            serverLines.add("sign tile: " + signTile);
            if (signTile instanceof TileEntitySign)
            {
                ((TileEntitySign) signTile).func_145912_a(player); // open for the player
                // The buffer is filled in the order the packet reads it back: x as int, y as
                // short, z as int, then four lines. Any other order would decode to a different
                // position.
                PacketBuffer buffer = new PacketBuffer(Unpooled.buffer());
                C12PacketUpdateSign packet = new C12PacketUpdateSign();
                buffer.writeInt(signPos[0]);
                buffer.writeShort(signPos[1]);
                buffer.writeInt(signPos[2]);
                for (String line : new String[]{"Hej", "BTB", "", ""}) buffer.func_150785_a(line);
                packet.func_148837_a(buffer);
                // The packet goes straight to the player's server-side handler, so the edit takes
                // the same path as a client's sign edit.
                player.field_71135_a.func_147343_a(packet);
                serverLines.add("sign now says " + ((TileEntitySign) signTile).field_145915_a[0]);
            }

            // A lever used with a bare hand (INTERACT), a door placed (one PLACE) and opened
            // (an INTERACT at the door).
            leverPos = new int[]{px + 8, gy, pz - 6};
            world.func_147465_d(leverPos[0], leverPos[1], leverPos[2], Blocks.field_150442_at, 5, 3);
            useItem(player, world, null, leverPos[0], leverPos[1], leverPos[2], 1);   // toggles it: INTERACT
            doorPos = new int[]{px + 10, gy, pz - 6};
            useItem(player, world, new ItemStack(Items.field_151135_aq), doorPos[0], doorPos[1] - 1, doorPos[2], 1);
            serverLines.add("door: " + world.func_147439_a(doorPos[0], doorPos[1], doorPos[2]).func_149739_a());
            useItem(player, world, null, doorPos[0], doorPos[1], doorPos[2], 4);     // opens the door: INTERACT

            // Fire eating a plank: a #fire BURN.
            plankPos = new int[]{px + 16, gy, pz - 12};
            int fx = plankPos[0] - 1;   // the fire stands beside the plank, on netherrack
            world.func_147465_d(fx, gy - 1, plankPos[2], Blocks.field_150424_aL, 0, 3);
            world.func_147465_d(plankPos[0], plankPos[1], plankPos[2], Blocks.field_150344_f, 0, 3);
            world.func_147465_d(fx, gy, plankPos[2], Blocks.field_150480_ab, 0, 3);
            Random random = new Random(11);
            int burns;
            // The loop stops either when the plank is gone or after 600 tries, so a plank that
            // never catches cannot stall the server thread. The fixed seed makes every run draw
            // the same random sequence.
            for (burns = 0; world.func_147439_a(plankPos[0], plankPos[1], plankPos[2]) == Blocks.field_150344_f && burns < 600; burns++)
            {
                Blocks.field_150480_ab.func_149674_a(world, fx, gy, plankPos[2], random);   // func_149674_a = updateTick
                if (world.func_147439_a(fx, gy, plankPos[2]) != Blocks.field_150480_ab)          // the fire may burn out
                    world.func_147465_d(fx, gy, plankPos[2], Blocks.field_150480_ab, 0, 3);
            }
            serverLines.add("plank after " + burns + " fire ticks: " + world.func_147439_a(plankPos[0], plankPos[1], plankPos[2]).func_149739_a());
            // Put the fire out (and anything it spread) so it cannot spread into the next area.
            for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) for (int dy = -1; dy <= 2; dy++)
                if (world.func_147439_a(plankPos[0] + dx, gy + dy, plankPos[2] + dz) == Blocks.field_150480_ab)
                    world.func_147468_f(plankPos[0] + dx, gy + dy, plankPos[2] + dz);

            // Water washing a torch away: a #water FLOW.
            torchPos = new int[]{px + 22, gy, pz - 12};
            world.func_147465_d(torchPos[0], torchPos[1], torchPos[2], Blocks.field_150478_aa, 5, 3);
            world.func_147465_d(torchPos[0] - 1, gy, torchPos[2], Blocks.field_150358_i, 0, 3);
            int flows;
            // Capped at 20 ticks for the same reason as the fire loop.
            for (flows = 0; world.func_147439_a(torchPos[0], torchPos[1], torchPos[2]) == Blocks.field_150478_aa && flows < 20; flows++)
                Blocks.field_150358_i.func_149674_a(world, torchPos[0] - 1, gy, torchPos[2], random);
            serverLines.add("torch after " + flows + " water ticks: " + world.func_147439_a(torchPos[0], torchPos[1], torchPos[2]).func_149739_a());
            for (int dx = -3; dx <= 3; dx++) for (int dz = -3; dz <= 3; dz++)   // drain the water away
            {
                Block there = world.func_147439_a(torchPos[0] + dx, gy, torchPos[2] + dz);
                if (there == Blocks.field_150358_i || there == Blocks.field_150355_j) world.func_147468_f(torchPos[0] + dx, gy, torchPos[2] + dz);
            }

            // A sticky piston pushing a sandstone block out; it pulls it back in lateActions.
            pistonBlock = new int[]{px + 30, gy, pz - 12};
            // The layout in x runs: redstone block, then the sticky piston, then the sandstone.
            // The block is pushed from pistonBlock to pistonBlock+1, the spot asked about as
            // "pistonTo".
            world.func_147465_d(pistonBlock[0] - 1, gy, pistonBlock[2], Blocks.field_150320_F, 5, 3); // points east
            world.func_147465_d(pistonBlock[0], pistonBlock[1], pistonBlock[2], Blocks.field_150322_A, 0, 3);
            world.func_147465_d(pistonBlock[0] - 2, gy, pistonBlock[2], Blocks.field_150451_bX, 0, 3); // the signal

            // A hopper between two chests: it moves the iron from the chest above into the
            // chest below.
            hopperChest = new int[]{px + 36, gy + 1, pz - 12};
            lowerChest = new int[]{px + 36, gy - 1, pz - 12};
            // The two chests and the hopper stand in one column: the lower chest at gy-1, the
            // hopper at gy, and the iron-filled upper chest at gy+1.
            world.func_147465_d(lowerChest[0], lowerChest[1], lowerChest[2], Blocks.field_150486_ae, 0, 3);
            world.func_147465_d(hopperChest[0], gy, hopperChest[2], Blocks.field_150438_bZ, 0, 3);
            world.func_147465_d(hopperChest[0], hopperChest[1], hopperChest[2], Blocks.field_150486_ae, 0, 3);
            ((TileEntityChest) world.func_147438_o(hopperChest[0], hopperChest[1], hopperChest[2]))
                    .func_70299_a(0, new ItemStack(Items.field_151042_j, 5));

            // A stand-in /login command, so the recorder sees a login with a password.
            ((CommandHandler) MinecraftServer.func_71276_C().func_71187_D()).func_71560_a(new CommandBase()
            {
                @Override public String func_71518_a(ICommandSender sender) { return "/login <password>"; }
                @Override public String func_71517_b() { return "login"; }
                @Override public int func_82362_a() { return 0; }
                @Override public void func_71515_b(ICommandSender sender, String[] args) { }
            });

            // The storage gate: a thousand records queued the way the handlers do it.
            long started = System.nanoTime();
            // Only the queuing is timed here. The writing happens later on the store's side, and
            // the query answer in checkActions is what shows all 1000 got through.
            for (int i = 0; i < 1000; i++)
            {
                HistoryRecorder.blockBroken(player, world, px + 200 + i, gy, pz + 200,
                        Blocks.field_150348_b, 0);
            }
            thousandMillis = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - started);

            clearInventory(player);   // in case something did not get placed
        }
        catch (Throwable t)
        {
            serverFailure = String.valueOf(t);
            for (StackTraceElement frame : t.getStackTrace()) serverLines.add("    at " + frame);
        }
        // serverDone is set after the catch, so the client step waiting on it always moves on,
        // even when this task failed.
        serverDone = true;
    }

    /**
     * Runs a while after actions(): takes the piston's signal away, notes what the hopper moved,
     * and has the player drop apples and find bread to pick up.
     */
    private void lateActions()
    {
        try
        {
            WorldServer world = (WorldServer) player().field_70170_p;

            // Taking the signal away makes the sticky piston pull the block back.
            world.func_147468_f(pistonBlock[0] - 2, gy, pistonBlock[2]); // pull the signal away
            serverLines.add("pushed block now at +1: "
                    + world.func_147439_a(pistonBlock[0] + 1, gy, pistonBlock[2]).func_149739_a());

            TileEntityChest upper = (TileEntityChest) world.func_147438_o(hopperChest[0], hopperChest[1], hopperChest[2]);
            TileEntityChest lower = (TileEntityChest) world.func_147438_o(lowerChest[0], lowerChest[1], lowerChest[2]);
            serverLines.add("hopper: upper chest " + upper.func_70301_a(0) + ", lower chest " + lower.func_70301_a(0));

            // Apples dropped by the player, and bread put down at the player's feet to be picked up.
            HistoryRecorder.flushAggregates();
            EntityPlayerMP player = player();
            clearInventory(player);
            player.field_71071_by.func_70299_a(0, new ItemStack(Items.field_151034_e, 7));
            player.field_71071_by.field_70461_c = 0;
            EntityItem apples = player.func_71040_bB(true);   // drops the held stack, full
            serverLines.add("dropped: " + (apples == null ? "nothing" : apples.func_92059_d()));
            EntityItem bread = new EntityItem(world, player.field_70165_t, player.field_70163_u, player.field_70161_v,
                    new ItemStack(Items.field_151025_P, 5));
            bread.field_145804_b = 0;
            world.func_72838_d(bread);
        }
        catch (Throwable t)
        {
            serverFailure = String.valueOf(t);
        }
        serverDone = true;
    }

    private static void useItem(EntityPlayerMP player, WorldServer world, ItemStack stack,
                                int x, int y, int z, int side)
    {
        // The stack is read back from slot 0, so the call works on what the inventory actually
        // holds.
        player.field_71071_by.func_70299_a(0, stack);
        player.field_71071_by.field_70461_c = 0;
        // The hit point 0.5, 1.0, 0.5 is the centre of the top face.
        player.field_71134_c.func_73078_a(player, world,
                player.field_71071_by.func_70301_a(0), x, y, z, side, 0.5F, 1.0F, 0.5F);
    }

    private static void clearInventory(EntityPlayerMP player)
    {
        // Clears the main inventory and the cursor stack; armour slots are left alone.
        for (int i = 0; i < player.field_71071_by.field_70462_a.length; i++) player.field_71071_by.func_70299_a(i, null);
        player.field_71071_by.func_70437_b(null);
    }

    /** A one-block-thick stone wall along Z at the given x, tall enough to hang on, at ground y. */
    private static void wall(WorldServer world, int x, int zCenter)
    {
        for (int z = zCenter - 3; z <= zCenter + 3; z++)
        {
            // The ground height is read for each column, so the wall follows the terrain instead
            // of using one fixed y.
            int ground = world.func_72825_h(x, z);
            for (int y = 0; y <= 3; y++) world.func_147465_d(x, ground + y, z, Blocks.field_150348_b, 0, 3);
        }
    }

    /** Hangs a frame or painting facing east on the wall at x = wx. */
    private EntityHanging hang(WorldServer world, int[] pos, boolean frame, boolean note)
    {
        EntityHanging hanging = frame
                ? new EntityItemFrame(world, pos[0], pos[1], pos[2], 3)
                : new EntityPainting(world, pos[0], pos[1], pos[2], 3);
        boolean valid = hanging.func_70518_d();   // func_70518_d = onValidSurface
        // An invalid hanging entity is never added to the world but is still returned. Hits on it
        // change nothing recorded, and the "could not hang" line explains the failed check.
        if (valid) world.func_72838_d(hanging);
        if (note || !valid) serverLines.add((valid ? "hung on " : "could not hang on ")
                + pos[0] + "," + pos[1] + "," + pos[2] + " facing east");
        return hanging;
    }

    /** Runs a query and stores the answer under a key. */
    private void ask(String key, HistoryQuery query)
    {
        // The count goes up before the query is sent, so a poll can never read 0 while an answer
        // is still outstanding.
        pending.incrementAndGet();
        try
        {
            HistoryStore.active().query(query, result -> {
                // The answer is stored before the count drops. A poll that sees 0 will therefore find
                // every answer in place.
                answers.put(key, result);
                pending.decrementAndGet();
            });
        }
        catch (RuntimeException e)
        {
            pending.decrementAndGet();
            throw e;
        }
    }

    private HistoryQuery at(int[] pos)
    {
        return HistoryQuery.at(0, pos[0], pos[1], pos[2]);
    }

    private void askEverything()
    {
        try
        {
            ask("chestBreak", at(chestBreak));
            ask("stoneBreak", at(stoneBreak));
            ask("stonePlace", at(stonePlace));
            // The bed's head lies one block south of the foot (pz+3), inside radius 1 of the foot,
            // so both halves fall in the query.
            ask("bed", HistoryQuery.around(0, bedPlace[0], bedPlace[1], bedPlace[2], 1)
                    .only(HistoryAction.PLACE));
            ask("container", at(container));
            ask("doubleA", at(doubleChestA));
            ask("doubleB", at(doubleChestB));
            ask("tnt1", HistoryQuery.around(0, tnt1[0], tnt1[1], tnt1[2], 6));
            ask("tnt2", HistoryQuery.around(0, tnt2[0], tnt2[1], tnt2[2], 6)
                    .only(HistoryAction.EXPLODE));
            ask("tnt3", HistoryQuery.around(0, tnt3[0], tnt3[1], tnt3[2], 6)
                    .only(HistoryAction.EXPLODE));
            ask("creeper", HistoryQuery.around(0, creeperAt[0], creeperAt[1], creeperAt[2], 6)
                    .only(HistoryAction.EXPLODE));
            ask("bucket", at(bucketAt));
            // Every victim stands within 4 of cowAt: the cow at +0.5, the wolf at +1.5, the zombie
            // at +2.5, and the pig and sheep one row south.
            ask("kills", HistoryQuery.around(0, cowAt[0], cowAt[1], cowAt[2], 4)
                    .only(HistoryAction.KILL));
            ask("frame", at(framePos));
            ask("painting", at(paintingPos));
            ask("canvas", at(canvasPos));
            ask("fell", at(fellPos));
            ask("items", HistoryQuery.around(0, px, gy, pz, 3)
                    .only(HistoryAction.DROP, HistoryAction.PICKUP));
            ask("sign", at(signPos));
            ask("lever", at(leverPos));
            ask("door", at(doorPos));
            ask("words", HistoryQuery.around(0, px, gy, pz, 3)
                    .only(HistoryAction.CHAT, HistoryAction.COMMAND));
            ask("plank", at(plankPos));
            ask("torch", at(torchPos));
            ask("pistonFrom", at(pistonBlock));
            ask("pistonTo", at(new int[]{pistonBlock[0] + 1, pistonBlock[1], pistonBlock[2]}));
            ask("hopperUpper", at(hopperChest));
            ask("hopperLower", at(lowerChest));
            // The storage gate query: all 1000 records.
            HistoryQuery thousand = HistoryQuery.around(0, px + 700, gy, pz + 200, 600)
                    .only(HistoryAction.BREAK);
            // The thousand breaks were queued at x px+200 to px+1199 on one row at pz+200. A
            // radius of 600 around px+700 covers px+100 to px+1300, so all 1000 fall inside. The
            // limit is raised to 5000 so the query's own cap does not cut the count short.
            thousand.limit = 5000;
            ask("thousand", thousand);
        }
        catch (Throwable t)
        {
            serverFailure = String.valueOf(t);
        }
        serverDone = true;
    }

    // ------------------------------------------------------------- the checks ---

    private List<HistoryRecord> got(String key)
    {
        HistoryQuery.Result result = answers.get(key);
        // A missing answer becomes an empty list, so a check fails with "no record" rather than
        // throwing.
        return result == null ? Collections.<HistoryRecord>emptyList() : result.records;
    }

    private static HistoryRecord first(List<HistoryRecord> records, HistoryAction action)
    {
        for (HistoryRecord record : records) if (record.action == action) return record;
        return null;
    }

    private static int count(List<HistoryRecord> records, HistoryAction action)
    {
        int n = 0;
        for (HistoryRecord record : records) if (record.action == action) n++;
        return n;
    }

    private String name(HistoryRecord record)
    {
        return HistoryStore.active().dictionary().name(record.object);
    }

    private String user(HistoryRecord record)
    {
        return HistoryStore.active().dictionary().userName(record.user);
    }

    private static String describe(List<HistoryRecord> records)
    {
        StringBuilder sb = new StringBuilder();
        HistoryStore store = HistoryStore.active();
        for (HistoryRecord record : records)
        {
            if (sb.length() > 0) sb.append("; ");
            // One entry reads like "HOPPER #hopper minecraft:iron_ingot x-5"; the " xN" part is
            // left out when extra is 0.
            sb.append(record.action).append(' ').append(store.dictionary().userName(record.user))
                    .append(' ').append(store.dictionary().name(record.object))
                    .append(record.extra != 0 ? " x" + record.extra : "");
        }
        return sb.toString();
    }

    private void checkActions()
    {
        // Iterating a synchronizedList needs the list's own lock, because the server thread may be
        // adding lines at the same time.
        synchronized (serverLines)
        {
            for (String line : serverLines) report.add("  " + line);
            serverLines.clear();
        }
        if (serverFailure != null)
        {
            check("the server steps ran", false, serverFailure);
            // Cleared after reporting, so storageReport reports only later failures.
            serverFailure = null;
        }
        String me = player().func_70005_c_();

        // The chest break: the blob holds the contents.
        List<HistoryRecord> chest = got("chestBreak");
        HistoryRecord chestBroken = first(chest, HistoryAction.BREAK);
        boolean contents = chestBroken != null && chestBroken.blob != null
                && chestBroken.blob.func_150297_b("Items", 9);   // func_150297_b = hasKey
        int diamonds = 0;
        if (contents)
        {
            // In NBT, type 9 is a list and type 10 a compound; the "Items" list holds one compound
            // per stack.
            NBTTagList items = chestBroken.blob.func_150295_c("Items", 10);
            for (int i = 0; i < items.func_74745_c(); i++)          // func_74745_c = tagCount
            {
                ItemStack stack = ItemStack.func_77949_a(items.func_150305_b(i)); // func_150305_b = getCompoundTagAt
                if (stack != null && stack.func_77973_b() == Items.field_151045_i) diamonds += stack.field_77994_a;
            }
        }
        check("a broken chest is recorded with its contents",
                chestBroken != null && name(chestBroken).equals("minecraft:chest")
                        && user(chestBroken).equals(me) && diamonds == 5,
                describe(chest) + (contents ? ", " + diamonds + " diamonds in the blob" : ", no blob"));

        check("a broken stone is recorded",
                first(got("stoneBreak"), HistoryAction.BREAK) != null
                        && name(first(got("stoneBreak"), HistoryAction.BREAK)).equals("minecraft:stone"),
                describe(got("stoneBreak")));

        HistoryRecord placed = first(got("stonePlace"), HistoryAction.PLACE);
        check("a placed stone is recorded through the item-use path",
                placed != null && name(placed).equals("minecraft:stone") && user(placed).equals(me),
                describe(got("stonePlace")));

        // The bed shows up twice: once per half.
        check("a bed gives one record per half", count(got("bed"), HistoryAction.PLACE) == 2,
                describe(got("bed")));

        // Container clicks: +32, -32, +10 diamonds, and an enchanted book +1 with its blob.
        List<HistoryRecord> clicks = got("container");
        int plus32 = 0, minus32 = 0, plus10 = 0, bookIn = 0;
        boolean bookEnchantInBlob = false;
        for (HistoryRecord record : clicks)
        {
            if (record.action != HistoryAction.CONTAINER) continue;
            String item = name(record);
            if (item.equals("minecraft:iron_ingot") && record.extra == 32) plus32++;
            if (item.equals("minecraft:iron_ingot") && record.extra == -32) minus32++;
            if (item.equals("minecraft:diamond") && record.extra == 10) plus10++;
            if (item.equals("minecraft:enchanted_book") && record.extra == 1)
            {
                bookIn++;
                bookEnchantInBlob = record.blob != null && record.blob.func_150297_b("tag", 10)
                        && record.blob.func_74775_l("tag").func_150297_b("StoredEnchantments", 9);
            }
        }
        check("the chest's clicks come out as +32 iron, -32 iron, +10 diamond and +1 book with its enchantment",
                plus32 == 1 && minus32 == 1 && plus10 == 1 && bookIn == 1 && bookEnchantInBlob,
                describe(clicks));
        check("opening the chest is recorded once", count(clicks, HistoryAction.OPEN) == 1,
                describe(clicks));

        // The double chest: one file, under the lower-ordered position.
        check("a double chest is filed under its lower-ordered half only",
                first(got("doubleB"), HistoryAction.CONTAINER) != null
                        && first(got("doubleB"), HistoryAction.CONTAINER).extra == 7
                        && first(got("doubleA"), HistoryAction.CONTAINER) == null,
                "B: " + describe(got("doubleB")) + " | A: " + describe(got("doubleA")));

        // TNT: lit by hand, and lit by redstone with the placer remembered or looked up.
        List<HistoryRecord> blast1 = got("tnt1");
        check("TNT lit by hand: an ignite record and every blown-up block charged to the player",
                first(blast1, HistoryAction.IGNITE) != null
                        && user(first(blast1, HistoryAction.IGNITE)).equals(me)
                        && count(blast1, HistoryAction.EXPLODE) > 5
                        && allBy(blast1, HistoryAction.EXPLODE, me),
                count(blast1, HistoryAction.EXPLODE) + " exploded, ignite "
                        + (first(blast1, HistoryAction.IGNITE) != null) + ", users " + users(blast1));
        check("TNT lit by redstone is charged to its placer (placement memory)",
                count(got("tnt2"), HistoryAction.EXPLODE) > 5
                        && allBy(got("tnt2"), HistoryAction.EXPLODE, me),
                count(got("tnt2"), HistoryAction.EXPLODE) + " exploded, users " + users(got("tnt2")));
        check("TNT lit after the memory was wiped is charged to its placer (file lookup)",
                count(got("tnt3"), HistoryAction.EXPLODE) > 5
                        && allBy(got("tnt3"), HistoryAction.EXPLODE, me),
                count(got("tnt3"), HistoryAction.EXPLODE) + " exploded, users " + users(got("tnt3")));
        check("a creeper's blast is charged to #creeper",
                count(got("creeper"), HistoryAction.EXPLODE) > 5
                        && allBy(got("creeper"), HistoryAction.EXPLODE, "#creeper"),
                count(got("creeper"), HistoryAction.EXPLODE) + " exploded, users "
                        + users(got("creeper")));

        // Water: empty and pick up leave a record on the same block.
        List<HistoryRecord> bucket = got("bucket");
        check("water poured and scooped up again are both recorded at the block",
                first(bucket, HistoryAction.BUCKET_EMPTY) != null
                        && name(first(bucket, HistoryAction.BUCKET_EMPTY)).equals("minecraft:water")
                        && first(bucket, HistoryAction.BUCKET_FILL) != null,
                describe(bucket));

        // KILL records, told apart by the victim's entity name.
        List<HistoryRecord> kills = got("kills");
        HistoryRecord cowKill = null, wolfKill = null, pigKill = null, sheepKill = null;
        for (HistoryRecord record : kills)
        {
            String victim = name(record);
            if (victim.equals("entity:Cow")) cowKill = record;
            if (victim.equals("entity:Wolf")) wolfKill = record;
            if (victim.equals("entity:Pig")) pigKill = record;
            if (victim.equals("entity:Sheep")) sheepKill = record;
        }
        check("a named cow killed by the player is recorded with its name",
                cowKill != null && user(cowKill).equals(me)
                        && cowKill.blob != null && "Bessie".equals(cowKill.blob.func_74779_i("CustomName")),
                describe(kills));
        check("a tamed wolf killed by a zombie is charged to #zombie, with its owner in the details",
                wolfKill != null && user(wolfKill).equals("#zombie")
                        && wolfKill.blob != null && !wolfKill.blob.func_74779_i("OwnerUUID").isEmpty(),
                wolfKill == null ? "no wolf" : user(wolfKill) + ", owner "
                        + (wolfKill.blob == null ? "-" : wolfKill.blob.func_74779_i("OwnerUUID")));
        // The pig must have a KILL record; the sheep, killed without a killer, must have none.
        check("a plain pig killed by the player counts, a sheep that just died does not",
                pigKill != null && sheepKill == null,
                describe(kills));

        // Hanging entities. The frame: put in, knocked, then taken down.
        List<HistoryRecord> frame = got("frame");
        check("an item frame: diamond put in, knocked out, then the frame taken down",
                first(frame, HistoryAction.HANGING_PUT) != null
                        && name(first(frame, HistoryAction.HANGING_PUT)).equals("minecraft:diamond")
                        && first(frame, HistoryAction.HANGING_TAKE) != null
                        && first(frame, HistoryAction.HANGING_BREAK) != null
                        && name(first(frame, HistoryAction.HANGING_BREAK)).equals("entity:ItemFrame"),
                describe(frame));

        // The painting: taken down.
        check("a painting taken down is recorded",
                first(got("painting"), HistoryAction.HANGING_BREAK) != null
                        && name(first(got("painting"), HistoryAction.HANGING_BREAK)).equals("entity:Painting"),
                describe(got("painting")));

        // The canvas: any entity name with "canvas" in it.
        HistoryRecord canvasBreak = null;
        // A canvas record is accepted under any entity name containing "canvas", and the last such
        // record wins.
        for (HistoryRecord record : got("canvas"))
            if (record.action == HistoryAction.HANGING_BREAK && name(record).startsWith("entity:")
                    && name(record).toLowerCase(Locale.ROOT).contains("canvas"))
                canvasBreak = record;
        check("a canvas taken down is recorded", canvasBreak != null, describe(got("canvas")));

        // The fall: a frame whose wall goes away, charged to #fell.
        HistoryRecord fell = first(got("fell"), HistoryAction.HANGING_BREAK);
        check("a frame whose wall went is charged to #fell",
                fell != null && user(fell).equals("#fell"), describe(got("fell")));

        // Items: the apples dropped and the bread picked up.
        List<HistoryRecord> items = got("items");
        HistoryRecord drop = first(items, HistoryAction.DROP);
        HistoryRecord pickup = null;
        // Only a bread pickup counts, so other pickups near the player do not stand in for it.
        for (HistoryRecord record : items)
            if (record.action == HistoryAction.PICKUP && name(record).equals("minecraft:bread")) pickup = record;
        check("7 apples dropped and 5 bread picked up are recorded at the player",
                drop != null && name(drop).equals("minecraft:apple") && drop.extra == 7
                        && pickup != null && name(pickup).equals("minecraft:bread") && pickup.extra == 5,
                describe(items));

        // Sign: a PLACE and a SIGN with the lines.
        List<HistoryRecord> sign = got("sign");
        boolean lines = false;
        // The lines are a list of type 8, strings; only the first two carry text.
        for (HistoryRecord written : sign)
            if (written.action == HistoryAction.SIGN && written.blob != null
                    && written.blob.func_150297_b("Lines", 9)
                    && "Hej".equals(written.blob.func_150295_c("Lines", 8).func_150307_f(0))
                    && "BTB".equals(written.blob.func_150295_c("Lines", 8).func_150307_f(1)))
                lines = true;
        check("a sign placed and written: the placement and the lines",
                first(sign, HistoryAction.PLACE) != null && lines, describe(sign));

        // Lever and door.
        check("a lever used is recorded",
                first(got("lever"), HistoryAction.INTERACT) != null
                        && name(first(got("lever"), HistoryAction.INTERACT)).equals("minecraft:lever"),
                describe(got("lever")));
        // Both door halves together must give exactly one PLACE record.
        check("a door placed (two halves) and opened is recorded",
                count(got("door"), HistoryAction.PLACE) == 1
                        && first(got("door"), HistoryAction.INTERACT) != null,
                describe(got("door")));

        // Words: chat, and the commands with the login password redacted.
        List<HistoryRecord> words = got("words");
        HistoryRecord said = null, login = null, tps = null;
        for (HistoryRecord record : words)
        {
            String text = record.blob == null ? "" : record.blob.func_74779_i("Text");
            if (record.action == HistoryAction.CHAT && text.equals("hej historik")) said = record;
            if (record.action == HistoryAction.COMMAND && text.startsWith("/login")) login = record;
            if (record.action == HistoryAction.COMMAND && text.equals("/tps")) tps = record;
        }
        // login is set only from a record whose blob held the text, so login.blob is never null
        // here.
        check("chat is recorded, and a login command with its password redacted",
                said != null && tps != null && login != null
                        && login.blob.func_74779_i("Text").equals("/login ***"),
                words.size() + " word records: "
                        + (login == null ? "no login" : login.blob.func_74779_i("Text")));

        // Fire: the burn is charged to #fire.
        HistoryRecord burnt = first(got("plank"), HistoryAction.BURN);
        check("a plank burnt by fire is charged to #fire",
                burnt != null && user(burnt).equals("#fire")
                        && name(burnt).equals("minecraft:planks"),
                describe(got("plank")));

        // Water: the flow away from the torch is charged to #water.
        HistoryRecord washed = first(got("torch"), HistoryAction.FLOW);
        check("a torch washed away is charged to #water",
                washed != null && user(washed).equals("#water")
                        && name(washed).equals("minecraft:torch"),
                describe(got("torch")));

        // Pistons: out at the old spot, in at the new spot, both times.
        check("a sticky piston: the block moved out and back in at both spots",
                count(got("pistonFrom"), HistoryAction.PISTON_OUT) == 1
                        && count(got("pistonFrom"), HistoryAction.PISTON_IN) == 1
                        && count(got("pistonTo"), HistoryAction.PISTON_IN) == 1
                        && count(got("pistonTo"), HistoryAction.PISTON_OUT) == 1
                        && name(first(got("pistonTo"), HistoryAction.PISTON_IN)).equals("minecraft:sandstone"),
                "from: " + describe(got("pistonFrom")) + " | to: " + describe(got("pistonTo")));

        // Hoppers: the iron taken from one chest and put into the other.
        HistoryRecord pulled = first(got("hopperUpper"), HistoryAction.HOPPER);
        HistoryRecord pushed = first(got("hopperLower"), HistoryAction.HOPPER);
        check("a hopper's minute: -5 iron from the chest above, +5 into the chest below, by #hopper",
                pulled != null && pulled.extra == -5 && user(pulled).equals("#hopper")
                        && pushed != null && pushed.extra == 5,
                "upper: " + describe(got("hopperUpper")) + " | lower: " + describe(got("hopperLower")));

        // The storage gate: 1000 block breaks queued in under 100 ms, all found by the query.
        check("a thousand records queued in under 100 ms and all found",
                thousandMillis < 100 && got("thousand").size() == 1000,
                thousandMillis + " ms, " + got("thousand").size() + " found");
        HistoryQuery.Result thousand = answers.get("thousand");
        report.add("  the thousand-record lookup read "
                + (thousand == null ? "?" : thousand.filesRead + " files, " + thousand.bytesRead + " bytes in "
                + thousand.millis + " ms"));
    }

    /**
     * An empty match counts as true. For that reason every caller pairs it with a count of more
     * than 5 EXPLODE records.
     */
    private boolean allBy(List<HistoryRecord> records, HistoryAction action, String who)
    {
        for (HistoryRecord record : records)
            if (record.action == action && !user(record).equals(who)) return false;
        return true;
    }

    private String users(List<HistoryRecord> records)
    {
        Set<String> names = new TreeSet<String>();
        for (HistoryRecord record : records) names.add(user(record));
        return names.toString();
    }

    // ------------------------------------------------------------ the inspector ---

    /**
     * Two inspector clicks on the chest, on the server thread: a left click (answers, leaves the
     * chest standing) and a right click that is swallowed (answers, does not open the chest).
     */
    private void inspectorClicks()
    {
        try
        {
            EntityPlayerMP player = player();
            WorldServer world = (WorldServer) player.field_70170_p;
            // Read from the earlier "container" answer. storageTornFile compares it with a fresh
            // lookup to show that the inspector added no OPEN record.
            openCountBeforeInspect = count(got("container"), HistoryAction.OPEN);
            player.field_71134_c.func_73074_a(container[0], container[1], container[2], 1);  // func_73074_a = onBlockClicked
            chestStandsAfterInspect = world.func_147439_a(container[0], container[1], container[2]) == Blocks.field_150486_ae;
            // A right click on the inspected chest: swallowed, nothing opens.
            player.field_71134_c.func_73078_a(player, world, null,
                    container[0], container[1], container[2], 1, 0.5f, 1.0f, 0.5f);
            // A chest container in the open-container field after the right click means the click
            // was not swallowed.
            openedAfterInspect = player.field_71070_bA instanceof ContainerChest;
            player.func_71053_j();
        }
        catch (Throwable t)
        {
            serverFailure = String.valueOf(t);
        }
        serverDone = true;
    }

    private void inspectorChecks()
    {
        synchronized (serverLines)
        {
            for (String line : serverLines) report.add("  " + line);
            serverLines.clear();
        }
        String text = chatSince(chatMark);
        check("an inspector left click shows the chest's history and leaves the chest standing",
                text.contains("+32") && text.contains("opened") && chestStandsAfterInspect,
                text.replace('\n', ' '));
        // indexOf and lastIndexOf differ only when the header appears at least twice. With no
        // header both are -1 and equal, so the check fails.
        check("an inspector right click answers too and does not open the chest",
                text.indexOf("History at") != text.lastIndexOf("History at") && !openedAfterInspect,
                "two headers " + (text.indexOf("History at") != text.lastIndexOf("History at"))
                        + ", opened " + openedAfterInspect);
        // The inspector's clicks must not add an opening record; checked in storageTornFile.
        ask("containerAgain", at(container));
    }

    // ------------------------------------------------------------ recovery etc. ---

    private void lookAtSign()
    {
        // Aims the player at the sign and notes which block the command sees as looked at.
        EntityPlayerMP player = player();
        double dx = signPos[0] + 0.5 - player.field_70165_t;
        double dz = signPos[2] + 0.5 - player.field_70161_v;
        double dy = signPos[1] + 0.5 - (player.field_70163_u + player.func_70047_e());
        double flat = Math.sqrt(dx * dx + dz * dz);
        // The yaw is given in degrees: a sign due south (dz > 0, dx = 0) gives 0, and one due east
        // (dx > 0, dz = 0) gives atan2(-dx, 0) = -90.
        player.field_70177_z = (float) (Math.atan2(-dx, dz) * 180.0 / Math.PI);
        // A sign below eye level has dy < 0, which gives a positive pitch, that is, looking down.
        player.field_70125_A = (float) -(Math.atan2(dy, flat) * 180.0 / Math.PI);
        // This task sets no serverDone. Step 11 relies only on its 25-tick wait before the next
        // entry.
        lookedAt = HistoryCommand.lookedAtForTest(player);
        serverLines.add("looking at " + (lookedAt == null ? "nothing" : lookedAt[0] + "," + lookedAt[1] + "," + lookedAt[2])
                + ", sign at " + signPos[0] + "," + signPos[1] + "," + signPos[2]);
    }

    /** Tears the region file, writes one more record and looks it up again. */
    private void storageTornFile()
    {
        try
        {
            HistoryStore store = HistoryStore.active();
            EntityPlayerMP player = player();
            WorldServer world = (WorldServer) player.field_70170_p;
            // The inspector's clicks must not have added an opening.
            check("the inspector's clicks were not recorded as an opening",
                    count(got("containerAgain"), HistoryAction.OPEN) == openCountBeforeInspect,
                    describe(got("containerAgain")));

            // The queue is flushed and the files closed before the tear. That way the 17 bytes
            // land after every record already queued, and no open handle can write over them
            // afterwards.
            store.flush(3000);
            store.closeFilesNow(3000);
            String day = HistoryStore.dayKey(System.currentTimeMillis());
            // Region files are named by the position shifted right by 9, so each file covers a
            // 512-block square. The arithmetic shift rounds toward negative infinity: px 1000
            // gives r.1, px 511 gives r.0 and px -5 gives r.-1.
            tornFile = new File(new File(new File(store.directory(), day), "DIM0"),
                    "r." + (px >> 9) + "." + (pz >> 9) + ".bin");
            long before = tornFile.length();
            // Seventeen bytes is less than one 40-byte record, so after this write the file length
            // is no longer a multiple of 40 until the store cuts the partial tail away.
            try (RandomAccessFile raf = new RandomAccessFile(tornFile, "rw"))
            {
                raf.seek(raf.length());
                raf.write(new byte[17]);   // half a record, as after a crash
            }
            serverLines.add("region file " + tornFile.getName() + ": " + before
                    + " bytes, torn to " + tornFile.length());

            // New facts after the tear: one more break, the file must heal on write.
            HistoryRecorder.blockBroken(player, world, px + 1, gy + 20, pz + 1, Blocks.field_150359_w, 0);
            // Flush and close a second time, so the length read next is the length on disk after
            // the new record went through the torn file.
            store.flush(3000);
            store.closeFilesNow(3000);
            tornLengthAfter = tornFile.length();
            ask("afterTorn", HistoryQuery.at(0, px + 1, gy + 20, pz + 1));
        }
        catch (Throwable t)
        {
            serverFailure = String.valueOf(t);
            for (StackTraceElement frame : t.getStackTrace()) serverLines.add("    at " + frame);
        }
        serverDone = true;
    }

    /** Prune, the queue full, and a world reopen. */
    private void storagePruneOverflowReopen()
    {
        try
        {
            HistoryStore store = HistoryStore.active();
            // Prune: plant day folders, run the pruning now.
            long dayMillis = TimeUnit.DAYS.toMillis(1);
            // The two planted folders lie on either side of the pruning age: 100 days back must
            // go, 89 days back must stay.
            pruneOld = HistoryStore.dayKey(System.currentTimeMillis() - 100 * dayMillis);
            pruneKept = HistoryStore.dayKey(System.currentTimeMillis() - 89 * dayMillis);
            File old = new File(new File(store.directory(), pruneOld), "DIM0");
            File kept = new File(new File(store.directory(), pruneKept), "DIM0");
            old.mkdirs();
            kept.mkdirs();
            new File(old, "r.0.0.bin").createNewFile();
            new File(kept, "r.0.0.bin").createNewFile();
            store.pruneNow(3000);
            pruneOldGone = !new File(store.directory(), pruneOld).exists();
            pruneKeptStays = new File(store.directory(), pruneKept).isDirectory();
            // File.delete removes only empty directories, so the planted file goes first, then
            // DIM0, then the day folder.
            new File(kept, "r.0.0.bin").delete();
            kept.delete();
            new File(store.directory(), pruneKept).delete();

            // The queue full: offers without a writer must drop, not stall, and the counters
            // must agree with what got written afterwards.
            HistoryStore.Status base = store.status();
            overflowBaseline = base.written;
            store.pauseWriterForTest(true);
            long started = System.nanoTime();
            // The writer is paused, so nothing drains the queue and offers beyond its size must be
            // dropped. The 70,000 positions are laid out 500 to a row: i = 69,999 lands at x
            // offset 499 and z offset 139, thousands of blocks from the other test areas.
            for (int i = 0; i < 70_000; i++)   // more than the queue holds
            {
                store.record(new HistoryRecord(System.currentTimeMillis(), 0,
                        px + 5000 + (i % 500), gy, pz + 5000 + (i / 500), HistoryAction.BREAK,
                        userId, chestNameId, 0, 0));
            }
            overflowMillis = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - started);
            // The writer is resumed before the flush; while it stays paused nothing would empty
            // the queue for the flush to wait on.
            store.pauseWriterForTest(false);
            store.flush(10_000);
            HistoryStore.Status after = store.status();
            // All three counts are differences from the snapshot taken before the loop, so records
            // from earlier steps do not count. storageReport then expects recorded == 70,000 and
            // written + dropped == recorded.
            overflowDropped = after.dropped - base.dropped;
            overflowRecorded = after.recorded - base.recorded;
            overflowWrittenAfter = after.written - base.written;
            diskBytes = store.diskBytes();

            // World reopen: close the session, open a new one on the same directory, the same
            // block still answers, and the dictionary found its names again.
            File worldRoot = DimensionManager.getCurrentSaveRootDirectory();
            // The session is ended and begun again on the same save root, so the dictionary and
            // the earlier records must come back from disk alone.
            HistoryStore.endSession(5000);
            HistoryStore.beginSession(worldRoot);
            HistoryStore reopened = HistoryStore.active();
            // A missing store gives -1, which never equals a real id, so the reopen check fails.
            // The ask below then throws on the missing store, and the catch records that.
            reopenedChestNameId = reopened == null ? -1
                    : reopened.dictionary().nameId("minecraft:chest");
            ask("afterReopen", at(container));
        }
        catch (Throwable t)
        {
            serverFailure = String.valueOf(t);
            for (StackTraceElement frame : t.getStackTrace()) serverLines.add("    at " + frame);
        }
        serverDone = true;
    }

    private void storageReport()
    {
        synchronized (serverLines)
        {
            for (String line : serverLines) report.add("  " + line);
            serverLines.clear();
        }
        if (serverFailure != null) check("the storage steps ran", false, serverFailure);

        // All three conditions must hold: the file exists, its length is whole 40-byte records,
        // and the break written after the tear is found.
        check("a torn file is cut to whole records and used again",
                tornLengthAfter > 0
                        && tornLengthAfter % 40L == 0   // 40 bytes per record
                        && first(got("afterTorn"), HistoryAction.BREAK) != null,
                tornFile + " is " + tornLengthAfter + " bytes; found " + got("afterTorn").size());
        check("pruning removes a 100-day-old folder and keeps an 89-day-old one",
                pruneOldGone && pruneKeptStays,
                pruneOld + " gone " + pruneOldGone + ", " + pruneKept + " kept " + pruneKeptStays);
        check("a full queue drops records instead of stalling, and the counters agree",
                overflowMillis < 3000 && overflowDropped > 0
                        && overflowRecorded == 70_000
                        && overflowWrittenAfter + overflowDropped == overflowRecorded,
                overflowMillis + " ms for 70000 offers, " + overflowDropped + " dropped, "
                        + overflowWrittenAfter + " written");
        check("the reopened session loads the same name ids and finds the earlier records",
                reopenedChestNameId == chestNameId
                        && first(got("afterReopen"), HistoryAction.OPEN) != null,
                "chest id " + chestNameId + " -> " + reopenedChestNameId + ", found "
                        + got("afterReopen").size());
        // For example, 2,097,152 bytes prints as "2.00 MB".
        report.add(String.format(Locale.ROOT, "  disk: %.2f MB for this run", diskBytes / 1048576.0));
    }

    // ------------------------------------------------------------ server mode ---

    /**
     * The server-mode chain: join the dev server on this machine (up to 30 tries), then real
     * packets: place blocks by right click, break one, open the chest and move iron in and out,
     * and check the answers of the /btb commands on the same server.
     */
    private void advanceServer()
    {
        switch (step)
        {
            case 0:
                if (!(mc.field_71462_r instanceof GuiMainMenu) || ++menuTicks < 40) return;
                joinTries++;
                FMLClientHandler.instance().setupServerList();
                FMLClientHandler.instance().connectToServer(new GuiMainMenu(),
                        new ServerData("dev server", "127.0.0.1:25565"));
                next(0);
                break;
            case 1:
                if (mc.field_71441_e != null && mc.field_71439_g != null && mc.field_71462_r == null)
                {
                    report.add("--- connected on try " + joinTries);
                    // Far from spawn, where placing blocks is not blocked.
                    bx = MathHelper.func_76128_c(mc.field_71439_g.field_70165_t) + 3000 + new Random().nextInt(40) * 64;
                    bz = MathHelper.func_76128_c(mc.field_71439_g.field_70161_v);
                    String setup[] = {"/gamemode 1", "/time set 6000", "/weather clear", "/clear"};
                    for (String command : setup) mc.field_71439_g.func_71165_d(command);
                    mc.field_71439_g.func_71165_d(String.format(Locale.ROOT,
                            "/tp %d.5 100 %d.5", bx, bz));
                    next(100);
                }
                else if (mc.field_71462_r instanceof GuiDisconnected)
                {
                    // Gives up after 30 failed joins and writes the report instead of retrying for
                    // ever.
                    if (joinTries >= 30)
                    {
                        report.add("could not connect after " + joinTries + " tries");
                        finish();
                        return;
                    }
                    mc.func_147108_a(new GuiMainMenu());
                    step = 0;
                    wait = 40;
                    // menuTicks starts above 40, so the `++menuTicks < 40` gate in step 0 passes
                    // at once. The retry therefore comes after the 40-tick wait alone, about two
                    // seconds.
                    menuTicks = 100;   // no extra menu delay: retry right after the wait
                }
                break;
            case 2:
                // Wait until the player has landed after the teleport before reading the position,
                // then give the items to the player.
                if (mc.field_71439_g.field_70163_u > 60 || !mc.field_71439_g.field_70122_E) return;
                // This is reached only once the player stands on ground at y 60 or lower. A
                // landing higher up keeps step 2 waiting until the watchdog ends the run.
                gy = MathHelper.func_76128_c(mc.field_71439_g.field_70121_D.field_72338_b);
                px = MathHelper.func_76128_c(mc.field_71439_g.field_70165_t);
                pz = MathHelper.func_76128_c(mc.field_71439_g.field_70161_v);
                String me = mc.field_71439_g.func_70005_c_();
                String items[] = {"minecraft:chest 1", "minecraft:stone 16", "minecraft:iron_ingot 32"};
                for (String item : items) mc.field_71439_g.func_71165_d("/give " + me + " " + item);
                next(40);
                break;
            case 3:
            {
                int chestSlot = hotbarSlot(Blocks.field_150486_ae);
                int stoneSlot = hotbarSlot(Blocks.field_150348_b);
                check("the server gave the chest and the stone", chestSlot >= 0 && stoneSlot >= 0,
                        "slots " + chestSlot + ", " + stoneSlot);
                if (chestSlot >= 0 && stoneSlot >= 0)
                {
                    srvChest = new int[]{px + 2, gy, pz};
                    srvStone = new int[]{px + 4, gy, pz};
                    // Real clicks on the dev server: the chest and the stone each on the floor's
                    // top face. Every block change goes over the wire.
                    mc.field_71439_g.field_71071_by.field_70461_c = chestSlot;
                    // Each right click below is sent only after the slot change, so the server
                    // places the item just selected.
                    mc.field_71442_b.func_78765_e();   // tells the server about the slot
                    clientRightClick(srvChest[0], srvChest[1] - 1, srvChest[2], 1);
                    mc.field_71439_g.field_71071_by.field_70461_c = stoneSlot;
                    mc.field_71442_b.func_78765_e();
                    clientRightClick(srvStone[0], srvStone[1] - 1, srvStone[2], 1);
                    next(20);
                }
                else step = 20;   // without the items nothing else can run
                break;
            }
            case 4:
                check("the client sees the placed chest and stone",
                        mc.field_71441_e.func_147439_a(srvChest[0], srvChest[1], srvChest[2]) == Blocks.field_150486_ae
                                && mc.field_71441_e.func_147439_a(srvStone[0], srvStone[1], srvStone[2]) == Blocks.field_150348_b,
                        mc.field_71441_e.func_147439_a(srvChest[0], srvChest[1], srvChest[2]) + " / "
                                + mc.field_71441_e.func_147439_a(srvStone[0], srvStone[1], srvStone[2]));
                // A real break by left click on the stone.
                mc.field_71442_b.func_78743_b(srvStone[0], srvStone[1], srvStone[2], 1);
                // A real opening by right click on the chest, with the iron in hand.
                mc.field_71439_g.field_71071_by.field_70461_c = hotbarSlotOf(Items.field_151042_j);
                // hotbarSlotOf falls back to slot 0, so without iron the click still happens, with
                // whatever slot 0 holds.
                mc.field_71442_b.func_78765_e();
                clientRightClick(srvChest[0], srvChest[1], srvChest[2], 1);
                next(20);
                break;
            case 5:
            {
                boolean open = mc.field_71439_g.field_71070_bA instanceof ContainerChest;
                check("the chest opened over the wire", open, String.valueOf(mc.field_71439_g.field_71070_bA));
                if (open)   // shift-click the iron into the chest: +32
                {
                    int ironSlot = hotbarSlotOf(Items.field_151042_j);
                    // The container uses the same layout over the wire, where hotbar slots start
                    // at 54: iron in hotbar slot 2 is clicked as slot 56.
                    mc.field_71442_b.func_78753_a(mc.field_71439_g.field_71070_bA.field_75152_c,
                            54 + ironSlot, 0, 1, mc.field_71439_g);
                }
                next(10);
                break;
            }
            case 6:
                // Take the iron back out: -32.
                if (mc.field_71439_g.field_71070_bA instanceof ContainerChest)
                    mc.field_71442_b.func_78753_a(mc.field_71439_g.field_71070_bA.field_75152_c, 0, 0, 1, mc.field_71439_g);
                next(10);
                break;
            case 7:
            {
                mc.field_71439_g.func_71053_j();
                chatMark = chat.size();
                mc.field_71439_g.func_71165_d("/btb lookup r:10");
                next(40);
                break;
            }
            case 8:
            {
                String said = chatSince(chatMark);
                check("/btb lookup on the dedicated server lists the place, the break, the opening and the iron both ways",
                        said.contains("placed") && said.contains("broke") && said.contains("opened")
                                && said.contains("+32") && said.contains("-32"),
                        said.replace('\n', ' '));
                // The inspector, then a real click on the chest over the wire.
                chatMark = chat.size();
                mc.field_71439_g.func_71165_d("/btb inspect");
                next(20);
                break;
            }
            case 9:
                check("/btb inspect answers on the dedicated server",
                        chatSince(chatMark).contains("Inspector mode on"), lastChat());
                // A left click on the chest: the server looks the block up and answers in chat.
                chatMark = chat.size();
                mc.field_71442_b.func_78743_b(srvChest[0], srvChest[1], srvChest[2], 1);
                next(40);
                break;
            case 10:
            {
                String shown = chatSince(chatMark);
                check("an inspector click over the wire shows the chest's history and the chest is still there",
                        shown.contains("History at") && shown.contains("+32")
                                && mc.field_71441_e.func_147439_a(srvChest[0], srvChest[1], srvChest[2]) == Blocks.field_150486_ae,
                        shown.replace('\n', ' ') + " | block "
                                + mc.field_71441_e.func_147439_a(srvChest[0], srvChest[1], srvChest[2]));
                mc.field_71439_g.func_71165_d("/btb inspect");   // off again
                // The mark is taken after "inspect off" is sent, so that reply may also show up in
                // the text read next; the check only looks for the status phrase.
                chatMark = chat.size();
                mc.field_71439_g.func_71165_d("/btb history status");
                next(40);
                break;
            }
            case 11:
            {
                String said = chatSince(chatMark);
                check("/btb history status answers on the dedicated server",
                        said.contains("recorded this session"), said.replace('\n', ' '));
                // /btb who needs the player to be looking at the block: aim before asking.
                double dx = srvChest[0] + 0.5 - mc.field_71439_g.field_70165_t;
                double dz = srvChest[2] + 0.5 - mc.field_71439_g.field_70161_v;
                double dy = srvChest[1] + 0.5 - (mc.field_71439_g.field_70163_u + mc.field_71439_g.func_70047_e());
                mc.field_71439_g.field_70177_z = (float) (Math.atan2(-dx, dz) * 180.0 / Math.PI);
                mc.field_71439_g.field_70125_A = (float) -(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)) * 180.0 / Math.PI);
                // The ten-tick wait lets the new rotation reach the server with the player's
                // movement updates before /btb who asks what is being looked at.
                next(10);
                break;
            }
            case 12:
                chatMark = chat.size();
                mc.field_71439_g.func_71165_d("/btb who");
                next(40);
                break;
            case 13:
            {
                String said = chatSince(chatMark);
                check("/btb who on the dedicated server shows the chest's history",
                        said.contains("opened") && said.contains("+32"), said.replace('\n', ' '));
                // A rollback of the break within the last hour, over the wire.
                chatMark = chat.size();
                mc.field_71439_g.func_71165_d("/btb rollback t:1h r:10 a:break");
                next(40);
                break;
            }
            case 14:
            {
                String preview = chatSince(chatMark);
                // The preview must count exactly one block: the stone broken in step 4.
                check("/btb rollback on the dedicated server previews the dug stone",
                        preview.contains("Rollback preview") && preview.contains("1 blocks to put back"),
                        preview.replace('\n', ' '));
                chatMark = chat.size();
                mc.field_71439_g.func_71165_d("/btb rollback confirm");
                next(40);
                break;
            }
            case 15:
            {
                String said = chatSince(chatMark);
                check("the rollback over the wire puts the stone back and the client sees it",
                        said.contains("Rollback done") && said.contains("1 of 1 applied")
                                && mc.field_71441_e.func_147439_a(srvStone[0], srvStone[1], srvStone[2]) == Blocks.field_150348_b,
                        said.replace('\n', ' ')
                                + " | block " + mc.field_71441_e.func_147439_a(srvStone[0], srvStone[1], srvStone[2]));
                // Skips the unused step numbers 16 to 19 and goes straight to the cleanup.
                step = 20;   // clean up
                break;
            }
            case 20:
                for (String command : new String[]{"/clear", "/gamemode 0"}) mc.field_71439_g.func_71165_d(command);
                next(20);
                break;
            default:
                finish();
                break;
        }
    }

    /**
     * Searches the hotbar only (slots 0 to 8) and returns -1 when the block is not there.
     */
    private int hotbarSlot(Block block)
    {
        for (int i = 0; i < 9; i++)
        {
            ItemStack stack = mc.field_71439_g.field_71071_by.func_70301_a(i);
            if (stack != null && stack.func_77973_b() == Item.func_150898_a(block)) return i;
        }
        return -1;
    }

    /**
     * Unlike hotbarSlot, this returns 0 rather than -1 when nothing matches, so the result can
     * always be used as a slot.
     */
    private int hotbarSlotOf(Item item)
    {
        for (int i = 0; i < 9; i++)
        {
            ItemStack stack = mc.field_71439_g.field_71071_by.func_70301_a(i);
            if (stack != null && stack.func_77973_b() == item) return i;
        }
        return 0;
    }

    private void clientRightClick(int x, int y, int z, int side)
    {
        // The hit point is the top-face centre for side 1 and mid-height for any other side.
        mc.field_71442_b.func_78760_a(mc.field_71439_g, mc.field_71441_e, mc.field_71439_g.func_70694_bm(),
                x, y, z, side, Vec3.func_72443_a(x + 0.5, y + (side == 1 ? 1.0 : 0.5), z + 0.5));
    }

    /** Runs a task on the server thread. */
    private static void onServer(Runnable task)
    {
        // Only queues the task; the client thread carries on, and steps learn it has finished
        // through serverDone or pending.
        ServerThreadUtil.addScheduledTask(task);
    }

    private String chatSince(int mark)
    {
        StringBuilder sb = new StringBuilder();
        synchronized (chat)
        {
            // A mark at or past the end gives an empty string.
            for (int i = mark; i < chat.size(); i++) sb.append(chat.get(i)).append('\n');
        }
        return sb.toString();
    }

    private String lastChat()
    {
        synchronized (chat) { return chat.isEmpty() ? "(no chat)" : chat.get(chat.size() - 1); }
    }

    // ----------------------------------------------------------------- plumbing ---

    private void check(String what, boolean ok, String detail)
    {
        if (ok) passed++; else failed++;
        // An empty detail leaves out the parentheses.
        report.add((ok ? "PASS " : "FAIL ") + what + (detail.isEmpty() ? "" : " (" + detail + ")"));
    }

    /**
     * next(0) runs the next step on the very next END tick; next(40) skips 40 ticks first.
     */
    private void next(int ticks) { step++; wait = ticks; }

    private void finish()
    {
        // A step of -1 makes onClientTick return at once from now on, so finish runs only once.
        step = -1;
        // Only step 2 of local mode changed these switches. In server mode the saved values were
        // never filled in.
        if (!serverMode)
        {
            ModConfig.historyLogPistons = savedPistons;   // restore the test's switch flips
            ModConfig.historyLogHoppers = savedHoppers;
        }
        if (savedDifficulty != null) mc.field_71474_y.field_74318_M = savedDifficulty;
        // The tally goes to the top of the report, above the lines added during the run.
        report.add(0, "RESULT: " + passed + " passed, " + failed + " failed");
        try
        {
            PrintWriter out = new PrintWriter(new OutputStreamWriter(
                    new FileOutputStream(new File(mc.field_71412_D, REPORT)), "UTF-8"));
            for (String line : report) out.println(line);
            out.close();
        }
        catch (IOException ignored)
        {
        }
        // The marker is removed so the next start does not run the test again; if it cannot be
        // deleted now, it is deleted at exit.
        if (!marker.delete()) marker.deleteOnExit();
        mc.func_71400_g(); // close the game
    }
}

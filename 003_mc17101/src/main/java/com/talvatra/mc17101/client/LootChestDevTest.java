/*
 * Runs an end-to-end check of loot-chest marking from the client tick. A step counter moves
 * forward whenever the wait countdown reaches zero. advance handles single player and
 * serverAdvance handles server mode; next sets the following step and its delay. Single player
 * stages hand their work to the server thread through server, and check records PASS or FAIL lines
 * into serverLines from either thread. Chat keys gathered by onChat are inspected in later steps,
 * because command replies arrive ticks after the commands are sent.
 */
package com.talvatra.mc17101.client;

import com.talvatra.mc17101.world.GickFootstepChest;
import com.talvatra.mc17101.world.NetherFortressLoot;
import com.talvatra.mc17101.world.loot.LootChests;
import com.talvatra.mc17101.world.loot.LootMark;
import com.talvatra.mc17101.world.loot.LootTableVersions;
import com.gtnewhorizon.gtnhlib.util.ServerThreadUtil;

import cpw.mods.fml.client.FMLClientHandler;
import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;
import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiDisconnected;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.client.gui.inventory.GuiChest;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.entity.item.EntityMinecartChest;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.inventory.IInventory;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.tileentity.TileEntityChest;
import net.minecraft.tileentity.TileEntityDispenser;
import net.minecraft.util.ChatComponentTranslation;
import net.minecraft.util.MathHelper;
import net.minecraft.util.Vec3;
import net.minecraft.util.WeightedRandomChestContent;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;
import net.minecraft.world.WorldSettings;
import net.minecraft.world.WorldType;
import net.minecraft.world.gen.feature.WorldGenDesertWells;
import net.minecraft.world.gen.feature.WorldGenDungeons;
import net.minecraft.world.gen.structure.StructureBoundingBox;
import net.minecraft.world.gen.structure.StructureComponent;
import net.minecraftforge.client.event.ClientChatReceivedEvent;
import net.minecraftforge.common.ChestGenHooks;
import net.minecraftforge.common.MinecraftForge;

/**
 * Runs the loot-chest checks inside the real game, driving the client tick by tick, and writes the
 * results to a report file in the game directory before shutting the game down.
 *
 * Runs only when the marker file exists in the game directory. If the file reads {@code server},
 * the client joins a dedicated server at 127.0.0.1:25565 and checks the commands there; otherwise
 * a creative single player world is created and tested against the integrated server.
 */
@SideOnly(Side.CLIENT)
public final class LootChestDevTest {

    /**
     * Both names are resolved against field_71412_D of the Minecraft instance. The marker gates
     * registration and is deleted in finish. The report file is overwritten on each run.
     */
    private static final String MARKER = "btb_lootchest_devtest.txt";
    private static final String REPORT = "btb_lootchest_report.txt";

    private final Minecraft mc = Minecraft.func_71410_x();
    private final File marker;
    /**
     * Lines for the report file. Exceptions caught on the client tick go straight here; finish
     * appends serverLines and puts the result line first.
     */
    private final List<String> report = new ArrayList<String>();
    /**
     * Written from the server thread (check, server) and from the client thread, hence a
     * copy-on-write list. Its lines move into report only in finish.
     */
    private final List<String> serverLines = new CopyOnWriteArrayList<String>();
    /**
     * Written by onChat and read by the client-tick steps. Steps clear it before sending the
     * commands whose replies they inspect.
     */
    private final List<String> chatKeys = new CopyOnWriteArrayList<String>();
    /**
     * step is the current stage and is -1 once finished. wait counts client ticks still to skip.
     * menuTicks counts ticks spent on the main menu before step 0 acts. passed and failed tally
     * check results.
     */
    private int step, wait, menuTicks, passed, failed;

    /**
     * Containers built by generate and reused by later stages, which reopen them and read their
     * marks. They hold values only after step 2's task has run on the server thread.
     */
    private TileEntityChest chestA, chestB, chestC, chestE, double1, double2, well, gick, fortress, plain, stale;
    private TileEntityDispenser dispenser;
    private EntityMinecartChest cart;
    /**
     * Every chest found within four blocks of the dungeon centre at height gy. It stays empty if
     * none was placed.
     */
    private final List<TileEntityChest> realDungeon = new ArrayList<TileEntityChest>();
    /**
     * The player's floored block position when generate ran; every placed structure is offset from
     * it.
     */
    private int gx, gy, gz;

    private final boolean serverMode;
    /**
     * Connection attempts so far in server mode; serverAdvance gives up once this reaches 30.
     */
    private int joinTries;

    private LootChestDevTest(File marker, boolean serverMode) {
        this.marker = marker;
        this.serverMode = serverMode;
    }

    /**
     * Registers a test only when the marker file exists, on the FML bus for ticks and on the Forge
     * bus for chat. A read error leaves server mode off, so an unreadable marker still runs the
     * single player test. The text is trimmed, so "server" followed by a newline still selects
     * server mode.
     */
    public static void registerIfRequested() {
        File marker = new File(Minecraft.func_71410_x().field_71412_D, MARKER);
        if (!marker.isFile()) return;
        boolean serverMode = false;
        try { serverMode = new String(Files.readAllBytes(marker.toPath()), "UTF-8").trim().equals("server"); }
        catch (Exception ignored) {}
        LootChestDevTest test = new LootChestDevTest(marker, serverMode);
        FMLCommonHandler.instance().bus().register(test);
        MinecraftForge.EVENT_BUS.register(test);
    }

    /** Records the translation key of every translated chat line. */
    @SubscribeEvent
    public void onChat(ClientChatReceivedEvent event) {
        // Only ChatComponentTranslation messages carry a key; plain text replies are never
        // recorded, so every chat check is phrased as a key.
        if (event.message instanceof ChatComponentTranslation)
            chatKeys.add(((ChatComponentTranslation) event.message).func_150268_i());
    }

    /**
     * Acts only in the END phase, and not at all once finish has set step to -1. A nonzero wait
     * just counts down, so next(40) leaves 40 idle ticks between stages. Any throwable from a
     * stage goes into the report with its trace and ends the run at once.
     */
    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || step < 0) return;
        if (wait > 0) { wait--; return; }
        try { advance(); } catch (Throwable t) {
            report.add("EXCEPTION at step " + step + ": " + t);
            for (StackTraceElement e : t.getStackTrace()) report.add("    at " + e);
            finish();
        }
    }

    /** Joins the dedicated server, retrying while it cannot be reached, then opens a chest there and
     *  checks the replies to the /btb loot commands. */
    private void serverAdvance() {
        switch (step) {
            case 0:
                if (!(mc.field_71462_r instanceof GuiMainMenu)) return;
                // Waits 40 main-menu ticks before connecting. After a failed attempt menuTicks is
                // set to 100, so the retry needs no further menu ticks once its 40-tick wait ends.
                if (++menuTicks < 40) return;
                joinTries++;
                FMLClientHandler.instance().setupServerList();
                FMLClientHandler.instance().connectToServer(new GuiMainMenu(),
                        new ServerData("dev server", "127.0.0.1:25565"));
                // next(0) moves to step 1 with no pause; step 1 then polls every tick until the
                // world is in or a GuiDisconnected appears.
                next(0);
                break;
            case 1:
                // Counts as connected when a world and a player exist and no screen is open; 40
                // ticks then pass before the first command.
                if (mc.field_71441_e != null && mc.field_71439_g != null && mc.field_71462_r == null) next(40);
                else if (mc.field_71462_r instanceof GuiDisconnected) {
                    // After 30 failed tries the run ends with this line as its only result.
                    if (joinTries >= 30) { report.add("could not connect after " + joinTries + " tries"); finish(); return; }
                    // Back out and try again.
                    mc.func_147108_a(new GuiMainMenu());
                    // Returning to step 0 reconnects. With wait 40 and menuTicks already at 100,
                    // the next ++menuTicks gives 101, which is at least 40, so the retry comes 40
                    // ticks after the failure.
                    step = 0; wait = 40; menuTicks = 100;
                }
                break;
            case 2:
                mc.field_71439_g.func_71165_d("/gamemode 1");
                // Teleports to x between 6000 and 6255, y 5, z 6000. A new unseeded Random picks
                // the x offset, so the spot can differ between runs.
                mc.field_71439_g.func_71165_d("/tp @p " + (6000 + new Random().nextInt(256)) + " 5 " + 6000);
                next(80);
                break;
            case 3:
                // The chest goes two blocks along x from the player's floored position. The same
                // three coordinates are used to open it in step 4 and to clear it in step 6.
                chestX = MathHelper.func_76128_c(mc.field_71439_g.field_70165_t) + 2;
                chestY = MathHelper.func_76128_c(mc.field_71439_g.field_70121_D.field_72338_b);
                chestZ = MathHelper.func_76128_c(mc.field_71439_g.field_70161_v);
                mc.field_71439_g.func_71165_d("/setblock " + chestX + " " + chestY + " " + chestZ + " chest");
                next(30);
                break;
            case 4:
                // Calls func_78760_a on field_71442_b with the chest coordinates, side value 4 and
                // a hit vector half a block into the block. Step 5 then expects a GuiChest on
                // screen 30 ticks later.
                mc.field_71442_b.func_78760_a(mc.field_71439_g, mc.field_71441_e, null,
                        chestX, chestY, chestZ, 4, Vec3.func_72443_a(chestX, chestY + 0.5, chestZ + 0.5));
                next(30);
                break;
            case 5:
                check("a chest opens on a dedicated server with the loot hook in place",
                        mc.field_71462_r instanceof GuiChest, String.valueOf(mc.field_71462_r));
                mc.field_71439_g.func_71053_j();
                // Cleared before the three commands so that step 6 sees only their replies.
                chatKeys.clear();
                mc.field_71439_g.func_71165_d("/btb loot reroll");
                mc.field_71439_g.func_71165_d("/btb loot reroll dungeonChest");
                mc.field_71439_g.func_71165_d("/btb loot near 32");
                next(60);
                break;
            case 6: {
                // Counts table lines; at least 10 are required along with the header and the
                // reroll preview. The near command passes with either loot_none or
                // loot_near_header.
                int tables = 0;
                for (String key : chatKeys)
                    if (key.equals("commands.btb.loot_table_line")) tables++;
                check("/btb loot lists the tables, previews a reroll and answers near",
                        chatKeys.contains("commands.btb.loot_tables_header") && tables >= 10
                            && chatKeys.contains("commands.btb.loot_reroll_preview")
                            && (chatKeys.contains("commands.btb.loot_none")
                                || chatKeys.contains("commands.btb.loot_near_header")),
                        tables + " tables, keys " + chatKeys);
                // Remove the test chest and leave creative again.
                mc.field_71439_g.func_71165_d("/setblock " + chestX + " " + chestY + " " + chestZ + " air");
                mc.field_71439_g.func_71165_d("/gamemode 0");
                next(30);
                break;
            }
            // Any step past 6 ends the run.
            default:
                finish();
        }
    }

    private int chestX, chestY, chestZ;

    /**
     * Single player stages: create the world, wait for it, then four server-thread stages 20 to 30
     * ticks apart, then a chat check on the client. A stage that returns without calling next is
     * retried on the following tick.
     */
    private void advance() {
        if (serverMode) { serverAdvance(); return; }
        switch (step) {
            case 0:
                if (!(mc.field_71462_r instanceof GuiMainMenu)) return;
                if (++menuTicks < 40) return;
                // Fixed seed 7171 and creative mode, so every run starts from the same world. Any
                // save left by an earlier run is removed first so a new world is created.
                mc.func_71359_d().func_75800_d();
                mc.func_71359_d().func_75802_e("btblootchest");
                mc.func_71371_a("btblootchest", "btblootchest", new WorldSettings(7171L,
                        WorldSettings.GameType.CREATIVE, false, false, WorldType.field_77138_c).func_77166_b());
                next(0);
                break;
            case 1:
                // Ready once a world and a player exist and no screen is open; generation follows
                // 80 ticks later.
                if (mc.field_71441_e == null || mc.field_71439_g == null || mc.field_71462_r != null) return;
                next(80);
                break;
            case 2:
                // Steps 2 to 5 only schedule their work. Each later stage relies on the containers
                // and marks left by the ones before it.
                server(this::generate);
                next(20);
                break;
            case 3:
                server(this::openAndChange);
                next(20);
                break;
            case 4:
                server(this::rerolls);
                next(20);
                break;
            case 5:
                server(this::listingAndBreak);
                next(30);
                break;
            case 6:
                // Runs on the client 30 ticks after step 5 queued its commands, reading the keys
                // onChat collected since listingAndBreak cleared them.
                checkChat();
                next(1);
                break;
            default:
                finish();
        }
    }

    /**
     * Dimension 0 of the server reached through MinecraftServer.func_71276_C; in this mode that is
     * the integrated server in the same process.
     */
    private WorldServer world() { return MinecraftServer.func_71276_C().func_71218_a(0); }

    /**
     * The first entry of the server's player list, cast to EntityPlayerMP; the single player run
     * has only its own player.
     */
    private EntityPlayerMP player() {
        return (EntityPlayerMP) MinecraftServer.func_71276_C().func_71203_ab().field_72404_b.get(0);
    }

    /** Generates every kind of chest the hook has to cover, the way the game would. */
    private void generate() {
        WorldServer w = world();
        EntityPlayerMP p = player();
        gx = MathHelper.func_76128_c(p.field_70165_t);
        gy = MathHelper.func_76128_c(p.field_70121_D.field_72338_b);
        gz = MathHelper.func_76128_c(p.field_70161_v);

        // One seeded Random shared by the dungeon-style chests, the minecart, the dispenser and
        // the plain and stale chests. Each run therefore rolls the same contents, and reordering
        // these calls changes every roll after the change.
        Random rand = new Random(1013L);

        chestA = dungeonChest(w, gx + 3, gy, gz + 3, rand);
        chestB = dungeonChest(w, gx + 5, gy, gz + 3, rand);
        chestC = dungeonChest(w, gx + 7, gy, gz + 3, rand);
        chestE = dungeonChest(w, gx + 9, gy, gz + 3, rand);

        // Two halves of one double chest, side by side along x.
        double1 = dungeonChest(w, gx + 3, gy, gz + 6, rand);
        // Placed right next to double1 so the two blocks form one double chest; openAndChange
        // opens them together through func_149951_m.
        double2 = dungeonChest(w, gx + 4, gy, gz + 6, rand);

        // A real dungeon, built by WorldGenDungeons inside a block of stone.
        int dx = gx + 24, dz = gz;
        // Encases the site in an 11 by 6 by 11 block of field_150348_b around (dx, gy, dz). It
        // then clears a strip 7 blocks long and 2 high toward +x.
        fill(w, dx - 5, gy - 1, dz - 5, dx + 5, gy + 4, dz + 5, Blocks.field_150348_b);
        fill(w, dx + 1, gy, dz, dx + 7, gy + 1, dz, Blocks.field_150350_a); // a walk into the room
        // The boolean result is kept and required by the check below, which fails if generation
        // returned false.
        boolean dungeon = new WorldGenDungeons().func_76484_a(w, new Random(7L), dx, gy, dz);
        // Scans a 9 by 9 square at floor height gy around the dungeon centre for chests.
        for (int x = dx - 4; x <= dx + 4; x++) for (int z = dz - 4; z <= dz + 4; z++) {
            TileEntity te = w.func_147438_o(x, gy, z);
            if (te instanceof TileEntityChest) realDungeon.add((TileEntityChest) te);
        }
        // The minecart is filled with the mineshaftCorridor items and count before it is spawned
        // into w.
        cart = new EntityMinecartChest(w, gx + 3.5, gy, gz + 9.5);
        WeightedRandomChestContent.func_76293_a(rand, ChestGenHooks.getItems("mineshaftCorridor", rand),
                cart, ChestGenHooks.getCount("mineshaftCorridor", rand));
        w.func_72838_d(cart);

        // Places field_150367_z with metadata 4 and reads its tile entity as a
        // TileEntityDispenser. It is then filled with the pyramidJungleDispenser items and count
        // through func_150706_a.
        w.func_147465_d(gx + 7, gy, gz + 9, Blocks.field_150367_z, 4, 2);
        dispenser = (TileEntityDispenser) w.func_147438_o(gx + 7, gy, gz + 9);
        WeightedRandomChestContent.func_150706_a(rand,
                ChestGenHooks.getItems("pyramidJungleDispenser", rand), dispenser,
                ChestGenHooks.getInfo("pyramidJungleDispenser").getCount(rand));

        // A real desert well on a floor of sand; its chest is searched for below the well.
        int wx = gx - 12, wz = gz + 3;
        // A 9 by 9 floor of field_150354_m, three layers thick, from gy-3 to gy-1.
        fill(w, wx - 4, gy - 3, wz - 4, wx + 4, gy - 1, wz + 4, Blocks.field_150354_m);
        // The well is generated at gy+2. The loop scans the centre column from y 0 up to gy+1 and
        // stops at the first chest, leaving well null if there is none.
        boolean wellBuilt = new WorldGenDesertWells().func_76484_a(w, new Random(3L), wx, gy + 2, wz);
        for (int y = 0; y < gy + 2 && well == null; y++) {
            TileEntity te = w.func_147438_o(wx, y, wz);
            if (te instanceof TileEntityChest) well = (TileEntityChest) te;
        }

        // A Gick buried chest, placed and filled by BTB's own method.
        GickFootstepChest.placeBuriedChest(w, gx - 6, gy - 1, gz - 6, new Random(11L));
        // The chest is read two blocks below the y passed in, at gy-3.
        gick = (TileEntityChest) w.func_147438_o(gx - 6, gy - 3, gz - 6);

        // StructureComponent.func_74879_a is protected, so it is reached from a subclass.
        FortressPieceForTest piece = new FortressPieceForTest(gx + 12, gy, gz + 12);
        // The chest is filled at relative position (0,0,0) of the piece and read back at the box's
        // corner (gx+12, gy, gz+12). Its count is 3, and vanillaFortressArray supplies the
        // entries.
        piece.chest(w, new Random(5L), vanillaFortressArray(), 3);
        fortress = (TileEntityChest) w.func_147438_o(gx + 12, gy, gz + 12);

        // A chest filled without any table read before it.
        w.func_147465_d(gx + 11, gy, gz + 3, Blocks.field_150486_ae, 0, 2);
        plain = (TileEntityChest) w.func_147438_o(gx + 11, gy, gz + 3);
        // Filled straight through WeightedRandomChestContent, with one entry of field_151055_y and
        // count 2. No ChestGenHooks read comes before it, so the check below expects no mark.
        WeightedRandomChestContent.func_76293_a(rand,
                new WeightedRandomChestContent[]{new WeightedRandomChestContent(Items.field_151055_y, 0, 1, 4, 1)},
                plain, 2);
        // A chest filled after a table read whose tick has already ended.
        ChestGenHooks.getItems("dungeonChest", rand);
        LootChests.endTick();
        w.func_147465_d(gx + 13, gy, gz + 3, Blocks.field_150486_ae, 0, 2);
        stale = (TileEntityChest) w.func_147438_o(gx + 13, gy, gz + 3);
        WeightedRandomChestContent.func_76293_a(rand,
                new WeightedRandomChestContent[]{new WeightedRandomChestContent(Items.field_151055_y, 0, 1, 4, 1)},
                stale, 2);

        // fresh demands the category, an unchanged hash, no opener and a non-empty inventory. The
        // &= keeps the result false once any chest fails.
        boolean dungeonsMarked = true;
        for (TileEntityChest c : new TileEntityChest[]{chestA, chestB, chestC, chestE, double1, double2})
            dungeonsMarked &= fresh(c, "dungeonChest");
        check("vanilla's dungeon expression marks every chest dungeonChest, untouched", dungeonsMarked,
                "6 chests");

        // Starts false when the scan found no chest, so an empty dungeon fails instead of passing.
        boolean realMarked = !realDungeon.isEmpty();
        for (TileEntityChest c : realDungeon) realMarked &= fresh(c, "dungeonChest");
        check("a real WorldGenDungeons marks the chests it places", dungeon && realMarked,
                "generated " + dungeon + ", " + realDungeon.size() + " chests");
        check("a mineshaft chest minecart is marked mineshaftCorridor", fresh(cart, "mineshaftCorridor"),
                describe(cart));
        check("a jungle temple dispenser is marked pyramidJungleDispenser", fresh(dispenser, "pyramidJungleDispenser"),
                describe(dispenser));
        check("a real desert well's buried chest is marked btb_desertWell", wellBuilt && well != null
                && fresh(well, "btb_desertWell"), "built " + wellBuilt + ", " + describe(well));
        check("a Gick buried chest is marked after its book", gick != null && fresh(gick, "btb_gickFootstep"), describe(gick));
        check("a fortress piece's chest is marked netherFortress", fortress != null
                && fresh(fortress, "netherFortress"), describe(fortress));
        // Also requires that plain actually received items, so an unmarked plain chest is not just
        // an empty one.
        check("a chest filled without a table read, or long after one, is not marked",
                LootChests.markOf(plain) == null && LootChests.markOf(stale) == null
                        && plain.func_70301_a(firstFull(plain)) != null,
                "plain " + describe(plain) + ", stale " + describe(stale));

        // NBT round trip through the real save path.
        NBTTagCompound tag = new NBTTagCompound();
        chestA.func_145841_b(tag);
        // loaded is a new tile entity built from chestA's tag. same compares category, hash and
        // version, not the opener or reroll count.
        TileEntity loaded = TileEntity.func_145827_c(tag);
        NBTTagCompound cartTag = new NBTTagCompound();
        cart.func_70109_d(cartTag);
        // cartCopy is a new minecart in w that reads the saved tag; it is never spawned.
        EntityMinecartChest cartCopy = new EntityMinecartChest(w);
        cartCopy.func_70020_e(cartTag);
        check("the mark is saved and loaded with the chest and with the minecart",
                same(LootChests.markOf(loaded), LootChests.markOf(chestA))
                        && same(LootChests.markOf(cartCopy), LootChests.markOf(cart)),
                describe((IInventory) loaded) + " / " + describe(cartCopy));
    }

    /** Opens and changes chests, and reads the mark off the result. */
    private void openAndChange() {
        EntityPlayerMP p = player();
        // chestA is still fresh from generate. Opening and closing it must set openedBy to the
        // player's func_110124_au and move its state to OPENED.
        p.func_71007_a(chestA);
        p.func_71053_j();
        LootMark mark = LootChests.markOf(chestA);
        check("opening a chest records who opened it",
                mark.openedBy() != null && mark.openedBy().equals(p.func_110124_au())
                        && LootChests.state(chestA, mark) == LootChests.State.OPENED,
                describe(chestA));

        // Asks the chest block for the inventory at double1, which covers both halves, so one open
        // has to mark double1 and double2.
        IInventory both = Blocks.field_150486_ae.func_149951_m(world(),
                double1.field_145851_c, double1.field_145848_d, double1.field_145849_e);
        p.func_71007_a(both);
        p.func_71053_j();
        check("opening a double chest records both halves",
                LootChests.markOf(double1).openedBy() != null && LootChests.markOf(double2).openedBy() != null,
                describe(double1) + " / " + describe(double2));

        p.func_146102_a(dispenser);
        p.func_71053_j();
        check("opening a dispenser records it", LootChests.markOf(dispenser).openedBy() != null,
                describe(dispenser));

        // plain has no mark from generate, and opening it must not create one.
        p.func_71007_a(plain);
        p.func_71053_j();
        check("opening a player's chest leaves it unmarked", LootChests.markOf(plain) == null, describe(plain));

        // Removes one item from the first non-empty slot of chestC without opening it. Its
        // contents then differ from the marked hash, and the state must read CHANGED.
        for (int i = 0; i < chestC.func_70302_i_(); i++) {
            if (chestC.func_70301_a(i) != null) { chestC.func_70298_a(i, 1); break; }
        }
        check("a chest emptied a little without being opened reads as changed",
                LootChests.state(chestC, LootChests.markOf(chestC)) == LootChests.State.CHANGED,
                describe(chestC));
    }

    /** Rerolls the untouched chests and checks which ones were left alone. */
    private void rerolls() {
        // Builds on openAndChange: chestA has been opened, chestC changed, and chestB is still
        // untouched.
        EntityPlayerMP p = player();
        // Versions are read live after each command: dungeonChest must be 0 after the preview, 1
        // after apply, and 2 after reroll all.
        LootTableVersions versions = LootTableVersions.get(world());

        command("/btb loot reroll dungeonChest");
        check("the reroll preview changes nothing", versions.version("dungeonChest") == 0, "version " + versions.version("dungeonChest"));
        command("/btb loot reroll dungeonChest apply");
        check("apply raises the table's version", versions.version("dungeonChest") == 1, "version " + versions.version("dungeonChest"));

        // beforeB only adds a note to the detail when the reroll happened to give the same
        // contents. The check compares the mark's hash with the chest after opening.
        long beforeB = LootChests.hash(chestB);
        p.func_71007_a(chestB);
        p.func_71053_j();
        LootMark mark = LootChests.markOf(chestB);
        check("an untouched chest gets the new loot when first opened",
                mark.rerolls() == 1 && mark.version() == 1 && mark.hash() == LootChests.hash(chestB)
                        && mark.openedBy() != null,
                describe(chestB) + (beforeB == mark.hash() ? " (same contents by chance)" : ""));

        // A chest the player opened before the reroll keeps what was there; a changed one as well.
        long beforeA = LootChests.hash(chestA);
        p.func_71007_a(chestA);
        p.func_71053_j();
        p.func_71007_a(chestC);
        p.func_71053_j();
        // Both must keep rerolls 0 and chestA must keep its earlier hash. chestA's mark must
        // nonetheless show version 1.
        check("an opened chest and a changed one keep what they have",
                LootChests.markOf(chestA).rerolls() == 0 && LootChests.hash(chestA) == beforeA
                        && LootChests.markOf(chestC).rerolls() == 0 && LootChests.markOf(chestA).version() == 1,
                describe(chestA) + " / " + describe(chestC));

        command("/btb loot reroll netherFortress apply");
        p.func_71007_a(fortress);
        p.func_71053_j();
        // Every item in the rerolled chest has to come from BTB's fortress table.
        Set<Item> fortressItems = new HashSet<Item>();
        // Collects every item BTB's fortress table can give, with field_151134_bR added as an
        // allowed item. Any other item in the rerolled chest fails the check.
        for (WeightedRandomChestContent e : NetherFortressLoot.table(new Random(0)))
            fortressItems.add(e.field_76297_b.func_77973_b());
        fortressItems.add(Items.field_151134_bR);
        boolean onlyFortress = true;
        for (int i = 0; i < fortress.func_70302_i_(); i++) {
            ItemStack s = fortress.func_70301_a(i);
            if (s != null && !fortressItems.contains(s.func_77973_b())) onlyFortress = false;
        }
        check("a fortress chest rerolls from BTB's fortress table",
                LootChests.markOf(fortress).rerolls() == 1 && onlyFortress,
                describe(fortress) + ", only fortress items " + onlyFortress);

        command("/btb loot reroll btb_gickFootstep apply");
        p.func_71007_a(gick);
        p.func_71053_j();
        check("a Gick chest rerolls through its own filler", LootChests.markOf(gick).rerolls() == 1, describe(gick));

        // reroll all must reach the minecart and the well, and raise dungeonChest from 1 to 2.
        command("/btb loot reroll all apply");
        p.func_71007_a(cart);
        p.func_71053_j();
        p.func_71007_a(well);
        p.func_71053_j();
        check("reroll all reaches the minecart and the well",
                LootChests.markOf(cart).rerolls() == 1 && LootChests.markOf(well).rerolls() == 1
                        && versions.version("dungeonChest") == 2,
                describe(cart) + " / " + describe(well));

        // An unknown name must leave the versions unchanged and must not join the known
        // categories.
        int before = versions.version("dungeonChest");
        command("/btb loot reroll nosuchtable apply");
        check("an unknown table changes nothing", versions.version("dungeonChest") == before
                && !LootChests.knownCategories().contains("nosuchtable"),
                "known " + LootChests.knownCategories());

        // Writes versions into a tag and reads the tag into a new LootTableVersions named
        // btb_loot_tables. The dungeonChest and netherFortress versions must match afterwards.
        NBTTagCompound tag = new NBTTagCompound();
        versions.func_76187_b(tag);
        LootTableVersions copy = new LootTableVersions("btb_loot_tables");
        copy.func_76184_a(tag);
        check("the table versions are saved and loaded",
                copy.version("dungeonChest") == versions.version("dungeonChest")
                        && copy.version("netherFortress") == versions.version("netherFortress"),
                "dungeon " + copy.version("dungeonChest") + ", fortress " + copy.version("netherFortress"));
    }

    /** Lists the nearby containers and the tables, then breaks a loot chest and places a new chest
     *  where it stood. */
    private void listingAndBreak() {
        // Cleared here so that checkChat in step 6 sees only the replies to these two commands:
        // near with radius 64, and reroll with no table.
        chatKeys.clear();
        command("/btb loot near 64");
        command("/btb loot reroll");

        WorldServer w = world();
        int x = chestA.field_145851_c, y = chestA.field_145848_d, z = chestA.field_145849_e;
        // Empties chestA slot by slot, removes the block, then places a new chest at the same
        // spot; the new tile entity must carry no mark.
        for (int i = 0; i < chestA.func_70302_i_(); i++) chestA.func_70299_a(i, null);
        w.func_147468_f(x, y, z);
        w.func_147465_d(x, y, z, Blocks.field_150486_ae, 0, 2);
        check("a chest placed where a loot chest was broken is not marked",
                LootChests.markOf(w.func_147438_o(x, y, z)) == null,
                describe((IInventory) w.func_147438_o(x, y, z)));
    }

    private void checkChat() {
        // Requires the near header, lines for untouched and opened containers, the summary and the
        // tables header, all from the two step 5 commands.
        check("the listing names untouched, opened and changed containers and sums them up",
                chatKeys.contains("commands.btb.loot_near_header")
                        && chatKeys.contains("commands.btb.loot_line_untouched")
                        && chatKeys.contains("commands.btb.loot_line_opened")
                        && chatKeys.contains("commands.btb.loot_summary")
                        && chatKeys.contains("commands.btb.loot_tables_header"),
                chatKeys.toString());
    }

    // --- helpers -------------------------------------------------------------------------------

    private static TileEntityChest dungeonChest(World w, int x, int y, int z, Random rand) {
        // Places the block with metadata 0 and flag 2 and casts its tile entity to
        // TileEntityChest. It then fills it from the dungeonChest items and count, both drawn from
        // the caller's rand.
        w.func_147465_d(x, y, z, Blocks.field_150486_ae, 0, 2);
        TileEntityChest chest = (TileEntityChest) w.func_147438_o(x, y, z);
        WeightedRandomChestContent.func_76293_a(rand, ChestGenHooks.getItems("dungeonChest", rand),
                chest, ChestGenHooks.getCount("dungeonChest", rand));
        return chest;
    }

    /**
     * A bare structure piece, only there to reach StructureComponent's protected chest filler.
     */
    private static final class FortressPieceForTest extends StructureComponent {
        FortressPieceForTest(int x, int y, int z) {
            // Component type 0 with a box from (x, y, z) to (x+4, y+4, z+4) and field_74885_f set
            // to 0.
            super(0);
            field_74887_e = new StructureBoundingBox(x, y, z, x + 4, y + 4, z + 4);
            field_74885_f = 0;
        }

        void chest(World w, Random rand, WeightedRandomChestContent[] items, int count) {
            // Passes the piece's own box as the bounding box and relative position (0,0,0);
            // generate reads the chest back at the box's corner.
            func_74879_a(w, field_74887_e, rand, 0, 0, 0, items, count);
        }

        /**
         * Saving, loading and building do nothing here, because the piece is only used for its
         * chest call.
         */
        @Override
        protected void func_143012_a(NBTTagCompound tag) {}

        @Override
        protected void func_143011_b(NBTTagCompound tag) {}

        @Override
        public boolean func_74875_a(World w, Random rand, StructureBoundingBox box) { return true; }
    }

    /**
     * Eleven entries, each a single item with metadata 0 and weight 5.
     */
    private static WeightedRandomChestContent[] vanillaFortressArray() {
        Item[] items = {Items.field_151045_i, Items.field_151042_j, Items.field_151043_k, Items.field_151010_B,
                Items.field_151171_ah, Items.field_151033_d, Items.field_151075_bm, Items.field_151141_av,
                Items.field_151136_bY, Items.field_151138_bX, Items.field_151125_bZ};
        WeightedRandomChestContent[] array = new WeightedRandomChestContent[items.length];
        for (int i = 0; i < items.length; i++) array[i] = new WeightedRandomChestContent(items[i], 0, 1, 1, 5);
        return array;
    }

    /**
     * Inclusive on both corners, so x1..x2 spans x2-x1+1 blocks; for example x-5 to x+5 gives 11.
     * Each block is placed with metadata 0 and flag 2.
     */
    private static void fill(World w, int x1, int y1, int z1, int x2, int y2, int z2, Block block) {
        for (int x = x1; x <= x2; x++) for (int y = y1; y <= y2; y++) for (int z = z1; z <= z2; z++)
            w.func_147465_d(x, y, z, block, 0, 2);
    }

    /** Marked with the given category, contents unchanged since the mark, not yet opened by anyone,
     *  and not empty. */
    private static boolean fresh(IInventory inventory, String category) {
        LootMark mark = LootChests.markOf(inventory);
        // firstFull returns 0 for an empty inventory, where slot 0 is null, so the last test fails
        // for an empty container.
        return mark != null && mark.category().equals(category)
                && mark.hash() == LootChests.hash(inventory)
                && mark.openedBy() == null && inventory.func_70301_a(firstFull(inventory)) != null;
    }

    /**
     * Index of the first non-null slot, or 0 when every slot is empty.
     */
    private static int firstFull(IInventory inventory) {
        for (int i = 0; i < inventory.func_70302_i_(); i++) if (inventory.func_70301_a(i) != null) return i;
        return 0;
    }

    private static boolean same(LootMark a, LootMark b) {
        // A missing mark on either side counts as different; openedBy and rerolls are not
        // compared.
        return a != null && b != null && a.category().equals(b.category())
                && a.hash() == b.hash() && a.version() == b.version();
    }

    private static String describe(IInventory inventory) {
        // Detail text for checks: "missing", "no mark", or the category, version, reroll count and
        // state, plus the opener's name when one is recorded.
        if (inventory == null) return "missing";
        LootMark mark = LootChests.markOf(inventory);
        if (mark == null) return "no mark";
        return mark.category() + " v" + mark.version() + " rerolls " + mark.rerolls()
                + " " + LootChests.state(inventory, mark) + (mark.openedName() != null ? " by " + mark.openedName() : "");
    }

    private void command(String line) {
        // Runs the line as the first player through func_71187_D of the server, on the calling
        // thread. The stages call it from the server thread inside their scheduled tasks.
        MinecraftServer.func_71276_C().func_71187_D().func_71556_a(player(), line);
    }

    private void server(final Runnable task) {
        // Queues the task through ServerThreadUtil. An exception there cannot reach onClientTick,
        // so its trace goes into serverLines and counts as one failure, and the stages carry on.
        ServerThreadUtil.addScheduledTask(new Runnable() {
            public void run() {
                try { task.run(); }
                catch (Throwable t) {
                    serverLines.add("EXCEPTION on the server thread: " + t);
                    for (StackTraceElement e : t.getStackTrace()) serverLines.add("    at " + e);
                    failed++;
                }
            }
        });
    }

    /**
     * synchronized because both threads call it. Each call adds exactly one line and one count.
     */
    private synchronized void check(String what, boolean ok, String detail) {
        if (ok) passed++; else failed++;
        serverLines.add((ok ? "PASS " : "FAIL ") + what + " (" + detail + ")");
    }

    /**
     * Moves one stage on and sets how many client ticks onClientTick skips before running it.
     */
    private void next(int ticks) { step++; wait = ticks; }

    private void finish() {
        // step -1 makes onClientTick return at once from now on.
        step = -1;
        report.addAll(serverLines);
        // The summary is inserted at index 0, ahead of any exception lines and check results.
        report.add(0, "RESULT: " + passed + " passed, " + failed + " failed");
        try {
            PrintWriter out = new PrintWriter(new OutputStreamWriter(
                    new FileOutputStream(new File(mc.field_71412_D, REPORT)), "UTF-8"));
            for (String line : report) out.println(line);
            out.close();
        } catch (Exception ignored) {}
        // If the marker cannot be deleted now, it is deleted at exit, so the next start registers
        // no test unless the file is created again.
        if (!marker.delete()) marker.deleteOnExit();
        mc.func_71400_g();
    }
}

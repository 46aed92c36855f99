/*
 * Runs a scripted in-game test of the mod's world generation and world border, but only when a
 * marker file sits in the game directory. A client tick handler drives a small state machine: it
 * waits on the main menu, creates a creative test world, issues setup commands, then hands
 * building and checking to the server thread, parks the camera over the outpost for a screenshot,
 * and finally runs a second server-side check. Every check counts as a pass or a fail and adds a
 * line. finish writes the report, deletes the marker and shuts the client down. Server-thread
 * results go into a thread-safe list that is merged into the report only at the end.
 */
package com.talvatra.mc17101.client;

import com.talvatra.mc17101.core.config.ModConfig;
import com.talvatra.mc17101.handler.server.WorldBorderHandler;
import com.talvatra.mc17101.world.AntikensHusGenerator;
import com.talvatra.mc17101.world.BrickPyramidGenerator;
import com.talvatra.mc17101.world.GickFootstepChest;
import com.talvatra.mc17101.world.NetherMiningOutpostGenerator;
import com.gtnewhorizon.gtnhlib.util.ServerThreadUtil;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;
import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.block.Block;
import net.minecraft.block.material.Material;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.entity.passive.EntityPig;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.inventory.IInventory;
import net.minecraft.inventory.InventoryBasic;
import net.minecraft.item.ItemStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.tileentity.TileEntityChest;
import net.minecraft.tileentity.TileEntitySign;
import net.minecraft.util.MathHelper;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.StatCollector;
import net.minecraft.util.WeightedRandomChestContent;
import net.minecraft.world.WorldServer;
import net.minecraft.world.WorldSettings;
import net.minecraft.world.WorldType;
import net.minecraft.world.gen.feature.WorldGenDesertWells;
import net.minecraftforge.common.ChestGenHooks;

@SideOnly(Side.CLIENT)
public final class WorldGenDevTest {

    /**
     * The test is enabled by this file in the game directory. finish deletes it, so one marker
     * gives one run.
     */
    private static final String MARKER = "btb_worldgen_devtest.txt";
    /**
     * Written to the game directory by finish, with a RESULT line first.
     */
    private static final String REPORT = "btb_worldgen_report.txt";
    private static final String WORLD = "btbworldgentest";
    /**
     * Height of the outpost floors and camps. The camera position in step 3 is also derived from
     * it.
     */
    private static final int CAMP_Y = 50;

    private final Minecraft mc = Minecraft.func_71410_x();
    private final File marker;
    /**
     * Only touched on the client thread. It holds client-side exception traces until finish
     * appends lines and writes it out.
     */
    private final List<String> report = new ArrayList<>();
    // lines written from the server thread as well as the client thread
    private final List<String> lines = new CopyOnWriteArrayList<>();
    /**
     * Current state of advance. Set to -1 by finish, which makes onClientTick ignore every later
     * tick.
     */
    private int step;
    /**
     * Ticks still to skip before advance runs again; set by next.
     */
    private int wait;
    /**
     * Counts ticks spent on the main menu. It only grows while the menu is the open screen.
     */
    private int menuTicks;
    private int passed;
    private int failed;
    /**
     * camYaw and camPitch stay null until step 3 sets them. From then on onClientTick re-applies
     * them every tick, so the view stays fixed for the screenshot.
     */
    private Float camYaw;
    private Float camPitch;

    // coordinates set on the server thread, read on the client thread.
    private volatile int gx, gy, gz, campChunkX, campChunkZ, tentChunkX, tentChunkZ;
    /**
     * Flammable block count taken by outpost on the server thread. checkOutpostAfterWait later
     * compares against it.
     */
    private int woolBefore;

    private WorldGenDevTest(File marker) {
        this.marker = marker;
    }

    /**
     * Without the marker file nothing is subscribed, and the game behaves normally.
     */
    public static void registerIfRequested() {
        File marker = new File(net.minecraft.client.Minecraft.func_71410_x().field_71412_D, MARKER);
        if (!marker.isFile()) {
            return;
        }
        FMLCommonHandler.instance().bus().register(new WorldGenDevTest(marker));
    }

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // Acting only on the END phase makes each tick advance at most once.
        if (event.phase != TickEvent.Phase.END || step < 0) {
            return;
        }
        // The current and the previous rotation are both set, so the rendered view has nothing to
        // interpolate between frames.
        if (mc.field_71439_g != null && camYaw != null) {
            mc.field_71439_g.field_70177_z = mc.field_71439_g.field_70126_B = camYaw.floatValue();
            mc.field_71439_g.field_70125_A = mc.field_71439_g.field_70127_C = camPitch.floatValue();
        }
        // With next(560), the next 560 ticks only count down, and advance runs again on the 561st.
        if (wait > 0) {
            wait--;
            return;
        }
        try {
            advance();
        } catch (Throwable t) {
            report.add("EXCEPTION at step " + step + ": " + t);
            for (StackTraceElement e : t.getStackTrace()) {
                report.add("    at " + e);
            }
            finish();
        }
    }

    private void advance() {
        switch (step) {
            case 0: {
                // Launching only after 40 ticks on the main menu lets the menu settle. While
                // another screen is open, the short-circuit keeps menuTicks unchanged.
                if (!(mc.field_71462_r instanceof GuiMainMenu) || ++menuTicks < 40) {
                    return;
                }
                // Creates and opens the test world with the fixed seed 4747 in creative mode, so
                // every run builds on the same terrain.
                mc.func_71371_a(WORLD, WORLD, new WorldSettings(
                        4747L, WorldSettings.GameType.CREATIVE,
                        false, false, WorldType.field_77138_c).func_77166_b());
                // next(0) moves to step 1 on the very next tick. Step 1 then waits there until the
                // world is loaded.
                next(0);
                return;
            }
            case 1: {
                // The world is usable once the world and the player exist and no screen is open.
                if (mc.field_71441_e == null || mc.field_71439_g == null || mc.field_71462_r != null) {
                    return;
                }
                // Each command is sent as if typed by the player. This keeps time, weather and mob
                // spawning from changing what the later checks see.
                for (String command : new String[] {
                        "/gamerule doMobSpawning false",
                        "/time set 6000",
                        "/weather clear 1000000" }) {
                    mc.field_71439_g.func_71165_d(command);
                }
                
                // is the border's death message translation loaded on the client.
                check("the border's death message is translated",
                        StatCollector.func_94522_b(
                                "death.attack.outsideBorder"),
                        StatCollector.func_74837_a(
                                "death.attack.outsideBorder", new Object[] { "Alvin" }));
                // The 60-tick pause gives the commands time to take effect before anything is
                // built.
                next(60);
                return;
            }
            case 2: {
                // The work is only queued on the server thread. The 40-tick wait gives it time to
                // finish before step 3 reads the chunk coordinates it sets.
                server(this::buildAndCheck);
                next(40);
                return;
            }
            case 3: {
                // fly the camera above the outpost, south of it, looking back north at it
                mc.field_71439_g.field_71075_bZ.field_75100_b = true;
                mc.field_71439_g.func_71016_p();
                // Example: campChunkX 3 and campChunkZ 0 give the target 56.5 59 26.5. That is the
                // camp chunk's centre column, 9 above CAMP_Y and 18.5 blocks south of the camp
                // centre, toward the tent chunk.
                mc.field_71439_g.func_71165_d("/tp @p " + (campChunkX * 16 + 8.5)
                        + " " + (CAMP_Y + 9) + " " + (campChunkZ * 16 + 26.5));
                // A yaw of 180 faces north, back at the camp. A pitch of 25 tilts the view down.
                camYaw = Float.valueOf(180.0F);
                camPitch = Float.valueOf(25.0F);
                mc.field_71474_y.field_74319_N = true;
                // 560 ticks, 28 seconds at 20 ticks a second, let the terrain render and the lava
                // tick before the screenshot.
                next(560);
                return;
            }
            case 4: {
                // The screenshot of the outpost, taken with the HUD hidden.
                ScreenShotHelper.func_148259_a(mc.field_71412_D, "wg01_outpost.png",
                        mc.field_71443_c, mc.field_71440_d, mc.func_147110_a());
                // The HUD is shown again once the image is taken.
                mc.field_71474_y.field_74319_N = false;
                report.add("screenshot wg01_outpost");
                // The lava has now had time to tick; check that it lies still and nothing caught fire.
                server(this::checkOutpostAfterWait);
                next(10);
                return;
            }
            // Step 5 and beyond end the run. By then the after-wait check has had 10 ticks to run
            // on the server.
            default: {
                finish();
                return;
            }
        }
    }

    /** On the server thread. */
    private void buildAndCheck() {
        // The first player on the server's player list is the one whose position every build is
        // offset from.
        EntityPlayerMP player = (EntityPlayerMP) MinecraftServer.func_71276_C()
                .func_71203_ab().field_72404_b.get(0);
        WorldServer world = (WorldServer) player.field_70170_p;
        // gx, gy and gz are the block the player's feet stand in; gy comes from the bounding box's
        // lower edge. Each builder below works in its own area offset from this block.
        gx = MathHelper.func_76128_c(player.field_70165_t);
        gy = MathHelper.func_76128_c(player.field_70121_D.field_72338_b);
        gz = MathHelper.func_76128_c(player.field_70161_v);
        // A fixed seed keeps the random parts of the placements the same from run to run.
        Random rand = new Random(0x63L);

        desertWell(world, rand);
        gickPrints(world, rand);
        antikensHus(world);
        outpost(world);
        pyramid(world);
        libraryBooks();
        border(world, player);
    }

    /**
     * A desert well placed through vanilla's own {@link WorldGenDesertWells}:
     * it should have a filled chest under it, under sand, with water on top.
     */
    private void desertWell(WorldServer world, Random rand) {
        // The well goes 13 blocks east and 3 south of the player.
        int x = this.gx + 13;
        int z = this.gz + 3;
        // a bed of sand for the well to stand on.
        fill(world, x - 3, this.gy, z - 3, x + 3, this.gy + 3, z + 3, Blocks.field_150354_m);

        // Generation starts at gy + 8, above the sand bed, which tops out at gy + 3. made is the
        // generator's own success result.
        boolean made = new WorldGenDesertWells().func_76484_a(
                world, rand, x, this.gy + 8, z);

        // With top = gy + 3, the test expects water at top, sand at gy + 1 and the chest at gy.
        int top = this.gy + 3;
        TileEntity chest = world.func_147438_o(x, top - 3, z);
        // -1 marks in the detail text that no inventory was found.
        int stacks = chest instanceof IInventory
                ? stacks((IInventory) chest) : -1;
        check("a desert well from vanilla's own generator has BTB's chest under it, under sand",
                made && chest instanceof TileEntityChest
                        && stacks > 0
                        && world.func_147439_a(x, top - 2, z) == Blocks.field_150354_m
                        && world.func_147439_a(x, top, z).func_149688_o() == Material.field_151586_h,
                "well " + made + ", chest " + (chest != null)
                        + " with " + stacks + " stacks");
    }

    /**
     * Gick's footprints: hardened clay flush with the ground, never over water
     * or lava, and the print with the chest has sand and then the filled chest under it.
     */
    private void gickPrints(WorldServer world, Random rand) {
        // surface is the ground block just under the player's feet.
        int surface = this.gy - 1;
        int z = this.gz + 6;

        // 1) the footprint is hardened clay.
        GickFootstepChest.placeFootprintColumn(world, this.gx - 5, z, false, rand);
        check("a Gick print on grass is hardened clay, flush with the ground",
                world.func_147439_a(this.gx - 5, surface, z) == Blocks.field_150405_ch
                        && world.func_147437_c(this.gx - 5, surface + 1, z),
                name(world.func_147439_a(this.gx - 5, surface, z)));

        // 2) the print never replaces lava or water.
        world.func_147465_d(this.gx - 7, surface, z, Blocks.field_150355_j, 0, 2);
        world.func_147465_d(this.gx - 10, surface, z, Blocks.field_150353_l, 0, 2);
        GickFootstepChest.placeFootprintColumn(world, this.gx - 7, z, false, rand);
        GickFootstepChest.placeFootprintColumn(world, this.gx - 10, z, false, rand);
        check("a Gick print never replaces water or lava",
                world.func_147439_a(this.gx - 7, surface, z) == Blocks.field_150355_j
                        && world.func_147439_a(this.gx - 10, surface, z)
                        == Blocks.field_150353_l,
                "over water: " + name(world.func_147439_a(this.gx - 7, surface, z))
                        + " (below " + name(world.func_147439_a(this.gx - 7, surface - 1, z)) + ")"
                        + ", over lava: " + name(world.func_147439_a(this.gx - 10, surface, z))
                        + " (below " + name(world.func_147439_a(this.gx - 10, surface - 1, z)) + ")");

        // 3) the print with the chest: clay, sand, then the filled chest.
        GickFootstepChest.placeFootprintColumn(world, this.gx - 11, z, true, rand);
        TileEntity chest = world.func_147438_o(this.gx - 11, surface - 2, z);
        check("the Gick print with the chest: clay, sand, then the filled chest",
                world.func_147439_a(this.gx - 11, surface, z) == Blocks.field_150405_ch
                        && world.func_147439_a(this.gx - 11, surface - 1, z) == Blocks.field_150354_m
                        && chest instanceof TileEntityChest && stacks((IInventory) chest) > 0,
                "chest " + (chest != null)
                        + ", stacks " + (chest instanceof IInventory ? stacks((IInventory) chest) : -1));
    }

    /**
     * Antikens hus built in the world.
     */
    private void antikensHus(WorldServer world) {
        // The house is centred 20 blocks west and 20 north of the player, with its floor level at
        // ground height.
        int cx = this.gx - 20;
        int cy = this.gy - 1;
        int cz = this.gz - 20;
        AntikensHusGenerator.buildForTest(world, cx, cy, cz, 0);

        int chests = 0;
        int emptyChests = 0;
        // Scans the 5 by 5 area one block above cy. Passing needs exactly three chests, all three
        // empty.
        for (int x = -2; x <= 2; x++) {
            for (int z = -2; z <= 2; z++) {
                TileEntity te = world.func_147438_o(cx + x, cy + 1, cz + z);
                if (te instanceof TileEntityChest) {
                    chests++;
                    if (stacks((IInventory) te) == 0) {
                        emptyChests++;
                    }
                }
            }
        }
        // The sign is looked for one block under the centre. Its first two lines are joined with a
        // space and compared with the expected title.
        TileEntity sign = world.func_147438_o(cx, cy - 1, cz);
        String text = sign instanceof TileEntitySign
                ? ((TileEntitySign) sign).field_145915_a[0] + " "
                + ((TileEntitySign) sign).field_145915_a[1]
                : "no sign";
        check("Antikens hus: mossy shell, a door in the north wall, three empty chests, the sign under the floor",
                world.func_147439_a(cx + 3, cy + 2, cz) == Blocks.field_150341_Y
                        && world.func_147437_c(cx, cy + 1, cz - 3)
                        && world.func_147437_c(cx, cy + 2, cz - 3)
                        && chests == 3 && emptyChests == 3
                        && text.equals("The Antiques House"),
                chests + " chests, " + emptyChests + " empty; sign: " + text);
    }

    /**
     * Two Nether mining outposts on netherrack, one camp and one further
     * south with a tent, then their lava is given many random ticks.
     */
    private void outpost(WorldServer world) {
        // The camp chunk lies three chunks east of the player's chunk. The shift floors negative
        // coordinates, so gx -1 gives chunk -1.
        this.campChunkX = (this.gx >> 4) + 3;
        this.campChunkZ = this.gz >> 4;

        // both floors are netherrack, just under the camp height.
        this.tentChunkX = (this.gx >> 4) + 3;
        this.tentChunkZ = (this.gz >> 4) + 2;
        for (int[] t : new int[][] { { this.campChunkX, this.campChunkZ }, { this.tentChunkX, this.tentChunkZ } }) {
            // Each chunk gets a full 16 by 16 netherrack slab from CAMP_Y - 5 up to CAMP_Y - 1.
            fill(world, t[0] * 16, CAMP_Y - 5, t[1] * 16, t[0] * 16 + 15,
                    CAMP_Y - 1, t[1] * 16 + 15, Blocks.field_150424_aL);
        }
        NetherMiningOutpostGenerator.buildCampForTest(world, this.campChunkX,
                this.campChunkZ, CAMP_Y, new int[] { 0, 1, 3 });
        NetherMiningOutpostGenerator.buildCampForTest(world, this.tentChunkX, this.tentChunkZ, CAMP_Y,
                new int[] { 2, -1, -1 });
        // Both counts are taken before any lava ticks, as the baseline for the log line and the
        // later check.
        this.woolBefore = flammable(world);
        int lava = count(world, Blocks.field_150353_l);

        // 300 random ticks for every lava block.
        Random rand = new Random(3L);
        int ticked = 0;
        for (int[] t : new int[][] { { this.campChunkX, this.campChunkZ }, { this.tentChunkX, this.tentChunkZ } }) {
            for (int x = t[0] * 16; x < t[0] * 16 + 16; x++) {
                for (int z = t[1] * 16; z < t[1] * 16 + 16; z++) {
                    // The y range CAMP_Y - 6 to CAMP_Y + 15 covers the slab and everything built
                    // on it.
                    for (int y = CAMP_Y - 6; y < CAMP_Y + 16; y++) {
                        if (world.func_147439_a(x, y, z) == Blocks.field_150353_l) {
                            // Calls the still-lava block's own tick 300 times in place. This packs
                            // what would otherwise take a long time into one server task.
                            for (int i = 0; i < 300; i++) {
                                Blocks.field_150353_l.func_149674_a(world, x, y, z, rand);
                            }
                            ticked++;
                        }
                    }
                }
            }
        }
        // Where is there fire now, and what is next to it?
        StringBuilder fires = new StringBuilder();
        // Each fire is logged relative to the chunk centre and CAMP_Y, followed by the names of
        // its six neighbours, e.g. "fire at -3,2,5 next to ...".
        for (int[] t : new int[][] { { this.campChunkX, this.campChunkZ }, { this.tentChunkX, this.tentChunkZ } }) {
            int cx = t[0] * 16 + 8, cz = t[1] * 16 + 8;
            for (int x = cx - 8; x < cx + 8; x++) {
                for (int z = cz - 8; z < cz + 8; z++) {
                    for (int y = CAMP_Y - 6; y < CAMP_Y + 16; y++) {
                        if (world.func_147439_a(x, y, z) == Blocks.field_150480_ab) {
                            fires.append(" fire at ").append(x - cx).append(',')
                                    .append(y - CAMP_Y).append(',').append(z - cz)
                                    .append(" next to");
                            for (int[] o : new int[][] { { 1, 0, 0 }, { -1, 0, 0 },
                                    { 0, 1, 0 }, { 0, -1, 0 },
                                    { 0, 0, 1 }, { 0, 0, -1 } }) {
                                fires.append(' ').append(name(
                                        world.func_147439_a(x + o[0], y + o[1], z + o[2])));
                            }
                            fires.append(';');
                        }
                    }
                }
            }
        }
        // This is only a log line. The pass or fail verdict comes from checkOutpostAfterWait after
        // the wait.
        line("outposts built: " + woolBefore
                + " flammable blocks (wool, carpet, oak fence), " + lava
                + " still lava; " + ticked + " lava blocks given 300 random ticks each;"
                + (fires.length() == 0 ? " no fire" : fires));
    }

    /** On the server thread, after the wait: is the lava still, and has anything burnt? */
    private void checkOutpostAfterWait() {
        // Repeats the first-player world lookup, because this runs as a separate queued task.
        WorldServer world = (WorldServer) ((EntityPlayerMP) MinecraftServer.func_71276_C()
                .func_71203_ab().field_72404_b.get(0)).field_70170_p;
        // Passing needs no flowing lava and no fire in either chunk, with the flammable count
        // unchanged from woolBefore.
        int flowing = count(world, Blocks.field_150356_k);
        int fire = count(world, Blocks.field_150480_ab);
        int left = flammable(world);
        check("after hours' worth of lava ticks and 30 s, the outposts' lava lies still and nothing has burnt",
                flowing == 0 && fire == 0 && left == woolBefore,
                "flowing lava " + flowing + ", fire " + fire
                        + ", flammable blocks " + left + " of " + woolBefore);
    }

    /**
     * Sums three block types over both outpost chunks; the log line names them as wool, carpet and
     * oak fence.
     */
    private int flammable(WorldServer world) {
        return count(world, Blocks.field_150325_L) + count(world, Blocks.field_150404_cg)
                + count(world, Blocks.field_150422_aJ);
    }

    /** One chunk of the brick pyramid, written twice: the second write must change nothing. */
    private void pyramid(WorldServer world) {
        // The pyramid chunk lies four chunks west and four south of the player's chunk. cx and cz
        // are its centre column.
        int chunkX = (this.gx >> 4) - 4;
        int chunkZ = (this.gz >> 4) + 4;
        int cx = chunkX * 16 + 8, cz = chunkZ * 16 + 8;
        BrickPyramidGenerator.fillSliceForTest(world, cx, cz, chunkX, chunkZ);
        // Bricks are counted over the chunk from y 1 to 139, which includes the apex at 127.
        int first = countIn(world, chunkX, chunkZ, Blocks.field_150336_V);
        // writing the slice again must not change anything.
        BrickPyramidGenerator.fillSliceForTest(world, cx, cz, chunkX, chunkZ);
        int second = countIn(world, chunkX, chunkZ, Blocks.field_150336_V);
        // apex at height 127; eight blocks further out the top is at 119.
        boolean apex = world.func_147439_a(cx, 127, cz) == Blocks.field_150336_V
                && world.func_147437_c(cx, 128, cz);
        boolean step = world.func_147439_a(cx - 8, 119, cz) == Blocks.field_150336_V
                && world.func_147437_c(cx - 8, 120, cz);
        // first > 0 keeps an empty chunk from passing just because both counts are zero.
        check("a pyramid chunk: apex at 127, one layer lower per block out, the same when written twice",
                first > 0 && first == second && apex && step,
                first + " then " + second + " bricks; apex " + apex
                        + ", 8 out tops at 119: " + step);
    }

    private void libraryBooks() {
        // the stronghold library's enchanted-book entry, the one Forge does not convert to a plain book
        Random rand = new Random(5L);
        WeightedRandomChestContent enchanted = null;
        // Picks an entry whose item is a plain book but whose class is a subclass of the base
        // entry type. If there are several, the last one is kept.
        for (WeightedRandomChestContent e : ChestGenHooks.getItems("strongholdLibrary", rand)) {
            if (e.field_76297_b.func_77973_b() == Items.field_151122_aG
                    && e.getClass() != WeightedRandomChestContent.class) {
                enchanted = e;
            }
        }
        // Without such an entry there is nothing to roll, so this fails and stops.
        if (enchanted == null) {
            check("the library's prize-book entry survives Forge's book conversion", false, "not found");
            return;
        }
        // A roll that gives two books must give two separately enchanted books.
        int pairs = 0;
        int identical = 0;
        int books = 0;
        int not_enchanted = 0;
        try {
            // The method is looked up by name and made accessible, then called directly on the
            // chosen entry.
            Method gen = WeightedRandomChestContent.class
                    .getDeclaredMethod("generateChestContent", Random.class,
                            IInventory.class);
            gen.setAccessible(true);
            // A 27-slot inventory is passed to every roll.
            IInventory inventory = new InventoryBasic("test", false, 27);
            // Each of the 400 rolls counts every returned stack. Anything that is not an enchanted
            // book counts as not enchanted.
            for (int i = 0; i < 400; i++) {
                ItemStack[] out = (ItemStack[]) gen.invoke(enchanted, rand, inventory);
                for (ItemStack s : out) {
                    books++;
                    if (s.func_77973_b() != Items.field_151134_bR) {
                        not_enchanted++;
                    }
                }
                if (out.length == 2) {
                    pairs++;
                    // Two stacks whose tags compare equal are one enchantment given twice.
                    if (ItemStack.func_77970_a(out[0], out[1])) {
                        identical++;
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            check("the library's prize books can be rolled", false, e.toString());
            return;
        }
        // Passing needs every stack to be an enchanted book, at least 100 two-book rolls, and
        // under a third of them identical. For example, 150 pairs allow at most 49 identical.
        check("the library's prize books are enchanted each on its own (two different books, not one book twice)",
                not_enchanted == 0 && pairs >= 100 && identical * 3 < pairs,
                books + " books in 400 rolls, " + pairs + " pairs, "
                        + identical + " pairs identical");
    }

    private void border(WorldServer world, EntityPlayerMP player) {
        // The config values are saved so the finally block restores them, even if a check throws.
        boolean wasEnabled = ModConfig.worldBorderEnabled;
        int wasRadius = ModConfig.worldBorderRadius;
        try {
            ModConfig.worldBorderEnabled = true;
            ModConfig.worldBorderRadius = 1000;
            // Send a pig from the Nether through the same transfer vanilla uses for portals.
            WorldServer nether = MinecraftServer.func_71276_C()
                    .func_71218_a(-1);
            EntityPig pig = new EntityPig(nether);
            // x 500 in the Nether is x 4000 in the Overworld, outside the border.
            pig.func_70012_b(500.5, 64.0, 0.5, 0.0F, 0.0F);
            MinecraftServer.func_71276_C().func_71203_ab()
                    .transferEntityToWorld(pig, -1, nether, world,
                            world.func_85176_s());
            check("a Nether portal at x 500 (Overworld 4000) lands inside a border of 1000",
                    Math.abs(pig.field_70165_t) <= 1000.0
                            && pig.field_70165_t > 900.0
                            && pig.field_70170_p == world,
                    "arrived at x " + (int) pig.field_70165_t
                            + ", z " + (int) pig.field_70161_v);

            // The border's damage source: a creative player is spared, a pig is hurt.
            float health = player.func_110143_aJ();
            player.func_70097_a(WorldBorderHandler.OUTSIDE_BORDER, 2.0F);
            EntityPig home = new EntityPig(world);
            home.func_70012_b(this.gx + 0.5, this.gy, this.gz + 5.5, 0.0F, 0.0F);
            // The pig is spawned into the world, so it is damaged as a live entity.
            world.func_72838_d(home);
            float pig_health = home.func_110143_aJ();
            home.func_70097_a(WorldBorderHandler.OUTSIDE_BORDER, 2.0F);
            // Passing needs the creative player's health unchanged and the pig's down by exactly
            // 2.
            check("the border's damage spares a creative player and hurts others",
                    player.func_110143_aJ() == health
                            && home.func_110143_aJ() == pig_health - 2.0F,
                    "creative " + health + " -> " + player.func_110143_aJ()
                            + ", pig " + pig_health + " -> " + home.func_110143_aJ());
            // Removes the test pig so it does not stay in the world.
            home.func_70106_y();

            // With the border disabled, clampArrival must return 56000 unchanged.
            ModConfig.worldBorderEnabled = false;
            // With the border off, arrivals are not clamped.
            check("with the border off, an arrival is left where vanilla puts it",
                    WorldBorderHandler.clampArrival(56000) == 56000,
                    String.valueOf(WorldBorderHandler.clampArrival(56000)));
        } finally {
            ModConfig.worldBorderEnabled = wasEnabled;
            ModConfig.worldBorderRadius = wasRadius;
        }
    }

    /**
     * Fills the inclusive box corner to corner with metadata 0 and flag 2.
     */
    private static void fill(WorldServer world, int x1, int y1, int z1,
            int x2, int y2, int z2, Block block) {
        for (int x = x1; x <= x2; x++) {
            for (int y = y1; y <= y2; y++) {
                for (int z = z1; z <= z2; z++) {
                    world.func_147465_d(x, y, z, block, 0, 2);
                }
            }
        }
    }

    // counts a block over both outpost chunks.
    private int count(WorldServer world, Block block) {
        // Only meaningful once outpost has set the four chunk coordinates.
        return countIn(world, this.campChunkX, this.campChunkZ, block)
                + countIn(world, this.tentChunkX, this.tentChunkZ, block);
    }

    /**
     * Counts across one chunk for y 1 to 139; blocks at y 0 or above 139 are not counted.
     */
    private static int countIn(WorldServer world, int chunkX, int chunkZ,
            Block block) {
        int n = 0;
        for (int x = chunkX * 16; x < chunkX * 16 + 16; x++) {
            for (int z = chunkZ * 16; z < chunkZ * 16 + 16; z++) {
                for (int y = 1; y < 140; y++) {
                    if (world.func_147439_a(x, y, z) == block) {
                        n++;
                    }
                }
            }
        }
        return n;
    }

    /**
     * Counts occupied slots, not items, so one stack of 64 counts as 1.
     */
    private static int stacks(IInventory inv) {
        int n = 0;
        for (int i = 0; i < inv.func_70302_i_(); i++) {
            if (inv.func_70301_a(i) != null) {
                n++;
            }
        }
        return n;
    }

    /**
     * The block's registry name, used in the detail texts.
     */
    private static String name(Block block) {
        return Block.field_149771_c.func_148750_c(block);
    }

    // runs the task on the server thread; a failure goes into the report.
    private void server(Runnable task) {
        // The task is queued, not waited for. That is why advance pauses with next after each call
        // here.
        ServerThreadUtil.addScheduledTask(() -> {
            try {
                task.run();
            } catch (Throwable t) {
                lines.add("EXCEPTION on the server thread: " + t);
                for (StackTraceElement e : t.getStackTrace()) {
                    lines.add("    at " + e);
                }
            }
        });
    }

    /**
     * Appends to the thread-safe list, so it can be called from the server thread.
     */
    private void line(String text) {
        lines.add(text);
    }

    /**
     * Synchronized because checks run on both threads and share the pass and fail counters.
     */
    private synchronized void check(String what, boolean ok, String detail) {
        if (ok) {
            this.passed++;
        } else {
            this.failed++;
        }
        lines.add((ok ? "PASS " : "FAIL ") + what + " (" + detail + ")");
    }

    /**
     * Moves to the following state and sets how many ticks to skip before it runs.
     */
    private void next(int ticks) {
        this.step++;
        this.wait = ticks;
    }

    /**
     * step becomes -1 first, so no later tick can run advance again, even if writing the report
     * fails.
     */
    private void finish() {
        this.step = -1;
        // Server-side lines come after the client entries. The summary is inserted at index 0,
        // ahead of both.
        this.report.addAll(this.lines);
        this.lines.clear();
        this.report.add(0, "RESULT: " + passed + " passed, " + failed + " failed");
        try {
            // Written as UTF-8. A failure to write is ignored, and the shutdown still happens.
            PrintWriter out = new PrintWriter(new OutputStreamWriter(
                    new FileOutputStream(new File(this.mc.field_71412_D, REPORT)),
                    "UTF-8"));
            for (String s : this.report) {
                out.println(s);
            }
            out.close();
        } catch (Exception ignored) {
        }
        // If the marker cannot be deleted now, it is deleted when the JVM exits, so the test does
        // not start again on the next launch.
        if (!this.marker.delete()) {
            this.marker.deleteOnExit();
        }
        // Closes the client once the run is over.
        this.mc.func_71400_g();
    }
}

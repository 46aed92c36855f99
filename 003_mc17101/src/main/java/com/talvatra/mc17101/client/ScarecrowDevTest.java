/*
 * Runs a scripted scarecrow check as a state machine driven by client ticks: `step` picks the case
 * in `advance`, and `wait` counts down ticks before the next case runs. World checks are queued
 * onto the server thread through `onServer`. Those tasks append to `serverLines`, and `flush`
 * later moves their lines into `report` on the client thread, so every server task is followed by
 * a few ticks of waiting and then a flush. The camera fields set by `view` are reapplied on every
 * tick. `finish` stops the machine, writes the report and closes the game.
 */
package com.talvatra.mc17101.client;

import com.talvatra.mc17101.block.BlockScarecrow;
import com.talvatra.mc17101.block.ModBlocks;
import com.talvatra.mc17101.client.render.ColoredSaddleTextures;
import com.talvatra.mc17101.client.texture.ScarecrowFace;
import com.talvatra.mc17101.handler.gameplay.Scarecrows;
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
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.entity.EntityLiving;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.entity.monster.EntityCreeper;
import net.minecraft.entity.monster.EntityEnderman;
import net.minecraft.entity.monster.EntityZombie;
import net.minecraft.entity.passive.EntityCow;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.network.play.client.C09PacketHeldItemChange;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.util.MathHelper;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.world.World;
import net.minecraft.world.WorldSettings;
import net.minecraft.world.WorldType;
import net.minecraftforge.event.ForgeEventFactory;

/**
 * Opt-in development pass for the scarecrow, run when the marker file btb_scarecrow_devtest.txt
 * exists in the game directory. It creates its own creative world, places the scarecrow, takes
 * screenshots from several angles, checks the placement rules and the texture names across two
 * reloads, then server-side: the spawn guard at several distances, farmland after a fall, boxed
 * endermen left for 30 seconds, and two ways a column can be broken. Writes
 * btb_scarecrow_report.txt and deletes the marker.
 */
@SideOnly(Side.CLIENT)
public final class ScarecrowDevTest {

    /**
     * The file name is resolved against the game directory. Because `finish` deletes the file, one
     * marker gives one run.
     */
    private static final String MARKER = "btb_scarecrow_devtest.txt";

    private final Minecraft mc = Minecraft.func_71410_x();
    private final File marker;
    /**
     * Holds the report in output order and is only touched on the client thread. Server results
     * join it through `flush`.
     */
    private final List<String> report = new ArrayList<String>();
    /**
     * Filled by tasks on the server thread and drained on the client thread, so a copy-on-write
     * list lets both threads touch it without locking.
     */
    private final List<String> serverLines = new CopyOnWriteArrayList<String>();

    /**
     * Indexes the switch in `advance`. A value of -1 stops all tick handling, and 99 falls to the
     * default case, which finishes the run.
     */
    private int step;
    /**
     * Ticks still to skip before `advance` runs again. Only `next` sets it and only `onClientTick`
     * counts it down.
     */
    private int wait;
    /**
     * Counts ticks spent on the main menu, so the world is created only after 40 of them.
     */
    private int menuTicks;

    /**
     * `sx`, `gy` and `sz` fix the column: `gy` is the ground block, and the post, body and head
     * sit at `gy`+1, +2 and +3.
     */
    private int sx;
    private int gy;
    private int sz;
    /**
     * Entity ids of the boxed endermen, -1 until `guardTests` stores them. Both this field and
     * `farEnderman` are written and later read inside server tasks.
     */
    private volatile int nearEnderman = -1;
    private volatile int farEnderman = -1;

    /**
     * Once `view` sets these, `holdLook` forces the player to this yaw and pitch on every tick,
     * waits included.
     */
    private boolean holdLook;
    private float lookYaw;
    private float lookPitch;

    private ScarecrowDevTest(File marker) {
        this.marker = marker;
    }

    /**
     * Without the marker nothing is registered, so a normal launch never runs any of this.
     */
    public static void registerIfRequested() {
        File marker = new File(Minecraft.func_71410_x().field_71412_D, MARKER);
        if (!marker.isFile()) return;
        FMLCommonHandler.instance().bus().register(new ScarecrowDevTest(marker));
    }

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // Acts once per tick at the END phase. `holdLook` runs before the wait check so the camera
        // stays pinned while waiting.
        if (event.phase != TickEvent.Phase.END || step < 0) return;
        holdLook();
        if (wait > 0) {
            wait--;
            return;
        }
        // Any throwable is written to the report with its stack trace, and `step` jumps to 99, so
        // the report is still written and the game closes.
        try {
            advance();
        } catch (Throwable failure) {
            report.add("EXCEPTION at step " + step + ": " + failure);
            for (StackTraceElement frame : failure.getStackTrace()) {
                report.add("    at " + frame);
            }
            step = 99;
        }
    }

    /**
     * Each case either returns early to retry on the next tick, or calls `next(n)` to move on
     * after n ticks. At 20 ticks a second, `next(600)` in case 11 gives the 30 s wait.
     */
    private void advance() {
        switch (step) {
            case 0:
                if (!(mc.field_71462_r instanceof GuiMainMenu)) return;
                if (++menuTicks < 40) return;
                // Creates a world with fixed seed 4242 in creative mode with commands allowed,
                // which the chat commands below rely on.
                mc.func_71371_a("btbsctest", "btbsctest",
                        new WorldSettings(4242L, WorldSettings.GameType.CREATIVE, false, false, WorldType.field_77138_c).func_77166_b());
                next(0);
                return;
            case 1:
                // Waits until the world and player exist and no screen is open, so loading has
                // ended, then lets 60 more ticks pass.
                if (mc.field_71441_e == null || mc.field_71439_g == null || mc.field_71462_r != null) return;
                next(60);
                return;
            case 2: {
                // Derives the column from the player's feet: for example, a player at x 10.7, box
                // bottom 4.0 and z -3.2 gives sx 10, gy 3 (the block under the feet) and sz -4+4 =
                // 0.
                sx = MathHelper.func_76128_c(mc.field_71439_g.field_70165_t);
                gy = MathHelper.func_76128_c(mc.field_71439_g.field_70121_D.field_72338_b) - 1;
                sz = MathHelper.func_76128_c(mc.field_71439_g.field_70161_v) + 4;
                String[] commands = {
                        "/gamerule doMobSpawning false",
                        "/gamerule doDaylightCycle false",
                        "/time set 6000",
                        "/weather clear",
                        "/difficulty 1",
                        "/clear",
                        "/give @p mc17101:scarecrow 4"
                };
                // Sends each command as player chat. Spawning and daylight are stopped so the
                // scene stays fixed, and clearing first leaves the inventory with only the
                // scarecrows that step 9 searches for.
                for (String command : commands) mc.field_71439_g.func_71165_d(command);
                report.add("ground y=" + gy + ", scarecrow post at " + sx + " " + (gy + 1) + " " + sz);
                next(40);
                return;
            }
            case 3:
                // The placement results reach the report at step 4, 20 ticks after this task is
                // queued.
                onServer(new Runnable() {
                    @Override
                    public void run() {
                        placeTests();
                    }
                });
                next(20);
                return;
            case 4:
                flush();
                // Turns the HUD off for the scenery shots. Step 9 turns it back on before the
                // held-item shot.
                mc.field_71474_y.field_74319_N = true;
                // Sets the camera 4 blocks north of the post, with yaw 0 facing it toward the
                // south.
                view(sx + 0.5, sz - 4.5, 0f, -12f);
                next(25);
                return;
            case 5:
                shot("sc01_front");
                // Reloads run between two front shots, so the second shot shows the face after
                // both reloads.
                reloadCheck();
                next(15);
                return;
            case 6:
                shot("sc01b_front_after_reloads");
                view(sx + 4.5, sz - 3.5, 45f, -10f);
                next(15);
                return;
            case 7:
                shot("sc02_three_quarter");
                view(sx + 6.5, sz + 0.5, 90f, -8f);
                next(15);
                return;
            case 8:
                shot("sc03_side");
                // Sets night for one shot, with 40 ticks to settle. Step 9 sets day again.
                mc.field_71439_g.func_71165_d("/time set 18000");
                view(sx + 4.5, sz - 3.5, 45f, -10f);
                next(40);
                return;
            case 9:
                shot("sc04_night");
                mc.field_71439_g.func_71165_d("/time set 6000");
                mc.field_71474_y.field_74319_N = false;
                // Hide chat for the shot of the held scarecrow.
                mc.field_71474_y.field_74343_n = EntityPlayer.EnumChatVisibility.HIDDEN;
                {
                    // Scans the nine hotbar slots and selects each slot holding a scarecrow, so
                    // the last match wins. The held-item packet keeps the server's selection the
                    // same as the client's.
                    for (int slot = 0; slot < 9; slot++) {
                        ItemStack held = mc.field_71439_g.field_71071_by.func_70301_a(slot);
                        if (held != null && held.func_77973_b() == Item.func_150898_a(ModBlocks.SCARECROW)) {
                            mc.field_71439_g.field_71071_by.field_70461_c = slot;
                            mc.func_147114_u().func_147297_a(new C09PacketHeldItemChange(slot));
                        }
                    }
                }
                view(sx + 0.5, sz - 7.0, 0f, -10f);
                next(40);
                return;
            case 10:
                shot("sc05_holding");
                mc.field_71474_y.field_74343_n = EntityPlayer.EnumChatVisibility.FULL;
                onServer(new Runnable() {
                    @Override
                    public void run() {
                        guardTests();
                    }
                });
                next(20);
                return;
            // Writes the guard results to the report first. The 600-tick wait then gives the
            // endermen time to act.
            case 11: {
                flush();
                report.add("waiting 30 s for the boxed endermen...");
                next(600);
                return;
            }
            // Reads the endermen before the break tests change the blocks around the columns.
            case 12:
                onServer(new Runnable() {
                    @Override
                    public void run() {
                        endermanResults();
                        breakTests();
                    }
                });
                next(20);
                return;
            // The last server lines are written here, and the next tick falls to the default case.
            case 13:
                flush();
                next(1);
                return;
            default:
                finish();
        }
    }

    /**
     * Finds the server player by the client player's name in dimension 0 of the integrated server.
     * It is only called inside queued server tasks.
     */
    private WorldServerRef world() {
        MinecraftServer server = MinecraftServer.func_71276_C();
        EntityPlayerMP player = server.func_71203_ab().func_152612_a(mc.field_71439_g.func_70005_c_());
        return new WorldServerRef(server.func_71218_a(0), player);
    }

    private static final class WorldServerRef {

        final World world;
        final EntityPlayerMP player;

        WorldServerRef(World world, EntityPlayerMP player) {
            this.world = world;
            this.player = player;
        }
    }

    /**
     * Each placement uses the item on the top face (side 1) of a ground block with the hit point
     * at the top centre. The shared stack of 3 loses one per success, so the "stack left" count
     * shows how many placements took.
     */
    private void placeTests() {
        WorldServerRef ref = world();
        World world = ref.world;
        Item item = Item.func_150898_a(ModBlocks.SCARECROW);

        ref.player.field_70177_z = 0f; // Looking south.
        ItemStack stack = new ItemStack(item, 3);
        boolean placed = item.func_77648_a(stack, ref.player, world, sx, gy, sz, 1, 0.5f, 1f, 0.5f);
        StringBuilder parts = new StringBuilder();
        for (int part = 0; part < 3; part++) {
            Block b = world.func_147439_a(sx, gy + 1 + part, sz);
            int meta = world.func_72805_g(sx, gy + 1 + part, sz);
            // Blocks other than the scarecrow are named by their unlocalized name. Part and facing
            // are decoded from the metadata either way.
            parts.append(" [").append(b == ModBlocks.SCARECROW ? "scarecrow" : b.func_149739_a())
                    .append(" part=").append(BlockScarecrow.part(meta))
                    .append(" facing=").append(BlockScarecrow.facing(meta)).append(']');
        }
        serverLines.add("placed looking south: " + placed + ", stack left " + stack.field_77994_a + parts);
        serverLines.add("tile entity at post: " + world.func_147438_o(sx, gy + 1, sz)
                + ", scarecrows listed: " + Scarecrows.count(world));

        // Too low a ceiling: two blocks of air are not enough.
        world.func_147449_b(sx + 6, gy + 3, sz, Blocks.field_150348_b);
        boolean cramped = item.func_77648_a(stack, ref.player, world, sx + 6, gy, sz, 1, 0.5f, 1f, 0.5f);
        serverLines.add("placed under a low ceiling: " + cramped + " (expect false)");
        world.func_147468_f(sx + 6, gy + 3, sz);

        // Looking west, the scarecrow should face east.
        ref.player.field_70177_z = 90f;
        // Placed 12 blocks away on both axes so it does not touch the first column. `breakTests`
        // later removes its ground.
        boolean second = item.func_77648_a(stack, ref.player, world, sx + 12, gy, sz + 12, 1, 0.5f, 1f, 0.5f);
        serverLines.add("second placed looking west: " + second
                + ", facing=" + BlockScarecrow.facing(world.func_72805_g(sx + 12, gy + 1, sz + 12))
                + " (expect 3, east)");

    }

    /**
     * Positions are measured from the column centre at post height. Distances 3 and 7.5 fall
     * inside the 8-block radius and 9 and 20 fall outside; the creeper sits at sqrt(25+4) ≈ 5.4.
     * The cow is a passive control, and "12 up" tests vertical distance.
     */
    private void guardTests() {
        WorldServerRef ref = world();
        World world = ref.world;
        double cx = sx + 0.5;
        double cz = sz + 0.5;
        float y = gy + 1;

        serverLines.add("spawn check, 8.0 block radius:");
        spawn(world, new EntityZombie(world), cx + 3.0, y, cz, "zombie 3 blocks away");
        spawn(world, new EntityZombie(world), cx + 7.5, y, cz, "zombie 7.5 blocks away");
        spawn(world, new EntityZombie(world), cx + 9.0, y, cz, "zombie 9 blocks away");
        spawn(world, new EntityZombie(world), cx + 20.0, y, cz, "zombie 20 blocks away");
        spawn(world, new EntityZombie(world), cx + 3.0, y + 12f, cz, "zombie 3 away, 12 up");
        spawn(world, new EntityCreeper(world), cx - 5.0, y, cz + 2.0, "creeper 5.4 blocks away");
        spawn(world, new EntityCow(world), cx + 3.0, y, cz, "cow 3 blocks away");

        // Farmland 3 and 12 blocks from the first scarecrow, hit by a 3-block fall.
        int[][] fields = {{sx + 3, sz}, {sx + 12, sz}};
        // Each field replaces a ground block, then gets a 3-block fall from the server player. The
        // block read back afterwards shows whether the farmland survived; the field at `sx`+12 is
        // 12 blocks from both columns.
        for (int[] f : fields) {
            world.func_147449_b(f[0], gy, f[1], Blocks.field_150458_ak);
            Blocks.field_150458_ak.func_149746_a(world, f[0], gy, f[1], ref.player, 3f);
            Block after = world.func_147439_a(f[0], gy, f[1]);
            serverLines.add("farmland " + (f[0] - sx) + " blocks away after a 3-block fall: "
                    + (after == Blocks.field_150458_ak ? "farmland" : after.func_149739_a()));
        }

        // Endermen shut in dirt boxes 4 and 30 blocks west of the first scarecrow.
        nearEnderman = boxedEnderman(world, sx - 4, sz);
        farEnderman = boxedEnderman(world, sx - 30, sz);
        serverLines.add("endermen boxed at 4 and 30 blocks, mobGriefing on, left for 30 s");
    }

    /**
     * The mob is only positioned, never added to the world. The line records the Forge spawn event
     * result for that position.
     */
    private void spawn(World world, EntityLiving mob, double x, double y, double z, String label) {
        mob.func_70012_b(x, y, z, 0f, 0f);
        serverLines.add("  " + label + ": " + ForgeEventFactory.canEntitySpawn(mob, world, (float) x, (float) y, (float) z));
    }

    /**
     * Builds a 3x3 dirt box four blocks high on the ground, leaving a 1x1 air shaft three blocks
     * tall in the centre with a dirt roof at dy 4. The enderman stands in the shaft, and its id is
     * returned so it can be found again.
     */
    private int boxedEnderman(World world, int x, int z) {
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                for (int dy = 1; dy <= 4; dy++) {
                    boolean column = dx == 0 && dz == 0 && dy <= 3;
                    world.func_147449_b(x + dx, gy + dy, z + dz,
                            column ? Blocks.field_150350_a : Blocks.field_150346_d);
                }
            }
        }
        EntityEnderman enderman = new EntityEnderman(world);
        enderman.func_70012_b(x + 0.5, gy + 1, z + 0.5, 0f, 0f);
        enderman.func_110163_bv();
        world.func_72838_d(enderman);
        return enderman.func_145782_y();
    }

    /**
     * Looks each enderman up by id. A null means the id no longer maps to an entity in that world.
     * An air carried block is reported as nothing.
     */
    private void endermanResults() {
        World world = world().world;
        for (int id : new int[]{nearEnderman, farEnderman}) {
            EntityEnderman e = (EntityEnderman) world.func_73045_a(id);
            String where = id == nearEnderman ? "near (4 blocks)" : "far (30 blocks)";
            if (e == null) {
                serverLines.add("enderman " + where + ": gone");
                continue;
            }
            Block carried = e.func_146080_bZ();
            serverLines.add("enderman " + where + ": carrying "
                    + (carried == Blocks.field_150350_a ? "nothing" : carried.func_149739_a())
                    + " at " + (int) e.field_70165_t + " " + (int) e.field_70163_u + " " + (int) e.field_70161_v);
        }
    }

    /**
     * The head is broken with drops enabled, and the listed scarecrow count is taken before and
     * after so the change shows in one line.
     */
    private void breakTests() {
        World world = world().world;

        // Break the head of the first scarecrow and see what is left of the column.
        int before = Scarecrows.count(world);
        world.func_147480_a(sx, gy + 3, sz, true);
        serverLines.add("broke the head: post " + name(world.func_147439_a(sx, gy + 1, sz))
                + ", body " + name(world.func_147439_a(sx, gy + 2, sz))
                + ", head " + name(world.func_147439_a(sx, gy + 3, sz))
                + ", scarecrow items dropped: " + droppedScarecrows(world, sx, sz)
                + ", listed " + before + " -> " + Scarecrows.count(world));

        // Remove the ground under the second scarecrow.
        world.func_147468_f(sx + 12, gy, sz + 12);
        serverLines.add("pulled the ground from the second: post "
                + name(world.func_147439_a(sx + 12, gy + 1, sz + 12))
                + ", head " + name(world.func_147439_a(sx + 12, gy + 3, sz + 12))
                + ", scarecrow items dropped: " + droppedScarecrows(world, sx + 12, sz + 12)
                + ", listed now " + Scarecrows.count(world));
    }

    /**
     * Gives readable names for the two blocks these tests expect and falls back to the unlocalized
     * name.
     */
    private static String name(Block block) {
        return block == ModBlocks.SCARECROW ? "scarecrow"
                : block == Blocks.field_150350_a ? "air" : block.func_149739_a();
    }

    /**
     * Searches a box two blocks beyond the column on each side and from `gy`-2 to `gy`+6, and sums
     * stack sizes rather than counting entities. For example, x 10 spans 8 to 13.
     */
    private int droppedScarecrows(World world, int x, int z) {
        int count = 0;
        for (Object o : world.func_72872_a(EntityItem.class,
                AxisAlignedBB.func_72330_a(x - 2, gy - 2, z - 2, x + 3, gy + 6, z + 3))) {
            ItemStack stack = ((EntityItem) o).func_92059_d();
            if (stack.func_77973_b() == Item.func_150898_a(ModBlocks.SCARECROW)) count += stack.field_77994_a;
        }
        return count;
    }

    /**
     * Records the face texture name, requests the pig saddle texture, then reloads resources
     * twice, requesting the saddle again after each reload. Finally it compares the face name
     * before and after.
     */
    private void reloadCheck() {
        ResourceLocation before = ScarecrowFace.INSTANCE.texture();
        ColoredSaddleTextures.INSTANCE.getPig();
        for (int reload = 0; reload < 2; reload++) {
            mc.func_110436_a();
            ColoredSaddleTextures.INSTANCE.getPig();
        }
        ResourceLocation after = ScarecrowFace.INSTANCE.texture();
        report.add((before.equals(after) ? "PASS" : "FAIL") + " face texture keeps its name across two reloads ("
                + before + " -> " + after + ")");

        // Count the face and saddle textures in the texture manager's private map, read by reflection.
        int faces = 0;
        int saddles = 0;
        try {
            Field map = null;
            // Tries the two field names in order. If neither exists, `map` stays null and the
            // exception from `setAccessible` is caught as a FAIL line.
            for (String name : new String[]{"mapTextureObjects", "field_110585_a"}) {
                try {
                    map = TextureManager.class.getDeclaredField(name);
                    break;
                } catch (NoSuchFieldException ignored) {
                }
            }
            map.setAccessible(true);
            // Counts keys whose text contains each name. Exactly one of each passes, so copies
            // left behind by the reloads show up as FAIL.
            for (Object key : ((Map<?, ?>) map.get(mc.func_110434_K())).keySet()) {
                String name = String.valueOf(key);
                if (name.contains("scarecrow_face")) faces++;
                if (name.contains("btb_pig_saddle")) saddles++;
            }
            report.add((faces == 1 ? "PASS" : "FAIL") + " face textures in the texture manager: " + faces + " (expect 1)");
            report.add((saddles == 1 ? "PASS" : "FAIL") + " neutral pig saddle textures after two reloads: "
                    + saddles + " (expect 1)");
        } catch (Exception e) {
            report.add("FAIL could not read the texture manager: " + e);
        }
    }

    /**
     * The task runs later on the server thread. Its only output is `serverLines`, which the client
     * collects with `flush` after a wait.
     */
    private void onServer(Runnable task) {
        ServerThreadUtil.addScheduledTask(task);
    }

    /**
     * Removes from the head until the list is empty, keeping the server's order. Lines added
     * meanwhile are also taken.
     */
    private void flush() {
        while (!serverLines.isEmpty()) report.add(serverLines.remove(0));
    }

    /**
     * Teleports the player by command to ground level of the column at the given x and z. The
     * angles are applied by `holdLook` on every tick rather than once.
     */
    private void view(double x, double z, float yaw, float pitch) {
        mc.field_71439_g.func_71165_d("/tp @p " + x + " " + (gy + 1) + " " + z);
        lookYaw = yaw;
        lookPitch = pitch;
        holdLook = true;
    }


    /**
     * Sets both the current and previous rotation so that interpolation between ticks cannot turn
     * or smear the view.
     */
    private void holdLook() {
        if (!holdLook || mc.field_71439_g == null) return;
        mc.field_71439_g.field_70177_z = lookYaw;
        mc.field_71439_g.field_70126_B = lookYaw;
        mc.field_71439_g.field_70125_A = lookPitch;
        mc.field_71439_g.field_70127_C = lookPitch;
    }

    /**
     * Saves a PNG of the current framebuffer at the window size under the game directory, and
     * notes it in the report.
     */
    private void shot(String name) {
        ScreenShotHelper.func_148259_a(mc.field_71412_D, name + ".png", mc.field_71443_c, mc.field_71440_d, mc.func_147110_a());
        report.add("screenshot " + name);
    }

    /**
     * Advances to the next case and sets how many ticks to skip before it runs.
     */
    private void next(int ticks) {
        step++;
        wait = ticks;
    }

    /**
     * `step` is set to -1 first so no further ticks act. Write errors are ignored, so the marker
     * is deleted and the game shuts down even if the report could not be written.
     */
    private void finish() {
        step = -1;
        flush();
        try {
            PrintWriter out = new PrintWriter(new OutputStreamWriter(
                    new FileOutputStream(new File(mc.field_71412_D, "btb_scarecrow_report.txt")), "UTF-8"));
            for (String line : report) out.println(line);
            out.close();
        } catch (Exception ignored) {
        }
        marker.delete();
        mc.func_71400_g();
    }
}

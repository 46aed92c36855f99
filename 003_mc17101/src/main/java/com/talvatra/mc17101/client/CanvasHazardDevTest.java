/*
 * Drives a scripted in-game test from the client tick, one numbered step at a time, and writes its
 * verdicts to a report file. registerIfRequested creates the test only when the marker file exists
 * and picks one of two step tables from its text. Each END client tick first enforces a watchdog,
 * then re-applies the held aim, then counts down the pause that next() set, and only then runs the
 * current step. Integrated steps hand their world work to the server thread through server(), and
 * those tasks share the scene fields and the line list with the client thread. finish() restores
 * the creeper setting, writes the collected lines under a pass/fail count and deletes the marker.
 */
package com.talvatra.mc17101.client;

import com.talvatra.mc17101.canvas.CanvasItem;
import com.talvatra.mc17101.client.canvas.ClientCanvas;
import com.talvatra.mc17101.client.canvas.ClientCanvasManager;
import com.talvatra.mc17101.client.gui.GuiCanvasPainter;
import com.talvatra.mc17101.core.NicknameRegistry;
import com.talvatra.mc17101.core.ServerCanvasManager;
import com.talvatra.mc17101.core.config.ModConfig;
import com.talvatra.mc17101.entity.item.EntityCanvas;
import com.talvatra.mc17101.entity.passive.EntityCamera;
import com.talvatra.mc17101.item.ModItems;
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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiDisconnected;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.entity.Entity;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.entity.item.EntityItemFrame;
import net.minecraft.entity.item.EntityPainting;
import net.minecraft.entity.item.EntityTNTPrimed;
import net.minecraft.entity.monster.EntityCreeper;
import net.minecraft.entity.monster.EntitySkeleton;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.entity.projectile.EntityArrow;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.util.ChatComponentTranslation;
import net.minecraft.util.IChatComponent;
import net.minecraft.util.MathHelper;
import net.minecraft.util.Vec3;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;
import net.minecraft.world.WorldSettings;
import net.minecraft.world.WorldType;
import net.minecraftforge.client.event.ClientChatReceivedEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.common.MinecraftForge;

/**
 * Dev-only in-game test of canvas hazards: creepers, arrows and TNT against
 * item frames, paintings and canvases, the creeper protection setting, the
 * painter's name, canvas items and their lifespan, /canvas info, and cameras.
 *
 * Two modes, chosen by the marker file's text:
 *   (anything else)   the single player world
 *   contains "server" this client joins a dedicated server started
 *                     beforehand on 127.0.0.1:25565 and plays there
 *
 * Activate by creating btb_canvashazard_devtest.txt in the run directory.
 * Read the result in btb_canvashazard_report.txt.
 */
@SideOnly(Side.CLIENT)
public final class CanvasHazardDevTest {

    /**
     * The marker and the report are both resolved against mc.field_71412_D; the marker's presence
     * turns the test on and its text picks the mode.
     */
    private static final String MARKER = "btb_canvashazard_devtest.txt";
    private static final String REPORT = "btb_canvashazard_report.txt";
    /**
     * Used as both arguments when step 0 creates the world, so the same world name is reused on
     * every integrated run.
     */
    private static final String WORLD = "btbcanvashazard";
    /**
     * Set as the player's nickname in buildScenes; the later check expects the dyed canvas to
     * carry the account name and not this one.
     */
    private static final String NICK = "Konstnaren";
    /**
     * Counts every END tick, paused ones included: 20 * 480 = 9600 ticks, eight minutes at twenty
     * ticks a second, before the run is cut off with a WATCHDOG line.
     */
    private static final int WATCHDOG_TICKS = 20 * 480;
    private static final int BLUE = 4;      // blue dye damage value
    /** Server mode's cleanup step; a failed check that cannot go on jumps here. */
    private static final int CLEANUP_STEP = 31;

    /**
     * Obtained once; every client-side step, the report path and the final call in finish go
     * through this instance.
     */
    private final Minecraft mc = Minecraft.func_71410_x();
    /**
     * Kept so finish can delete it, which stops the next launch from starting the test again.
     */
    private final File marker;
    private final boolean serverMode;
    /**
     * Touched only on the client thread; finish appends the shared lines to it and puts the RESULT
     * line first.
     */
    private final List<String> report = new ArrayList<>();
    /** Written from the server thread as well as this one. */
    private final List<String> lines = new CopyOnWriteArrayList<>();
    /** Every chat line the client receives; command answers arrive there. */
    private final List<IChatComponent> chat = new CopyOnWriteArrayList<>();
    /** Ids of the living entities the renderer drew since the last clear. */
    private final Set<Integer> drawn = ConcurrentHashMap.newKeySet();
    /**
     * Index into the current mode's switch; -1 after finish makes onClientTick ignore every later
     * tick, and toCleanup can jump it ahead.
     */
    private int step;
    /**
     * Ticks still to skip before the current step runs; set by next(), by toCleanup and by the
     * join retry and /give paths.
     */
    private int wait;
    /**
     * Counts ticks spent on the main menu; a step acts only from its 40th tick, and the join retry
     * presets it to 100 so the next visit acts at once.
     */
    private int menuTicks;
    private int totalTicks;
    /**
     * Join attempts against the dedicated server; step 1 gives up once it reaches 30.
     */
    private int joinTries;
    /**
     * Both counters are only changed inside the synchronized check(), which server-thread tasks
     * also call.
     */
    private int passed;
    private int failed;

    // integrated mode
    private int px, gy, pz;
    private float heldYaw;
    /**
     * NaN means no aim has been set yet, and holdView does nothing until the first aim() replaces
     * it.
     */
    private float heldPitch = Float.NaN;
    /**
     * Written on the server thread in buildScenes and read on the client thread in finish;
     * settingRead says savedProtection holds a real value to restore.
     */
    private volatile boolean savedProtection;
    private volatile boolean settingRead;
    /**
     * Server-side entities created in buildScenes; only the tasks run through server() read them.
     */
    private EntityItemFrame frameA;
    private EntityPainting paintingA;
    private EntityCanvas canvasA;
    private EntityItemFrame frameB;
    private EntityPainting paintingB;
    private EntityCanvas canvasB;
    private EntityCreeper creeper;
    private EntityItem canvasDrop;
    private EntityItem paintingDrop;
    /**
     * Entity ids published from the server thread; client steps 4 and 10 look up their own entity
     * with the same id.
     */
    private volatile int paintingNId = -1;
    private volatile int canvasAId = -1;

    // server mode
    private int bx, bz;
    /**
     * Client entity id of the canvas under test; case 14 replaces it, because the canvas hung back
     * up is a new entity.
     */
    private int canvasEntityId = -1;
    /**
     * The canvas id stored on the entity and inside its item's NBT; it is what the take-down,
     * pickup and rehang steps compare.
     */
    private long canvasId;
    /**
     * CRC of the client image after the autosave check, compared after the canvas is hung again.
     */
    private long crcBefore;
    /**
     * Counter baselines taken before an action, so the checks look at the change and not the
     * total.
     */
    private int resyncsBefore;
    private int downloadsBefore;
    /**
     * Zero means no photo was found, and the later checks then fail.
     */
    private long photoId;
    /**
     * Lets step 3 issue its /give commands once and then return to the same step for the
     * placement; case 2 resets it.
     */
    private boolean given;

    private CanvasHazardDevTest(File marker, boolean serverMode) {
        this.marker = marker;
        this.serverMode = serverMode;
    }

    /**
     * Reads the marker text; any read failure leaves server false, which selects the integrated
     * mode. The same object goes on both buses: tick events come through the FML bus, chat and
     * render events through the Forge bus.
     */
    public static void registerIfRequested() {
        File marker = new File(Minecraft.func_71410_x().field_71412_D, MARKER);
        if (!marker.isFile()) return;
        boolean server = false;
        try {
            // Any text containing "server", in any letter case, selects server mode; an empty
            // marker selects the integrated world.
            String text = new String(Files.readAllBytes(marker.toPath()), StandardCharsets.UTF_8);
            server = text.toLowerCase(Locale.ROOT).contains("server");
        } catch (Exception ignored) {
        }
        CanvasHazardDevTest test = new CanvasHazardDevTest(marker, server);
        FMLCommonHandler.instance().bus().register(test);
        MinecraftForge.EVENT_BUS.register(test);
    }

    /**
     * Keeps every chat component; case 8 clears the list just before /canvas info so translation()
     * finds that answer and not an earlier one.
     */
    @SubscribeEvent
    public void onChat(ClientChatReceivedEvent event) {
        if (event.message != null) chat.add(event.message);
    }

    /**
     * Records ids on the render thread while the checks read them on the tick, hence the
     * concurrent set; lookDownAtCamera and case 26 clear it so only fresh draws count.
     */
    @SubscribeEvent
    public void onRenderLiving(RenderLivingEvent.Pre event) {
        drawn.add(event.entity.func_145782_y());
    }

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase runs a step, so each tick advances the test once, and a finished run
        // (step -1) stays idle.
        if (event.phase != TickEvent.Phase.END || step < 0) return;
        if (++totalTicks > WATCHDOG_TICKS) {
            report.add("WATCHDOG: stuck at step " + step + " (screen " + mc.field_71462_r + ")");
            finish();
            return;
        }
        // Runs even while waiting, so the aim set by teleport stays in place during the pauses.
        holdView();
        if (wait > 0) {
            wait--;
            return;
        }
        // Any throwable from a step is written out with its stack and ends the run, so one failing
        // step still produces a report.
        try {
            if (serverMode) advanceServer();
            else advanceIntegrated();
        } catch (Throwable throwable) {
            report.add("EXCEPTION at step " + step + ": " + throwable);
            for (StackTraceElement element : throwable.getStackTrace()) report.add("    at " + element);
            finish();
        }
    }

    // ==================== integrated: one player, one world ====================

    private void advanceIntegrated() {
        // The wall every scene hangs on, six blocks toward negative z from where the player
        // joined.
        int wallZ = pz - 6;
        switch (step) {
            case 0: // main menu
                if (!(mc.field_71462_r instanceof GuiMainMenu)) break;
                if (++menuTicks < 40) break;
                // Seed 3030 in creative; the world name doubles as its folder name, and next(0)
                // lets step 1 poll inWorld from the very next tick.
                mc.func_71371_a(WORLD, WORLD, new WorldSettings(3030L,
                        WorldSettings.GameType.CREATIVE, false, false, WorldType.field_77138_c).func_77166_b());
                next(0);
                break;

            case 1: // in world
                if (!inWorld()) break;
                // Commands go out through chat and are applied by the server later, which is why
                // this step waits 60 ticks before the scenes are built.
                for (String command : new String[]{"/difficulty 1", "/gamerule doMobSpawning false",
                        "/gamerule doDaylightCycle false", "/time set 6000", "/weather clear"}) {
                    say(command);
                }
                px = MathHelper.func_76128_c(mc.field_71439_g.field_70165_t);
                gy = MathHelper.func_76128_c(mc.field_71439_g.field_70121_D.field_72338_b);
                pz = MathHelper.func_76128_c(mc.field_71439_g.field_70161_v);
                // Places the player 16.5 blocks in front of the wall (pz + 10.5 against pz - 6),
                // facing it.
                teleport(px + 0.5, gy, pz + 10.5, px + 0.5, gy + 1, pz - 6);
                next(60);
                break;

            case 2: // stage the scenes
                // Built on the server thread; the 20-tick pause gives paintingNId time to be
                // published before step 4 reads it.
                server(this::buildScenes);
                next(20);
                break;

            case 3: // go to the painting of scene N
                // Painting N hangs on block px - 12, whose centre is px - 11.5; the player stands
                // 3.5 blocks in front of the wall and looks at it.
                teleport(px - 11.5, gy, wallZ + 3.5, px - 11.5, gy + 1.5, wallZ + 1);
                next(20);
                break;

            case 4: // right-click it with the dye: it turns into a canvas
                // The blue dye put in the selected slot by buildScenes is what this right-click
                // uses.
                interact(paintingNId);
                next(20);
                break;

            case 5: // setting on: nickname naming, then the creeper on scene A
                // The nickname check and the creeper both run in one server task, so the check
                // sees the canvas before anything explodes; the 70-tick pause covers the creeper's
                // fuse and blast.
                server(this::nicknameThenCreeperOn);
                teleport(px + 0.5, gy, pz + 10.5, px + 0.5, gy + 1, wallZ);
                next(70);
                break;

            case 6: // setting on: what the creeper left standing
                server(this::creeperOnThenOff);
                next(70);
                break;

            // The protection setting is restored inside this server task before the arrows fly, so
            // the arrow and TNT checks run with the user's own setting.
            case 7: // setting off: what the second creeper hit, then arrows
                server(this::creeperOffThenArrows);
                next(30);
                break;

            case 8: // arrows break the painting, not the canvas; then TNT
                server(this::arrowsThenTnt);
                next(50);
                break;

            case 9: // TNT too
                server(this::afterTnt);
                teleport(px + 3.5, gy, wallZ + 3.5, px + 3.5, gy + 1.5, wallZ + 1);
                next(20);
                break;

            case 10: // punch the canvas down
                // Looks up the client copy by the id published from the server; when it is
                // missing, the failure shows up as a line here and in step 11's check.
                Entity target = mc.field_71441_e.func_73045_a(canvasAId);
                if (target == null) {
                    lines.add("  no client canvas to punch");
                } else {
                    mc.field_71442_b.func_78764_a(mc.field_71439_g, target);
                }
                next(5);
                break;

            case 11: // the canvas item and a painting item, both near expiry
                // Runs on the server thread after the 5-tick pause, by which time the punch has
                // reached the server.
                server(this::afterPunch);
                teleport(px + 0.5, gy, pz + 10.5, px + 0.5, gy + 1, wallZ);
                next(40);
                break;

            case 12: // the painting item expired, the canvas item did not
                // Step 11 left both items ten ticks from the end of their lifespan; 40 ticks later
                // the plain one has had time to expire.
                server(this::afterExpiry);
                next(5);
                break;

            default:
                // Reached after step 12, ending the integrated run.
                finish();
        }
    }

    /** Lays everything out and reports the staging it can see. */
    private void buildScenes() {
        EntityPlayerMP player = player();
        WorldServer world = (WorldServer) player.field_70170_p;
        int wallZ = pz - 6;

        // Saved before any step touches the setting, so creeperOffThenArrows and finish can put
        // the user's value back.
        savedProtection = ModConfig.creeperHangingProtectionEnabled;
        settingRead = true;
        NicknameRegistry.set(player, NICK);

        // scene A: a frame holding a diamond, a painting and a canvas, for the
        // creeper with the setting on
        frameA = frame(world, px - 3, wallZ);
        paintingA = painting(world, px, wallZ);
        canvasA = canvas(world, player, px + 3, wallZ);
        canvasAId = canvasA.func_145782_y();

        // scene B: the same, for the creeper with the setting off
        frameB = frame(world, px + 21, wallZ);
        paintingB = painting(world, px + 24, wallZ);
        canvasB = canvas(world, player, px + 27, wallZ);

        // scene N: a painting to dye into a canvas, to name the painter
        paintingNId = painting(world, px - 12, wallZ).func_145782_y();

        // blue dye in hand for scene N
        player.field_71071_by.func_70299_a(player.field_71071_by.field_70461_c,
                new ItemStack(Items.field_151100_aR, 1, BLUE));
        player.field_71069_bz.func_75142_b();
        lines.add("  scenes: frame " + frameA.func_70518_d() + ", painting "
                + paintingA.field_70522_e.field_75702_A + " " + paintingA.func_70518_d()
                + ", canvas " + canvasA.func_70518_d() + "; creeper setting was " + savedProtection);
    }

    /**
     * Two obsidian blocks, at gy and gy + 1, behind each hanging entity; every hanging entity
     * below is created at gy + 1 on this post.
     */
    private void post(World world, int x, int z) {
        world.func_147465_d(x, gy, z, Blocks.field_150343_Z, 0, 3);
        world.func_147465_d(x, gy + 1, z, Blocks.field_150343_Z, 0, 3);
    }

    /**
     * The frame gets a diamond, so a later check can tell whether a blast knocked the item out
     * (see hit()).
     */
    private EntityItemFrame frame(World world, int x, int z) {
        post(world, x, z);
        EntityItemFrame frame = new EntityItemFrame(world, x, gy + 1, z, 0);
        frame.func_82334_a(new ItemStack(Items.field_151045_i));
        world.func_72838_d(frame);
        return frame;
    }

    private EntityPainting painting(World world, int x, int z) {
        post(world, x, z);
        EntityPainting painting = new EntityPainting(world, x, gy + 1, z, 0);
        world.func_72838_d(painting);
        return painting;
    }

    /**
     * A 1x1 canvas with a fresh id and the player as owner, marked painted and locked before it is
     * added to the world.
     */
    private EntityCanvas canvas(World world, EntityPlayerMP player, int x, int z) {
        post(world, x, z);
        EntityCanvas canvas = new EntityCanvas(world, x, gy + 1, z, 0, 1, 1);
        canvas.setCanvasId(ServerCanvasManager.newCanvasId());
        canvas.setOwner(player.func_110124_au(), player.getDisplayName());
        canvas.setPainted(true);
        canvas.setLocked(true);
        world.func_72838_d(canvas);
        return canvas;
    }

    private void nicknameThenCreeperOn() {
        // The box spans seven blocks around painting N's spot; if several canvases fall inside it,
        // the last one listed is the one checked.
        WorldServer world = (WorldServer) player().field_70170_p;
        EntityCanvas made = null;
        for (Object o : world.func_72872_a(EntityCanvas.class,
                box(px - 12, gy + 1, pz - 6, 3))) made = (EntityCanvas) o;
        String account = player().func_70005_c_();
        check("a canvas made from a painting names the painter by account name, not nickname",
                made != null && account.equals(made.artistName()),
                made == null ? "no canvas made"
                        : "artist '" + made.artistName() + "' (nick " + NICK + ")");

        ModConfig.creeperHangingProtectionEnabled = true;
        // The creeper goes 2.5 blocks in front of the wall on painting A's column (x px + 0.5).
        creeper = ignite(world, px + 0.5, pz - 6 + 2.5);
    }

    /** Spawns an ignited creeper at x, z on the ground. */
    private EntityCreeper ignite(WorldServer world, double x, double z) {
        // Spawned, then ignited with func_146079_cb, so it goes off without a target.
        EntityCreeper c = new EntityCreeper(world);
        c.func_70012_b(x, gy, z, 0.0f, 0.0f);
        world.func_72838_d(c);
        c.func_146079_cb();
        return c;
    }

    private void creeperOnThenOff() {
        WorldServer world = (WorldServer) player().field_70170_p;
        // field_70128_L on the creeper shows it has gone; the frame must still exist and still
        // hold its item, and the painting and canvas must still be in the world.
        check("setting on: a creeper leaves the frame, its item, the painting and the canvas",
                creeper.field_70128_L && alive(frameA) && frameA.func_82335_i() != null
                        && alive(paintingA) && alive(canvasA),
                "creeper went off " + creeper.field_70128_L + ", frame " + alive(frameA)
                        + " holding " + frameA.func_82335_i() + ", painting " + alive(paintingA)
                        + ", canvas " + alive(canvasA));

        ModConfig.creeperHangingProtectionEnabled = false;
        creeper = ignite(world, px + 24.5, pz - 6 + 2.5);
    }

    private void creeperOffThenArrows() {
        WorldServer world = (WorldServer) player().field_70170_p;
        // With the setting off the frame only needs to be hit (gone or emptied), the painting must
        // be gone, and the canvas must still stand.
        check("setting off: a creeper hits the frame and breaks the painting as before, never the canvas",
                creeper.field_70128_L && hit(frameB) && !alive(paintingB) && alive(canvasB),
                "creeper went off " + creeper.field_70128_L + ", frame hit " + hit(frameB)
                        + ", painting " + alive(paintingB) + ", canvas " + alive(canvasB));

        // put the setting back, then arrows at scene A's painting and canvas
        ModConfig.creeperHangingProtectionEnabled = savedProtection;
        shootAt(world, px);
        shootAt(world, px + 3);
    }

    /**
     * The skeleton is never added to the world; it only serves as the arrow's shooter. The arrow
     * starts 4.5 blocks in front of the wall at gy + 1.5 and flies toward negative z at speed 1.6,
     * with a slight upward component and no spread.
     */
    private void shootAt(WorldServer world, int x) {
        EntitySkeleton skeleton = new EntitySkeleton(world);
        skeleton.func_70012_b(x + 0.5, gy, pz - 6 + 6.5, 180.0f, 0.0f);
        EntityArrow arrow = new EntityArrow(world, x + 0.5, gy + 1.5, pz - 6 + 4.5);
        arrow.field_70250_c = skeleton;
        arrow.func_70186_c(0.0, 0.05, -1.0, 1.6f, 0.0f);
        world.func_72838_d(arrow);
    }

    private void arrowsThenTnt() {
        WorldServer world = (WorldServer) player().field_70170_p;
        check("a skeleton's arrow breaks a painting but not a canvas",
                !alive(paintingA) && alive(canvasA),
                "painting " + alive(paintingA) + ", canvas " + alive(canvasA));

        EntityTNTPrimed tnt = new EntityTNTPrimed(world, px + 0.5, gy, pz - 6 + 2.5, null);
        // A 10-tick fuse, at the spot where creeper A stood, with no igniter.
        tnt.field_70516_a = 10;
        world.func_72838_d(tnt);
    }

    private void afterTnt() {
        check("TNT still hits a frame (the setting is for creepers), never a canvas",
                hit(frameA) && alive(canvasA),
                "frame hit " + hit(frameA) + ", canvas " + alive(canvasA));
    }

    // --- step 10's punch reached the server; collect the items it left ---

    private void afterPunch() {
        WorldServer world = (WorldServer) player().field_70170_p;
        // Looks for items within four blocks of canvas A's post; an item counts as the canvas drop
        // when bit 4 is set in its Flags byte.
        for (Object o : world.func_72872_a(EntityItem.class, box(px + 3, gy + 1, pz - 6, 4))) {
            NBTTagCompound tag = CanvasItem.tag(((EntityItem) o).func_92059_d());
            if (tag != null && (tag.func_74771_c("Flags") & 4) != 0) canvasDrop = (EntityItem) o;
        }
        check("a player's punch takes the canvas down into its painted item",
                !alive(canvasA) && canvasDrop != null,
                "canvas " + alive(canvasA) + ", item " + (canvasDrop != null));

        // a plain painting item, to watch expire
        paintingDrop = new EntityItem(world, px + 3.5, gy + 1, pz - 6 + 2.5,
                new ItemStack(Items.field_151159_an));
        world.func_72838_d(paintingDrop);

        // ten ticks before their lifespan ends, and not picked up meanwhile
        for (EntityItem item : new EntityItem[]{canvasDrop, paintingDrop}) {
            // A pickup delay of 200 keeps the player from collecting the items, and an age of
            // lifespan - 10 leaves each one ten ticks to live; for a 6000-tick lifespan that is
            // age 5990.
            if (item != null) {
                item.field_145804_b = 200;
                item.field_70292_b = item.lifespan - 10;
            }
        }
    }

    private void afterExpiry() {
        // 6000 ticks is five minutes at twenty ticks a second, so the canvas item must carry a
        // longer lifespan than that and still be there, while the painting item is gone.
        check("a painted canvas item outlives its five minutes on the ground, a plain painting does not",
                canvasDrop != null && alive(canvasDrop) && canvasDrop.lifespan > 6000
                        && !alive(paintingDrop),
                canvasDrop == null ? "no canvas item"
                        : "canvas item " + alive(canvasDrop) + " (lifespan " + canvasDrop.lifespan
                        + "), painting item " + alive(paintingDrop));
    }

    /**
     * A frame counts as hit once it has left the world or no longer holds its item.
     */
    private static boolean hit(EntityItemFrame frame) {
        return !alive(frame) || frame.func_82335_i() == null;
    }

    /**
     * Besides the dead flag, the world must still map the entity's id to this very object, so a
     * removed entity does not count as alive.
     */
    private static boolean alive(Entity entity) {
        return entity != null && !entity.field_70128_L
                && entity.field_70170_p.func_73045_a(entity.func_145782_y()) == entity;
    }

    /**
     * A cube around block x, y, z widened by r on every side: r = 3 spans x - 3 to x + 4, seven
     * blocks.
     */
    private static AxisAlignedBB box(double x, double y, double z, double r) {
        return AxisAlignedBB.func_72330_a(x - r, y - r, z - r, x + 1 + r, y + 1 + r, z + 1 + r);
    }

    /**
     * Takes the first player in the server's list; the integrated world holds only this client's
     * player.
     */
    private static EntityPlayerMP player() {
        return (EntityPlayerMP) MinecraftServer.func_71276_C().func_71203_ab().field_72404_b.get(0);
    }

    /** Runs the task on the server thread and records a failure there too. */
    private void server(Runnable task) {
        ServerThreadUtil.addScheduledTask(() -> {
            try {
                task.run();
            } catch (Throwable throwable) {
                lines.add("EXCEPTION on the server thread: " + throwable);
                for (StackTraceElement element : throwable.getStackTrace()) {
                    lines.add("    at " + element);
                }
            }
        });
    }

    // ==================== server: against a real dedicated server ====================

    private void advanceServer() {
        // Server mode puts its wall three blocks toward negative z from bz, where the player
        // stands while building.
        int wallZ = bz - 3; // the wall the built scene below stands on
        switch (step) {
            case 0: // main menu: join, retry while the server is still booting
                if (!(mc.field_71462_r instanceof GuiMainMenu)) break;
                if (++menuTicks < 40) break;
                joinTries++;
                // Sets up the server list before connecting, then joins the local dedicated
                // server; the step advances at once and step 1 waits for the world.
                FMLClientHandler.instance().setupServerList();
                FMLClientHandler.instance().connectToServer(new GuiMainMenu(),
                        new ServerData("dev server", "127.0.0.1:25565"));
                next(0);
                break;

            case 1: { // in the server
                if (!inWorld()) {
                    // While the server is still starting, a refused join ends on the disconnect
                    // screen; the retry goes back to the menu, pauses 40 ticks and, with menuTicks
                    // at 100, reconnects on its first menu tick.
                    if (mc.field_71462_r instanceof GuiDisconnected) {
                        if (joinTries >= 30) {
                            report.add("could not connect after " + joinTries + " tries");
                            finish();
                            return;
                        }
                        mc.func_147108_a(new GuiMainMenu());
                        step = 0;
                        wait = 40;
                        menuTicks = 100;
                    }
                    break;
                }
                report.add("--- connected on try " + joinTries);

                // far from where the player joined
                bx = MathHelper.func_76128_c(mc.field_71439_g.field_70165_t) + 3000 + new Random().nextInt(40) * 64;
                bz = MathHelper.func_76128_c(mc.field_71439_g.field_70161_v);
                for (String command : new String[]{"/gamemode 1", "/difficulty 1", "/time set 6000",
                        "/weather clear", "/clear"}) {
                    say(command);
                }
                // Parks the player at y 120 over the area, looking down, and pauses 100 ticks
                // before the next step reads the ground height from the client world.
                teleport(bx + 0.5, 120.0, bz + 6.5, bx + 0.5, 100.0, bz);
                next(100);
                break;
            }

            case 2: { // stage the scene on the far wall
                // The client world's height at bx, bz becomes gy, the ground level every later
                // step builds and looks at.
                gy = mc.field_71441_e.func_72976_f(bx, bz);
                lines.add("  test area at " + bx + " " + gy + " " + bz);
                // two blocks of obsidian behind each thing that hangs
                for (int y = gy; y <= gy + 1; y++) {
                    // Posts for the first painting (bx - 8, bx - 7), the frame (bx + 12), the
                    // second painting (bx + 15) and the rehung canvas (bx + 18, bx + 19).
                    for (int x : new int[]{bx - 8, bx - 7, bx + 12, bx + 15, bx + 18, bx + 19}) {
                        say(String.format(Locale.ROOT,
                                "/setblock %d %d %d minecraft:obsidian 0 replace", x, y, wallZ));
                    }
                }
                // a bottom slab for the camera to stand on
                say(String.format(Locale.ROOT,
                        "/setblock %d %d %d minecraft:stone_slab 0 replace", bx + 4, gy, bz));
                teleport(bx - 7.0, gy, bz + 0.5, bx - 7.0, gy + 1.0, wallZ + 1);
                given = false;
                next(20);
                break;
            }

            case 3: { // give the items once, then hang a painting
                // The first pass only gives items, pauses 40 ticks and breaks without advancing,
                // so the same step runs again and this time hangs the painting.
                if (!given) {
                    String me = mc.field_71439_g.func_70005_c_();
                    // The dye line gives 16 dye of damage 4, the same BLUE value that case 4
                    // selects.
                    for (String item : new String[]{"minecraft:painting 2", "minecraft:dye 16 4",
                            "minecraft:item_frame 1", "minecraft:diamond 1", "mc17101:camera_item 1"}) {
                        say("/give " + me + " " + item);
                    }
                    given = true;
                    wait = 40;
                    break;
                }
                hold(Items.field_151159_an, -1);
                // Side 3 is the wall face toward positive z, where the player stands;
                // rightClickBlock puts the hit point on that face.
                rightClickBlock(bx - 8, gy, wallZ, 3);
                next(20);
                break;
            }

            case 4: { // the painting hangs; dye it
                EntityPainting painting = nearest(EntityPainting.class, bx - 7.0, gy + 1, wallZ + 1, 3.0);
                check("a painting hangs where it was placed", painting != null,
                        painting == null ? "none near the wall" : painting.field_70522_e.field_75702_A);
                // Only the blue dye is selected; if none is in the hotbar, hold() logs it and the
                // right-click uses whatever is held.
                hold(Items.field_151100_aR, 4);
                if (painting != null) mc.field_71442_b.func_78768_b(mc.field_71439_g, painting);
                next(30);
                break;
            }

            case 5: { // the same painting turned into a canvas; open the painter
                EntityCanvas canvas = nearest(EntityCanvas.class, bx - 7.0, gy + 1, wallZ + 1, 3.0);
                check("dye turns it into a canvas on a dedicated server", canvas != null,
                        canvas == null ? "no canvas" : canvas.blocksWide() + "x" + canvas.blocksHigh());
                if (canvas == null) { toCleanup(); return; }
                canvasEntityId = canvas.func_145782_y();
                canvasId = canvas.canvasId();
                resyncsBefore = ClientCanvasManager.resyncsForTest();
                // An empty hand makes the right-click open the painter instead of using an item on
                // the canvas.
                holdEmpty();
                mc.field_71442_b.func_78768_b(mc.field_71439_g, canvas);
                next(30);
                break;
            }

            case 6: { // the painter
                // A missing painter ends the scripted part early through toCleanup, since every
                // later step depends on the painted canvas.
                GuiCanvasPainter gui = painter();
                check("the painter opens", gui != null, "screen " + mc.field_71462_r);
                if (gui == null) { toCleanup(); return; }
                gui.fillForTest(0xA0D890, 5, 5);
                gui.strokeForTest(false, 0xFF3030, 12, 100, 20, 30, 230, 40);
                gui.strokeForTest(true, 0x3050FF, 16, 100, 40, 200, 200, 120);
                next(40);
                break;
            }

            case 7: { // wait out the autosave
                // A 160-tick pause, then the next step checks that the canvas was saved.
                next(160);
                break;
            }

            case 8: { // the two copies agree again, and the resync path never ran
                ClientCanvas copy = ClientCanvasManager.canvasForTest(canvasId);
                Entity entity = mc.field_71441_e.func_73045_a(canvasEntityId);
                // -1 when the client has no canvas entity with that id, which can never equal a
                // positive client sequence.
                int saved = entity instanceof EntityCanvas ? ((EntityCanvas) entity).savedSeq() : -1;
                boolean painted = entity instanceof EntityCanvas && ((EntityCanvas) entity).isPainted();
                int resyncs = ClientCanvasManager.resyncsForTest() - resyncsBefore;
                // The saved number on the entity must equal the client copy's sequence, the canvas
                // must be painted, and the resync counter must not have moved since case 5.
                check("the autosave matches the picture here, with no resync",
                        copy != null && copy.isReady() && copy.seq() > 0
                                && saved == copy.seq() && painted && resyncs == 0,
                        copy == null ? "no client copy"
                                : "client seq " + copy.seq() + ", saved seq " + saved + ", painted "
                                + painted + ", resyncs " + resyncs);
                if (copy != null) crcBefore = copy.image.crc32();

                // A still-open screen would keep inWorld false and would sit in front of the
                // /canvas info answer.
                if (mc.field_71462_r != null) mc.field_71439_g.func_71053_j();
                // look at the canvas
                if (entity != null) look(entity.field_70165_t, entity.field_70163_u, entity.field_70161_v);
                chat.clear();
                next(10);
                break;
            }

            case 9: // ask the server
                say("/canvas info");
                next(20);
                break;

            case 10: { // the report names this canvas and its saved number
                ChatComponentTranslation info = translation("commands.canvas.info");
                ClientCanvas copy = ClientCanvasManager.canvasForTest(canvasId);
                // The answer's argument 6 must be the canvas id and argument 5 the client copy's
                // sequence, both compared as text.
                check("/canvas info reports that canvas and its saved number",
                        info != null && Long.toString(canvasId).equals(arg(info, 6))
                                && copy != null && Integer.toString(copy.seq()).equals(arg(info, 5)),
                        info == null ? "no answer: " + chatText() : info.func_150260_c());

                Entity canvas = mc.field_71441_e.func_73045_a(canvasEntityId);
                // Punches the client copy, whose id is kept in canvasEntityId.
                if (canvas != null) mc.field_71442_b.func_78764_a(mc.field_71439_g, canvas);
                next(10);
                break;
            }

            case 11: { // the punch dropped it as its item
                EntityItem drop = canvasDropHere();
                check("a punch takes it down as its item",
                        mc.field_71441_e.func_73045_a(canvasEntityId) == null && drop != null,
                        "canvas still there " + (mc.field_71441_e.func_73045_a(canvasEntityId) != null)
                                + ", item " + (drop != null));
                if (drop != null) {
                    // stand on the item to pick it up
                    teleport(drop.field_70165_t, MathHelper.func_76128_c(drop.field_70163_u), drop.field_70161_v,
                            drop.field_70165_t, gy, bz - 10);
                }
                next(30);
                break;
            }

            case 12: { // the item picks up, and the id inside it is the same canvas
                // Searches the hotbar for a stack whose NBT carries this canvas id; canvasIdOf
                // yields 0 for other stacks.
                int slot = hotbarSlot(stack -> canvasIdOf(stack) == canvasId);
                check("the canvas item is picked up", slot >= 0,
                        slot < 0 ? "not in the hotbar" : "hotbar slot " + slot);
                if (slot < 0) describePickupFailure();
                // Selecting the slot makes the next step's right-click hang this very item.
                if (slot >= 0) mc.field_71439_g.field_71071_by.field_70461_c = slot;
                teleport(bx + 18.5, gy, bz + 0.5, bx + 19.0, gy + 1.0, wallZ + 1);
                next(20);
                break;
            }

            case 13: // hang it back up
                // The 80-tick pause gives the server time to place the canvas before the next step
                // looks for it.
                rightClickBlock(bx + 18, gy, wallZ, 3);
                next(80);
                break;

            case 14: { // the same id, the same picture
                EntityCanvas canvas = nearest(EntityCanvas.class, bx + 19.0, gy + 1, wallZ + 1, 3.0);
                ClientCanvas copy = ClientCanvasManager.canvasForTest(canvasId);
                // Passes only when the rehung canvas carries the old id and the client image has
                // the CRC recorded before the take-down.
                check("hung again, it is the same canvas with the same picture",
                        canvas != null && canvas.canvasId() == canvasId && copy != null
                                && copy.isReady() && copy.image.crc32() == crcBefore,
                        canvas == null ? "no canvas"
                                : "id " + canvas.canvasId() + " (was " + canvasId + "), ready "
                                + (copy != null && copy.isReady()) + ", same picture "
                                + (copy != null && copy.image.crc32() == crcBefore));
                if (canvas != null) canvasEntityId = canvas.func_145782_y();

                // creepers: frame, painting, and a canvas next to them
                teleport(bx + 15.5, gy, bz + 0.5, bx + 12.5, gy + 1.5, wallZ + 1);
                next(20);
                break;
            }

            case 15: { // hang an item frame
                hold(Items.field_151160_bD, -1);
                // Frame and painting go on the upper obsidian blocks, at gy + 1.
                rightClickBlock(bx + 12, gy + 1, wallZ, 3);
                next(10);
                break;
            }

            case 16: { // hang a painting between the frame and the canvas
                hold(Items.field_151159_an, -1);
                rightClickBlock(bx + 15, gy + 1, wallZ, 3);
                next(20);
                break;
            }

            case 17: { // put the diamond in the frame
                // Nearest frame within two blocks of its post; the right-click with the diamond
                // puts the diamond in it.
                EntityItemFrame frame = nearest(EntityItemFrame.class, bx + 12.5, gy + 1.5, wallZ + 1, 2.0);
                hold(Items.field_151045_i, -1);
                if (frame != null) mc.field_71442_b.func_78768_b(mc.field_71439_g, frame);
                next(20);
                break;
            }

            case 18: { // an ignited creeper in front of all three
                EntityItemFrame frame = nearest(EntityItemFrame.class, bx + 12.5, gy + 1.5, wallZ + 1, 2.0);
                EntityPainting painting = nearest(EntityPainting.class, bx + 15.5, gy + 1.5, wallZ + 1, 2.0);
                lines.add("  before the creeper: frame " + (frame != null) + " holding "
                        + (frame == null ? null : frame.func_82335_i()) + ", painting " + (painting != null)
                        + ", canvas " + (mc.field_71441_e.func_73045_a(canvasEntityId) != null));
                // Moves the player 17.5 blocks back from the wall (bz + 14.5 against wallZ = bz -
                // 3) before the creeper appears.
                teleport(bx + 15.5, gy, bz + 14.5, bx + 15.5, gy + 1, wallZ);
                // The creeper appears 1.5 blocks in front of the wall at the second painting's x,
                // with a 10-tick fuse already lit.
                say(String.format(Locale.ROOT,
                        "/summon Creeper %.1f %d %.1f {Fuse:10,ignited:1b}", bx + 15.5, gy, (double) wallZ + 1.5));
                next(80);
                break;
            }

            case 19: { // what the creeper left
                EntityItemFrame frame = nearest(EntityItemFrame.class, bx + 12.5, gy + 1.5, wallZ + 1, 2.0);
                EntityPainting painting = nearest(EntityPainting.class, bx + 15.5, gy + 1.5, wallZ + 1, 2.0);
                // The block tested sits one below the ground line under the spot where the creeper
                // stood (bx + 15, wallZ + 1).
                boolean crater = mc.field_71441_e.func_147437_c(bx + 15, gy - 1, wallZ + 1);
                boolean canvas = mc.field_71441_e.func_73045_a(canvasEntityId) != null;
                check("on the server too a creeper leaves the frame, its item, the painting and the canvas",
                        crater && frame != null && frame.func_82335_i() != null
                                && painting != null && canvas,
                        "crater " + crater + ", frame " + (frame != null) + " holding "
                                + (frame == null ? null : frame.func_82335_i())
                                + ", painting " + (painting != null) + ", canvas " + canvas);

                // to the slab, camera in hand
                teleport(bx + 4.5, gy, bz + 3.5, bx + 4.5, gy + 0.5, bz + 0.5);
                hold(ModItems.CAMERA_ITEM, -1);
                next(20);
                break;
            }

            case 20: // stand it on the slab's half block
                // Side 1 is the top face; for the slab rightClickBlock sets the hit point half a
                // block up.
                rightClickBlock(bx + 4, gy, bz, 1);
                next(20);
                break;

            case 21: { // it stands ON the slab, not below it
                EntityCamera camera = nearest(EntityCamera.class, bx + 4.5, gy, bz + 0.5, 1.5);
                // The camera's feet must be within 0.01 of gy + 0.5, the top of a bottom slab.
                check("a camera placed on a bottom slab stands on it",
                        camera != null && Math.abs(camera.field_70163_u - (gy + 0.5)) < 0.01,
                        camera == null ? "no camera"
                                : String.format(Locale.ROOT, "feet at +%.3f", camera.field_70163_u - gy));
                if (camera == null) { toCleanup(); return; }
                holdEmpty();
                // Right-clicks the camera with an empty hand; the next step then looks for a photo
                // in the inventory, after 140 ticks.
                mc.field_71442_b.func_78768_b(mc.field_71439_g, camera);
                next(140);
                break;
            }

            case 22: { // the snap comes out of the camera
                ItemStack photo = null;
                // If several photos with NBT are in the main inventory, the last one found is
                // used.
                for (ItemStack stack : mc.field_71439_g.field_71071_by.field_70462_a) {
                    if (stack != null && stack.func_77973_b() == ModItems.PHOTO_ITEM && stack.func_77942_o()) {
                        photo = stack;
                    }
                }
                photoId = photo == null ? 0 : photo.func_77978_p().func_74763_f("PhotoID");
                check("the snap delivers a photo with its picture",
                        photoId != 0 && ClientPhotoManager.isTextureLoadedForTest(photoId),
                        photo == null ? "no photo" : "loaded " + ClientPhotoManager.isTextureLoadedForTest(photoId));

                // Baseline taken before the request, so case 23 sees the download this request
                // caused.
                downloadsBefore = ClientPhotoManager.downloadsForTest();
                if (photoId != 0) {
                    // forget the texture, then ask again: that must fetch it anew
                    ClientPhotoManager.forgetForTest(photoId);
                    ClientPhotoManager.requestPhotoIfMissing(photoId);
                }
                next(100);
                break;
            }

            case 23: { // the forgotten picture comes back from the server
                // Needs the texture loaded again and the download counter above the baseline from
                // case 22.
                check("forgotten here, the photo is fetched from the server again",
                        photoId != 0 && ClientPhotoManager.isTextureLoadedForTest(photoId)
                                && ClientPhotoManager.downloadsForTest() > downloadsBefore,
                        ClientPhotoManager.statsForTest());
                lookDownAtCamera();
                next(20);
                break;
            }

            case 24: // drawn?
                cameraDrawn("the camera is drawn");
                // unload the chunk by flying away; the camera is NOT removed
                teleport(bx + 400.5, gy, bz + 0.5, bx + 400.5, gy, bz - 10);
                next(200);
                break;

            case 25: // back to the camera
                lookDownAtCamera();
                // lookDownAtCamera also clears drawn, but the 120-tick wait lets frames draw while
                // chunks reload, so case 26 clears it again.
                next(120);
                break;

            case 26: // forget what was drawn
                drawn.clear();
                next(20);
                break;

            case 27: // the freshly loaded one must draw it again
                cameraDrawn("the camera is drawn after its chunks were unloaded and loaded again");
                // Checks only frames rendered after the clear in case 26.
                next(1);
                break;

            case 28: { // punch the camera down, then back to the canvas
                // Removes the camera, then heads back to the rehung canvas for the last take-down.
                EntityCamera camera = nearest(EntityCamera.class, bx + 4.5, gy, bz + 0.5, 1.5);
                if (camera != null) mc.field_71442_b.func_78764_a(mc.field_71439_g, camera);
                teleport(bx + 18.5, gy, bz + 0.5, bx + 19.0, gy + 1.0, wallZ + 1);
                next(20);
                break;
            }

            case 29: { // punch the canvas down again
                EntityCanvas canvas = nearest(EntityCanvas.class, bx + 19.0, gy + 1, wallZ + 1, 3.0);
                if (canvas != null) mc.field_71442_b.func_78764_a(mc.field_71439_g, canvas);
                next(10);
                break;
            }

            case 30: { // stand on its item to pick it up
                // Like case 11, finds the drop by canvas id and stands on it; no check follows,
                // and the cleanup step comes next.
                EntityItem drop = canvasDropHere();
                if (drop != null) {
                    teleport(drop.field_70165_t, MathHelper.func_76128_c(drop.field_70163_u), drop.field_70161_v,
                            drop.field_70165_t, gy, bz - 10);
                }
                next(30);
                break;
            }

            case CLEANUP_STEP: // clean up the player
                // Clears the inventory and sets game mode 0 and difficulty 0; after 20 ticks the
                // default branch finishes.
                for (String command : new String[]{"/clear", "/gamemode 0", "/difficulty 0"}) {
                    say(command);
                }
                next(20);
                break;

            default:
                finish();
        }
    }

    /**
     * Jumps straight to cleanup; wait = 1 means the next tick only counts down and cleanup runs on
     * the one after.
     */
    private void toCleanup() {
        step = CLEANUP_STEP;
        wait = 1;
    }

    /** Looks straight down at the camera from above and forgets what was drawn. */
    private void lookDownAtCamera() {
        // Eight blocks above the camera, looking straight down at it, then forgets what was drawn
        // before.
        teleport(bx + 4.5, gy + 8, bz + 0.5, bx + 4.5, gy, bz + 0.5);
        drawn.clear();
    }

    /** Checks that the renderer drew the camera since the last clear. */
    private void cameraDrawn(String what) {
        EntityCamera camera = nearest(EntityCamera.class, bx + 4.5, gy, bz + 0.5, 1.5);
        // The detail gives how many living entities were drawn, whether the camera's id is among
        // them and where the client holds the camera.
        check(what, camera != null && drawn.contains(camera.func_145782_y()),
                camera == null ? "the client has no camera there"
                        : "frames drew " + drawn.size() + " living entities; camera "
                        + camera.func_145782_y()
                        + (drawn.contains(camera.func_145782_y()) ? " among them" : " NOT among them")
                        + String.format(Locale.ROOT, " at %.1f %.1f %.1f",
                        camera.field_70165_t, camera.field_70163_u, camera.field_70161_v));
    }

    /** Explains a failed pickup with enough state to see where the item stands. */
    private void describePickupFailure() {
        StringBuilder inv = new StringBuilder("  inventory:");
        // Lists every non-empty main inventory slot as index=name x count.
        for (int i = 0; i < mc.field_71439_g.field_71071_by.field_70462_a.length; i++) {
            ItemStack stack = mc.field_71439_g.field_71071_by.field_70462_a[i];
            if (stack != null) inv.append(' ').append(i).append('=').append(stack.func_77977_a())
                    .append('x').append(stack.field_77994_a);
        }
        lines.add(inv.toString());

        EntityItem drop = canvasDropHere();
        lines.add(String.format(Locale.ROOT,
                "  player at %.2f %.2f %.2f flying %s; drop %s",
                mc.field_71439_g.field_70165_t, mc.field_71439_g.field_70163_u, mc.field_71439_g.field_70161_v,
                mc.field_71439_g.field_71075_bZ.field_75100_b,
                drop == null ? "gone"
                        : String.format(Locale.ROOT, "at %.2f %.2f %.2f age %d dead %s",
                        drop.field_70165_t, drop.field_70163_u, drop.field_70161_v, drop.field_70292_b,
                        drop.field_70128_L)));

        StringBuilder near = new StringBuilder("  near the player:");
        for (Object o : mc.field_71441_e.field_72996_f) {
            Entity e = (Entity) o;
            if (e == mc.field_71439_g) continue;
            // 256 is the squared distance, so only entities within 16 blocks are listed.
            if (e.func_70068_e(mc.field_71439_g) >= 256.0) continue;
            near.append(' ').append(e.getClass().getSimpleName())
                    .append(String.format(Locale.ROOT, "@%.1f,%.1f,%.1f",
                            e.field_70165_t, e.field_70163_u, e.field_70161_v));
        }
        lines.add(near.toString());
    }

    /**
     * Returns the first item in the client world's entity list whose stack carries this canvas id,
     * or null.
     */
    private EntityItem canvasDropHere() {
        for (Object o : mc.field_71441_e.field_72996_f) {
            if (o instanceof EntityItem && canvasIdOf(((EntityItem) o).func_92059_d()) == canvasId) {
                return (EntityItem) o;
            }
        }
        return null;
    }

    /**
     * Compares squared distances against r * r, skips dead entities and keeps the first of equally
     * near ones.
     */
    private <T extends Entity> T nearest(Class<T> type, double x, double y, double z, double r) {
        T best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Object o : mc.field_71441_e.field_72996_f) {
            if (!type.isInstance(o)) continue;
            Entity e = (Entity) o;
            if (e.field_70128_L) continue;
            double d = e.func_70092_e(x, y, z);
            if (d <= r * r && d < bestDistance) {
                bestDistance = d;
                best = type.cast(e);
            }
        }
        return best;
    }

    /**
     * 0 when the stack has no canvas tag.
     */
    private static long canvasIdOf(ItemStack stack) {
        NBTTagCompound tag = CanvasItem.tag(stack);
        return tag == null ? 0 : CanvasItem.id(tag);
    }

    /**
     * A negative damage matches any damage; if no hotbar stack matches, a line is logged and the
     * selected slot stays as it was.
     */
    private void hold(Item item, int damage) {
        int slot = hotbarSlot(stack -> stack != null && stack.func_77973_b() == item
                && (damage < 0 || stack.func_77960_j() == damage));
        if (slot < 0) {
            lines.add("  step " + step + ": no " + item.func_77658_a() + " in the hotbar");
            return;
        }
        mc.field_71439_g.field_71071_by.field_70461_c = slot;
    }

    private void holdEmpty() {
        // With no empty hotbar slot it falls back to slot 8, which may hold an item.
        int slot = hotbarSlot(stack -> stack == null);
        mc.field_71439_g.field_71071_by.field_70461_c = slot < 0 ? 8 : slot;
    }

    /**
     * Only hotbar slots 0 to 8 are searched; -1 when none matches.
     */
    private int hotbarSlot(Predicate<ItemStack> wanted) {
        for (int slot = 0; slot < 9; slot++) {
            if (wanted.test(mc.field_71439_g.field_71071_by.func_70301_a(slot))) return slot;
        }
        return -1;
    }

    private void rightClickBlock(int x, int y, int z, int side) {
        // The hit point is the face's centre: the top face of the slab block (field_150333_U) sits
        // at y + 0.5, any other top face at y + 1.0, side 3 at z + 1.0. For the slab at bx + 4,
        // gy, bz this gives bx + 4.5, gy + 0.5, bz + 0.5.
        double hy = side == 1 ? (mc.field_71441_e.func_147439_a(x, y, z) == Blocks.field_150333_U ? 0.5 : 1.0) : 0.5;
        mc.field_71442_b.func_78760_a(mc.field_71439_g, mc.field_71441_e,
                mc.field_71439_g.func_70694_bm(), x, y, z, side,
                Vec3.func_72443_a(x + 0.5, y + hy, z + (side == 3 ? 1.0 : 0.5)));
    }

    private GuiCanvasPainter painter() {
        return mc.field_71462_r instanceof GuiCanvasPainter ? (GuiCanvasPainter) mc.field_71462_r : null;
    }

    /**
     * Returns the first chat component that is a translation with this key, or null.
     */
    private ChatComponentTranslation translation(String key) {
        for (IChatComponent line : chat) {
            if (line instanceof ChatComponentTranslation
                    && key.equals(((ChatComponentTranslation) line).func_150268_i())) {
                return (ChatComponentTranslation) line;
            }
        }
        return null;
    }

    /** The text of a translation's argument, or null past the last one. */
    private static String arg(ChatComponentTranslation line, int index) {
        // The value is returned as text: chat components by their text, anything else through
        // String.valueOf, so a number compares as its decimal digits.
        Object[] args = line.func_150271_j();
        if (index >= args.length) return null;
        Object arg = args[index];
        return arg instanceof IChatComponent ? ((IChatComponent) arg).func_150260_c() : String.valueOf(arg);
    }

    private String chatText() {
        StringBuilder text = new StringBuilder();
        for (IChatComponent line : chat) text.append('[').append(line.func_150260_c()).append(']');
        return text.toString();
    }

    /**
     * Requires no open screen as well, so steps waiting on it also wait for menus and loading
     * screens to close.
     */
    private boolean inWorld() {
        return mc.field_71441_e != null && mc.field_71439_g != null && mc.field_71462_r == null;
    }

    private void say(String text) {
        // Commands go out as chat messages; the server applies them later, which is why the steps
        // pause after sending them.
        mc.field_71439_g.func_71165_d(text);
    }

    private void interact(int entityId) {
        Entity e = mc.field_71441_e.func_73045_a(entityId);
        if (e == null) {
            lines.add("  step " + step + ": no client entity " + entityId);
        } else {
            mc.field_71442_b.func_78768_b(mc.field_71439_g, e);
        }
    }

    /** Teleports by command, aims from there at the look point, and flies. */
    private void teleport(double x, double y, double z, double lookX, double lookY, double lookZ) {
        // The aim is computed from the target spot plus the 1.62 eye height, not from where the
        // player is now, so it is already right when the /tp lands; flying is set so the player
        // does not fall afterwards.
        say(String.format(Locale.ROOT, "/tp %.2f %.2f %.2f", x, y, z));
        aim(x, y + 1.62, z, lookX, lookY, lookZ);
        mc.field_71439_g.field_71075_bZ.field_75100_b = true;
    }

    private void look(double x, double y, double z) {
        // Aims from the player's current eye position, 1.62 above the bounding box's bottom.
        aim(mc.field_71439_g.field_70165_t, mc.field_71439_g.field_70121_D.field_72338_b + 1.62,
                mc.field_71439_g.field_70161_v, x, y, z);
    }

    /** Pointed along the ray, pitch and yaw both. */
    private void aim(double eyeX, double eyeY, double eyeZ, double x, double y, double z) {
        double dx = x - eyeX;
        double dy = y - eyeY;
        double dz = z - eyeZ;
        // Yaw is the horizontal angle minus 90 degrees and pitch is negative when looking up. Case
        // 3 example: dx 0, dz -2.5, dy -0.12 gives yaw -180 and pitch about +2.7, slightly
        // downward at the painting.
        heldYaw = (float) (Math.atan2(dz, dx) * 180.0 / Math.PI) - 90.0f;
        heldPitch = (float) -(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)) * 180.0 / Math.PI);
        holdView();
    }

    /** Puts the held aim back on the player every tick, so nothing turns the view away. */
    private void holdView() {
        // Does nothing before the first aim, without a player, or while field_71451_h is anything
        // other than the player itself.
        if (mc.field_71439_g == null || Float.isNaN(heldPitch) || mc.field_71451_h != mc.field_71439_g) return;
        // Both the current and the previous rotation fields are set, so no frame draws a turn
        // between the two.
        mc.field_71439_g.field_70177_z = mc.field_71439_g.field_70126_B = heldYaw;
        mc.field_71439_g.field_70125_A = mc.field_71439_g.field_70127_C = heldPitch;
    }

    /**
     * Synchronized because both server-thread tasks and client steps record checks.
     */
    private synchronized void check(String what, boolean ok, String detail) {
        if (ok) passed++;
        else failed++;
        lines.add((ok ? "PASS " : "FAIL ") + what + " (" + detail + ")");
    }

    /**
     * Advances to the next step and pauses that many ticks before it runs; next(0) runs it on the
     * following tick.
     */
    private void next(int ticks) {
        step++;
        wait = ticks;
    }

    private void finish() {
        step = -1;
        // put the creeper setting back if the run changed it
        if (settingRead) ModConfig.creeperHangingProtectionEnabled = savedProtection;
        MinecraftForge.EVENT_BUS.unregister(this);
        report.addAll(lines);
        lines.clear();
        // The count goes first in the report, above the watchdog, exception and check lines.
        report.add(0, "RESULT: " + passed + " passed, " + failed + " failed");
        try {
            // The report is written as UTF-8; a failure to write it is ignored and the run still
            // ends.
            PrintWriter out = new PrintWriter(new OutputStreamWriter(
                    new FileOutputStream(new File(mc.field_71412_D, REPORT)), "UTF-8"));
            for (String line : report) out.println(line);
            out.close();
        } catch (Exception ignored) {
        }
        // If the marker cannot be deleted now, it is scheduled for deletion when the JVM exits.
        if (!marker.delete()) marker.deleteOnExit();
        mc.func_71400_g();
    }
}

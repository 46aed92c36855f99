/*
 * Runs a scripted stress test of the photo system on the client when a marker file exists in the
 * game directory, then writes a text report and deletes the marker. A client tick handler drives a
 * numbered step machine in advance(): next() moves to the following step after a tick delay, and
 * waitForLoaded() keeps a step repeating until photo textures load or a timeout passes. Work on
 * the server world is queued through onServer, and its results go into the thread-shared
 * serverLines list, which flush() moves into report on the client thread. A daemon painter thread
 * renders the gallery PNGs in the background, and storeGallery joins it before reading them. Any
 * exception jumps to step 99, which falls into finish().
 */
package com.talvatra.mc17101.client;

import com.talvatra.mc17101.client.render.CameraClient;
import com.talvatra.mc17101.core.PhotoImageValidator;
import com.talvatra.mc17101.core.ServerPhotoManager;
import com.talvatra.mc17101.entity.passive.EntityCamera;
import com.talvatra.mc17101.item.ModItems;
import com.gtnewhorizon.gtnhlib.util.ServerThreadUtil;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;
import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.entity.item.EntityItemFrame;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.MathHelper;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.world.World;
import net.minecraft.world.WorldSettings;
import net.minecraft.world.WorldType;

@SideOnly(Side.CLIENT)
public final class PhotoStressTest {

    /**
     * The test runs only while this file exists in the game directory, and finish() deletes it, so
     * each marker yields one run.
     */
    private static final String MARKER = "btb_photo_stress_devtest.txt";
    private static final int CAMERAS = 4;
    private static final int SNAP_ROUNDS = 8;
    /**
     * Gallery walls hold 150 photos first and then 130 more, 280 in all; galleryIds and
     * galleryPngs are sized to that sum.
     */
    private static final int GALLERY = 150;
    private static final int GALLERY_MORE = 130;
    /**
     * Frames per gallery row: 150 photos fill 3 rows, and 130 photos take 3 rows (two full rows
     * plus 30).
     */
    private static final int GALLERY_COLUMNS = 50;
    private static final int PHOTO_SIDE = 512;
    /**
     * Limit on waitForLoaded polls. Each poll is two client ticks apart, so the limit spans about
     * 4800 ticks.
     */
    private static final int READY_TIMEOUT_TICKS = 2400;

    private final Minecraft mc = Minecraft.func_71410_x();
    private final File marker;
    private final List<String> report = new ArrayList<String>();
    /**
     * Filled from the server thread and the painter thread and drained by flush() on the client
     * thread; the copy-on-write list lets these interleave without external locking.
     */
    private final List<String> serverLines = new CopyOnWriteArrayList<String>();

    /**
     * Index of the current script step. -1 stops the tick handler, and 99 (set after an exception)
     * has no case, so it reaches finish().
     */
    private int step;
    /**
     * Client ticks left to skip before advance() runs again.
     */
    private int wait;
    private int menuTicks;
    /**
     * px, gy and pz are fixed in step 2 from the player's position, and every scene, wall and view
     * position is an offset from them.
     */
    private int px;
    private int gy;
    private int pz;
    /**
     * Once view() has been called, the tick handler re-applies lookYaw and lookPitch every tick,
     * waits included, so screenshots keep a fixed orientation.
     */
    private boolean holdLook;
    private float lookYaw;
    private float lookPitch;
    private int waitedTicks;
    private int roundsLeft;
    private int snapsAttempted;
    /**
     * Entity ids of the spawned cameras, filled by buildScene and read by snapAll, both on the
     * server thread.
     */
    private final int[] cameraIds = new int[CAMERAS];
    /**
     * Photo ids found in the player's inventory. They are written on the server thread and read on
     * the client thread by waitForLoaded, hence the copy-on-write list.
     */
    private final List<Long> takenIds = new CopyOnWriteArrayList<Long>();
    /**
     * Ids for the gallery photos, assigned in storeGallery as a fixed base plus the index.
     */
    private final long[] galleryIds = new long[GALLERY + GALLERY_MORE];
    /**
     * PNG bytes for each gallery photo, written by the painter thread; a null entry means painting
     * failed, and storeGallery skips it.
     */
    private final byte[][] galleryPngs = new byte[GALLERY + GALLERY_MORE][];
    private Thread painter;
    private volatile int galleryStored;

    private PhotoStressTest(File marker) {
        this.marker = marker;
    }

    /**
     * Called once at startup. If the marker file is absent nothing is registered and the test
     * never runs.
     */
    public static void registerIfRequested() {
        File marker = new File(Minecraft.func_71410_x().field_71412_D, MARKER);
        if (!marker.isFile()) return;
        FMLCommonHandler.instance().bus().register(new PhotoStressTest(marker));
    }

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // Acts only in the END phase, and not at all after finish() has set step to -1.
        if (event.phase != TickEvent.Phase.END || step < 0) return;
        // Applied before the wait check, so the look is held on ticks that are otherwise skipped.
        if (holdLook && mc.field_71439_g != null) {
            mc.field_71439_g.field_70177_z = mc.field_71439_g.field_70126_B = lookYaw;
            mc.field_71439_g.field_70125_A = mc.field_71439_g.field_70127_C = lookPitch;
        }
        if (wait > 0) {
            wait--;
            return;
        }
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

    private void advance() {
        switch (step) {
            case 0: {
                // Runs once: the painter guard stops the sanitizer check and thread from starting
                // again on later ticks. The sanitizer check runs synchronously on the client
                // thread before the painter starts.
                if (menuTicks == 0 && painter == null) {
                    report.add(sanitizerCheck());
                    painter = new Thread(this::paintGallery, "btb-photo-stress-painter");
                    painter.setDaemon(true);
                    painter.start();
                }
                // menuTicks grows only while the main menu screen is shown, so the world is
                // created after the menu has been up for 40 ticks.
                if (!(mc.field_71462_r instanceof GuiMainMenu) || ++menuTicks < 40) return;
                // A save left by an earlier run is removed first so it is not loaded instead.
                mc.func_71359_d().func_75800_d();
                mc.func_71359_d().func_75802_e("btbphotostress");
                mc.func_71371_a("btbphotostress", "btbphotostress",
                        new WorldSettings(4747L, WorldSettings.GameType.CREATIVE, false, false, WorldType.field_77138_c)
                                .func_77166_b());
                // next(0) makes step 1 run on the very next tick.
                next(0);
                return;
            }
            case 1: {
                // Polls every tick, since wait stays 0, until a world and player exist and no
                // screen is open, then settles for 60 ticks.
                if (mc.field_71441_e == null || mc.field_71439_g == null || mc.field_71462_r != null) return;
                next(60);
                return;
            }
            case 2: {
                px = MathHelper.func_76128_c(mc.field_71439_g.field_70165_t);
                // gy is one less than the floored coordinate read from field_70121_D; the scene is
                // built upward from gy + 1.
                gy = MathHelper.func_76128_c(mc.field_71439_g.field_70121_D.field_72338_b) - 1;
                pz = MathHelper.func_76128_c(mc.field_71439_g.field_70161_v);
                // Sent as chat commands from the client player, before the scene is queued on the
                // server.
                for (String command : new String[] {"/difficulty 0", "/time set 6000", "/weather clear",
                        "/gamerule doDaylightCycle false", "/clear"}) {
                    mc.field_71439_g.func_71165_d(command);
                }
                // buildScene runs later on the server thread. cameraIds are first used in step 4,
                // after the 60-tick wait.
                onServer(this::buildScene);
                mc.field_71474_y.field_74319_N = true;
                // Stands 3 blocks along +z from the start, with the cameras at pz - 2 and the wool
                // wall at pz - 8 in front.
                view(px + 0.5, gy + 1, pz + 3.5, 180.0f, 5.0f);
                next(60);
                return;
            }
            case 3: {
                // Flushing here puts the "scene built" line in the report before the screenshot
                // entry.
                flush();
                shot("ph01_cameras");
                roundsLeft = SNAP_ROUNDS;
                snapsAttempted = 0;
                next(1);
                return;
            }
            case 4: {
                // Eight rounds, 12 ticks apart, each queue a snap on all four cameras: 32 counted
                // attempts. This counts attempts, not photos taken; collectTaken reports how many
                // arrived.
                if (roundsLeft > 0) {
                    roundsLeft--;
                    snapsAttempted += CAMERAS;
                    onServer(this::snapAll);
                    wait = 12;
                    return;
                }
                report.add("snap burst: " + snapsAttempted + " attempts on " + CAMERAS + " cameras; "
                        + CameraClient.photoStatsForTest());
                onServer(this::serverStats);
                next(40);
                return;
            }
            case 5: {
                flush();
                report.add("client 2 s after the burst: " + CameraClient.photoStatsForTest() + "; "
                        + ClientPhotoManager.statsForTest());
                // 600 ticks (30 s) let the taken photos upload before step 6 collects them.
                next(600);
                return;
            }
            case 6: {
                // collectTaken refills takenIds on the server thread; step 7 flushes its line
                // after the 5-tick wait.
                onServer(this::collectTaken);
                next(5);
                return;
            }
            case 7: {
                flush();
                report.add("client after the uploads: " + CameraClient.photoStatsForTest() + "; "
                        + ClientPhotoManager.statsForTest());
                // frameTaken hangs whatever collectTaken put in takenIds.
                onServer(this::frameTaken);
                next(40);
                return;
            }
            case 8: {
                shot("ph02_taken_in_frames");
                // The client photo cache is cleared before every wait, so each waitForLoaded times
                // a fresh load of the ids.
                ClientPhotoManager.clear();
                // Reset before each wait because waitForLoaded counts polls from this value.
                waitedTicks = 0;
                next(1);
                return;
            }
            case 9: {
                if (!waitForLoaded(takenIds, "the taken photos, from the server")) return;
                report.add("  " + ClientPhotoManager.statsForTest());
                // storeGallery first joins the painter thread, for up to 60 s, on the server
                // thread.
                onServer(this::storeGallery);
                next(40);
                return;
            }
            case 10: {
                flush();
                // The first 150 photos go on a wall at pz - 20. The view moves back and up to pz +
                // 12.5 so the whole wall is in sight.
                onServer(() -> frameGallery(0, GALLERY, pz - 20));
                view(px + 0.5, gy + 4, pz + 12.5, 180.0f, 4.0f);
                waitedTicks = 0;
                next(20);
                return;
            }
            case 11: {
                // ids(0, GALLERY) is rebuilt on every poll from galleryIds, which storeGallery
                // filled on the server thread in step 9.
                if (!waitForLoaded(ids(0, GALLERY), "gallery of " + GALLERY + " from the server")) return;
                report.add("  " + ClientPhotoManager.statsForTest() + ", " + fps());
                onServer(this::serverStats);
                next(5);
                return;
            }
            case 12: {
                flush();
                shot("ph03_gallery_150");
                ClientPhotoManager.clear();
                waitedTicks = 0;
                next(1);
                return;
            }
            case 13: {
                // The same ids loaded again after a clear. Deleting the cache files afterwards
                // means step 14 has to fetch them from the server.
                if (!waitForLoaded(ids(0, GALLERY), "gallery of " + GALLERY + " from the disk cache")) return;
                report.add("  " + ClientPhotoManager.statsForTest());
                report.add("deleted cache files: " + deleteCacheFiles());
                ClientPhotoManager.clear();
                waitedTicks = 0;
                next(1);
                return;
            }
            case 14: {
                if (!waitForLoaded(ids(0, GALLERY), "gallery of " + GALLERY + " from the server again")) return;
                report.add("  " + ClientPhotoManager.statsForTest());
                // The other 130 photos go on a second wall further back at pz - 24, and the view
                // moves out to pz + 16.5.
                onServer(() -> frameGallery(GALLERY, GALLERY + GALLERY_MORE, pz - 24));
                view(px + 0.5, gy + 5, pz + 16.5, 180.0f, 6.0f);
                waitedTicks = 0;
                next(20);
                return;
            }
            case 15: {
                // Waits until all 280 gallery ids are loaded at once.
                if (!waitForLoaded(ids(0, GALLERY + GALLERY_MORE), "all " + (GALLERY + GALLERY_MORE)
                        + " over the texture budget")) return;
                report.add("  " + ClientPhotoManager.statsForTest() + ", " + fps());
                // 600 ticks matches the "30 s later" label in step 16.
                next(600);
                return;
            }
            case 16: {
                report.add("30 s later with all in view: " + ClientPhotoManager.statsForTest() + ", " + fps());
                shot("ph04_gallery_280");
                onServer(this::serverStats);
                next(5);
                return;
            }
            case 17: {
                flush();
                // Searches hotbar slots 0 to 8; if no photo item is found (-1), the selected slot
                // stays as it was.
                int slot = slotOfPhoto();
                if (slot >= 0) mc.field_71439_g.field_71071_by.field_70461_c = slot;
                // Undoes the true set in step 2 before the hand screenshot; finish() sets it false
                // again.
                mc.field_71474_y.field_74319_N = false;
                view(px + 0.5, gy + 1, pz + 3.5, 180.0f, 5.0f);
                next(30);
                return;
            }
            case 18: {
                shot("ph05_photo_in_hand");
                report.add("final client: " + CameraClient.photoStatsForTest() + "; "
                        + ClientPhotoManager.statsForTest() + ", " + heap());
                onServer(this::serverStats);
                next(5);
                return;
            }
            default:
                finish();
        }
    }

    /**
     * Copies galleryIds[from, to) into a new list of to - from boxed ids, e.g. ids(0, 150) holds
     * the first 150.
     */
    private List<Long> ids(int from, int to) {
        List<Long> list = new ArrayList<Long>(to - from);
        for (int i = from; i < to; i++) list.add(galleryIds[i]);
        return list;
    }

    /**
     * Counts loaded textures among the ids on each call. It returns true when all are loaded, and
     * on an empty list at once, or after more than READY_TIMEOUT_TICKS polls, so the script always
     * moves on and reports a timeout instead of stopping. Otherwise wait = 1 skips one tick and
     * the same step polls again. The reported "ticks" are therefore polls, about two ticks apart.
     */
    private boolean waitForLoaded(List<Long> ids, String what) {
        int loaded = 0;
        for (Long id : ids) if (ClientPhotoManager.isTextureLoadedForTest(id)) loaded++;
        if (loaded == ids.size()) {
            report.add(what + ": all " + ids.size() + " loaded after " + waitedTicks + " ticks");
            return true;
        }
        if (++waitedTicks > READY_TIMEOUT_TICKS) {
            report.add(what + ": TIMEOUT, " + loaded + " of " + ids.size() + " loaded after " + waitedTicks
                    + " ticks");
            return true;
        }
        wait = 1;
        return false;
    }

    private int slotOfPhoto() {
        for (int slot = 0; slot < 9; slot++) {
            ItemStack stack = mc.field_71439_g.field_71071_by.func_70301_a(slot);
            if (stack != null && stack.func_77973_b() == ModItems.PHOTO_ITEM) return slot;
        }
        return -1;
    }

    /**
     * Deletes only entries directly inside the photo cache directory. If the directory is missing,
     * listFiles gives null and the count is 0; a failed delete is not counted.
     */
    private int deleteCacheFiles() {
        File[] files = new File(mc.field_71412_D, "mc17101/photos").listFiles();
        int deleted = 0;
        if (files != null) for (File file : files) if (file.delete()) deleted++;
        return deleted;
    }

    /**
     * Takes the text before " fps" in field_71426_K and gives "?" when that text is null, lacks "
     * fps" or starts with it.
     */
    private String fps() {
        String debug = mc.field_71426_K;
        int at = debug == null ? -1 : debug.indexOf(" fps");
        return "fps " + (at > 0 ? debug.substring(0, at) : "?");
    }

    /**
     * Dimension 0 of the running server, used only from tasks queued with onServer.
     */
    private World world() {
        return MinecraftServer.func_71276_C().func_71218_a(0);
    }

    /**
     * Finds the server-side player by the client player's name.
     */
    private EntityPlayerMP player() {
        return MinecraftServer.func_71276_C().func_71203_ab()
                .func_152612_a(mc.field_71439_g.func_70005_c_());
    }

    private void buildScene() {
        World w = world();
        // Builds a 25 by 7 wool wall at pz - 8. floorMod keeps the metadata in 0 to 15 even when x
        // - px + y is negative (-5 gives 11), and the colours run in diagonals.
        for (int x = px - 12; x <= px + 12; x++) for (int y = gy + 1; y <= gy + 7; y++) {
            w.func_147465_d(x, y, pz - 8, Blocks.field_150325_L, Math.floorMod(x - px + y, 16), 2);
        }
        for (int i = 0; i < CAMERAS; i++) {
            EntityCamera camera = new EntityCamera(w);
            // Cameras stand at x offsets -6, -2, 2 and 6 from px, centred on their blocks, 2
            // blocks toward the wall.
            camera.func_70012_b(px - 6 + i * 4 + 0.5, gy + 1, pz - 2 + 0.5, 180.0f, 0.0f);
            w.func_72838_d(camera);
            cameraIds[i] = camera.func_145782_y();
        }
        serverLines.add("scene built: " + CAMERAS + " cameras; " + ServerPhotoManager.statsForTest());
    }

    private void snapAll() {
        EntityPlayerMP photographer = player();
        // Each camera is looked up by id every round; an id that no longer resolves to an
        // EntityCamera is skipped.
        for (int id : cameraIds) {
            Object entity = world().func_73045_a(id);
            if (entity instanceof EntityCamera) ((EntityCamera) entity).trySnap(photographer);
        }
    }

    private void serverStats() {
        serverLines.add("server: " + ServerPhotoManager.statsForTest() + "; " + tickTimes() + "; " + heap());
    }

    /**
     * Refills takenIds from the server-side main inventory, keeping photo items that have a tag
     * and a nonzero PhotoID. stored counts the ids the server manager holds a photo for, and each
     * stack adds its own entry even when ids repeat.
     */
    private void collectTaken() {
        takenIds.clear();
        int stored = 0;
        for (ItemStack stack : player().field_71071_by.field_70462_a) {
            if (stack == null || stack.func_77973_b() != ModItems.PHOTO_ITEM || !stack.func_77942_o()) continue;
            long id = stack.func_77978_p().func_74763_f("PhotoID");
            if (id == 0) continue;
            takenIds.add(id);
            if (ServerPhotoManager.hasPhotoForTest(id)) stored++;
        }
        serverLines.add("photos delivered " + takenIds.size() + " of " + snapsAttempted
                + " attempts, with a file on the server " + stored + "; " + ServerPhotoManager.statsForTest());
    }

    private void frameTaken() {
        World w = world();
        int hung = 0;
        for (int i = 0; i < takenIds.size(); i++) {
            ItemStack stack = new ItemStack(ModItems.PHOTO_ITEM);
            NBTTagCompound tag = new NBTTagCompound();
            tag.func_74772_a("PhotoID", takenIds.get(i));
            stack.func_77982_d(tag);
            // 25 frames per row from px - 12, rows rising from gy + 2 on the wool wall (i = 27
            // gives x px - 10, y gy + 3). A frame is spawned and counted only when func_70518_d
            // returns true.
            EntityItemFrame frame = new EntityItemFrame(w, px - 12 + i % 25, gy + 2 + i / 25, pz - 8, 0);
            if (frame.func_70518_d()) {
                frame.func_82334_a(stack);
                w.func_72838_d(frame);
                hung++;
            }
        }
        serverLines.add("hung " + hung + " taken photos in frames");
    }

    /**
     * Runs on the painter thread. Photo 0 gets the oversized text chunks, and storeGallery later
     * checks that they were stripped. A failed photo is logged and its slot left null.
     */
    private void paintGallery() {
        for (int i = 0; i < galleryPngs.length; i++) {
            try {
                galleryPngs[i] = i == 0 ? withTextChunks(paint(0)) : paint(i);
            } catch (IOException exception) {
                serverLines.add("could not paint gallery photo " + i + ": " + exception);
            }
        }
    }

    private void storeGallery() {
        try {
            // Blocks the server thread for up to 60 s while painting finishes. If interrupted, the
            // flag is restored and storing goes on with whatever has been painted.
            painter.join(60_000);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
        long start = System.nanoTime();
        int stored = 0;
        long bytes = 0;
        for (int i = 0; i < galleryIds.length; i++) {
            // Ids are assigned even when the PNG is null, so ids() still has an entry for a photo
            // that was never stored.
            long id = 1515847680L + i;
            galleryIds[i] = id;
            byte[] png = galleryPngs[i];
            if (png == null) continue;
            if (ServerPhotoManager.storeForTest(id, png)) {
                stored++;
                bytes += png.length;
            }
            // Index 0 holds the poisoned photo: its stored bytes are read back to check that
            // neither text chunk survived.
            if (i == 0) {
                byte[] kept = ServerPhotoManager.readForTest(id);
                serverLines.add("server stored the poisoned photo stripped: " + (kept != null
                        && !hasChunk(kept, "tEXt") && !hasChunk(kept, "zTXt")) + " (" + png.length + " -> "
                        + (kept == null ? -1 : kept.length) + " B)");
            }
        }
        galleryStored = stored;
        serverLines.add("gallery stored " + stored + " of " + galleryIds.length + " photos, " + (bytes / 1024)
                + " KB, in " + ms(System.nanoTime() - start) + " ms; " + ServerPhotoManager.statsForTest());
    }

    /**
     * Runs on the client thread. It checks that sanitizePng strips both text chunks from a
     * poisoned PNG while keeping size and two sample pixels, and that it returns null for three
     * malformed inputs.
     */
    private static String sanitizerCheck() {
        try {
            byte[] png = paint(0);
            byte[] poisoned = withTextChunks(png);
            byte[] clean = PhotoImageValidator.sanitizePng(poisoned);
            boolean stripped = clean != null && !hasChunk(clean, "tEXt") && !hasChunk(clean, "zTXt");
            BufferedImage original = ImageIO.read(new ByteArrayInputStream(png));
            BufferedImage decoded = clean == null ? null : ImageIO.read(new ByteArrayInputStream(clean));
            boolean intact = decoded != null && decoded.getWidth() == PHOTO_SIDE
                    && decoded.getHeight() == PHOTO_SIDE
                    && decoded.getRGB(100, 100) == original.getRGB(100, 100)
                    && decoded.getRGB(400, 300) == original.getRGB(400, 300);
            byte[] brokenCrc = poisoned.clone();
            // The last four bytes of the file are the CRC of the final chunk, so flipping the
            // lowest bit breaks that checksum.
            brokenCrc[brokenCrc.length - 1] ^= 1;
            // Cutting 20 bytes removes the 12-byte final chunk and 8 bytes of the chunk before it.
            byte[] truncated = Arrays.copyOf(png, png.length - 20);
            byte[] headerLast = png.clone();
            // Bytes 12 to 15 are the type of the first chunk, after the 8-byte signature and
            // 4-byte length; writing IDAT there leaves the file without a header chunk first.
            System.arraycopy(new byte[] {'I', 'D', 'A', 'T'}, 0, headerLast, 12, 4);
            return "sanitizer: poisoned " + poisoned.length + " B -> " + (clean == null ? "null" : clean.length
                    + " B") + ", text chunks stripped " + stripped + ", picture intact " + intact
                    + ", broken crc refused " + (PhotoImageValidator.sanitizePng(brokenCrc) == null)
                    + ", truncated refused " + (PhotoImageValidator.sanitizePng(truncated) == null)
                    + ", header not first refused "
                    + (PhotoImageValidator.sanitizePng(headerLast) == null);
        } catch (IOException exception) {
            return "sanitizer: EXCEPTION " + exception;
        }
    }

    // Inserts a large tEXt chunk and a highly compressed zTXt chunk right after the IHDR chunk.
    private static byte[] withTextChunks(byte[] png) {
        // 8-byte signature plus the IHDR chunk (4 length, 4 type, 13 data, 4 CRC) is 33 bytes.
        int afterHeader = 33;
        // A 100 KiB tEXt payload: the keyword "Comment" and a null byte, then the letter A
        // repeated.
        byte[] comment = new byte[1024 * 100];
        Arrays.fill(comment, (byte) 'A');
        System.arraycopy("Comment\0".getBytes(StandardCharsets.US_ASCII), 0, comment, 0, 8);
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
        // Compresses 4 MiB of zeros at the best level in a single deflate call into a 64 KiB
        // buffer; deflatedLength is the number of bytes written.
        deflater.setInput(new byte[1024 * 1024 * 4]);
        deflater.finish();
        byte[] deflated = new byte[1024 * 64];
        int deflatedLength = deflater.deflate(deflated);
        deflater.end();
        // zTXt layout: keyword and null in bytes 0 to 7, the compression method byte at index 8
        // left 0 from array creation, then the deflated data from index 9.
        byte[] bomb = new byte[9 + deflatedLength];
        System.arraycopy("Comment\0".getBytes(StandardCharsets.US_ASCII), 0, bomb, 0, 8);
        System.arraycopy(deflated, 0, bomb, 9, deflatedLength);

        // Capacity guess; 64 spare bytes cover the 24 bytes of length, type and CRC fields of the
        // two new chunks.
        ByteArrayOutputStream out = new ByteArrayOutputStream(png.length + comment.length + bomb.length + 64);
        out.write(png, 0, afterHeader);
        writeChunk(out, "tEXt", comment);
        writeChunk(out, "zTXt", bomb);
        out.write(png, afterHeader, png.length - afterHeader);
        return out.toByteArray();
    }

    /**
     * Writes one PNG chunk: big-endian data length, 4-byte type, data, then a CRC32 over type and
     * data only.
     */
    private static void writeChunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        writeInt(out, data.length);
        out.write(typeBytes, 0, 4);
        out.write(data, 0, data.length);
        writeInt(out, (int) crc.getValue());
    }

    /**
     * Big-endian order; ByteArrayOutputStream.write(int) keeps only the low 8 bits, so each shift
     * needs no mask.
     */
    private static void writeInt(ByteArrayOutputStream out, int value) {
        out.write(value >>> 24);
        out.write(value >>> 16);
        out.write(value >>> 8);
        out.write(value);
    }

    /**
     * Walks chunks from offset 8, just after the signature, stepping 12 + length bytes each time
     * (IHDR with length 13 puts the next chunk at 33). It returns false on a length that is
     * negative or runs past the end, and checks neither CRCs nor the signature.
     */
    private static boolean hasChunk(byte[] png, String type) {
        byte[] wanted = type.getBytes(StandardCharsets.US_ASCII);
        int position = 8;
        while (position + 12 <= png.length) {
            int length = (png[position] & 0xFF) << 24 | (png[position + 1] & 0xFF) << 16
                    | (png[position + 2] & 0xFF) << 8 | png[position + 3] & 0xFF;
            // Lengths of 2^31 or more read as negative ints and stop the walk.
            if (length < 0 || length > png.length - position - 12) return false;
            boolean match = true;
            for (int i = 0; i < 4; i++) if (png[position + 4 + i] != wanted[i]) match = false;
            if (match) return true;
            position += 12 + length;
        }
        return false;
    }

    /**
     * Paints a 512 by 512 RGB image whose hue moves 47 degrees per index modulo 360 (index 8 gives
     * 16). Diagonal 32-pixel bands alternate, with every third one dark and the pattern shifted by
     * the index. White 8-pixel bars mark the left edge of alternate 64-pixel cells. The result is
     * encoded as PNG in memory.
     */
    private static byte[] paint(int index) throws IOException {
        BufferedImage image = new BufferedImage(PHOTO_SIDE, PHOTO_SIDE, BufferedImage.TYPE_INT_RGB);
        int hue = (index * 47) % 360;
        int base = Color.HSBtoRGB(hue / 360.0f, 0.8f, 0.9f) & 0xFFFFFF;
        int dark = Color.HSBtoRGB(hue / 360.0f, 0.9f, 0.4f) & 0xFFFFFF;
        int[] row = new int[PHOTO_SIDE];
        for (int y = 0; y < PHOTO_SIDE; y++) {
            for (int x = 0; x < PHOTO_SIDE; x++) {
                boolean stripe = (((x + y) / 32 + index) % 3) == 0;
                boolean digit = ((x / 64 + y / 64) % 2 == 0) && (x % 64 < 8);
                row[x] = digit ? 0xFFFFFF : (stripe ? dark : base);
            }
            image.setRGB(0, y, PHOTO_SIDE, 1, row, 0, PHOTO_SIDE);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(32 * 1024);
        // Disabling the ImageIO cache keeps the encoding in memory, without a temporary file.
        ImageIO.setUseCache(false);
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private void frameGallery(int from, int to, int wallZ) {
        World w = world();
        int columns = GALLERY_COLUMNS;
        // Ceiling division: 150 photos give 3 rows, and 130 also give 3.
        int rows = (to - from + columns - 1) / columns;
        // The stone backing reaches one block past the frames on each side (px - 26 to px + 26 for
        // 50 columns) and two rows above them.
        for (int x = px - columns / 2 - 1; x <= px + columns / 2 + 1; x++) {
            for (int y = gy + 1; y <= gy + rows + 2; y++) {
                w.func_147465_d(x, y, wallZ, Blocks.field_150348_b, 0, 2);
            }
        }
        int hung = 0;
        for (int i = from; i < to; i++) {
            int n = i - from;
            ItemStack stack = new ItemStack(ModItems.PHOTO_ITEM);
            NBTTagCompound tag = new NBTTagCompound();
            tag.func_74772_a("PhotoID", galleryIds[i]);
            stack.func_77982_d(tag);
            // Column n % columns and row n / columns, e.g. n = 73 gives x px - 2, y gy + 3; frames
            // for which func_70518_d is false are neither spawned nor counted.
            EntityItemFrame frame = new EntityItemFrame(w, px - columns / 2 + n % columns, gy + 2 + n / columns,
                    wallZ, 0);
            if (frame.func_70518_d()) {
                frame.func_82334_a(stack);
                w.func_72838_d(frame);
                hung++;
            }
        }
        // Reports the wall position as an offset from pz, e.g. -20.
        serverLines.add("hung " + hung + " gallery frames at z " + (wallZ - pz));
    }

    /**
     * Sums and takes the maximum over every entry of the server tick-time array, walking back from
     * the index before func_71259_af with floorMod wrap-around. The values are formatted by ms, so
     * they are taken as nanoseconds.
     */
    private static String tickTimes() {
        long[] times = MinecraftServer.func_71276_C().field_71311_j;
        int at = MinecraftServer.func_71276_C().func_71259_af();
        long sum = 0;
        long max = 0;
        for (int i = 1; i <= times.length; i++) {
            long t = times[Math.floorMod(at - i, times.length)];
            sum += t;
            max = Math.max(max, t);
        }
        return "server tick avg " + ms(sum / times.length) + " ms, max " + ms(max) + " ms (last " + times.length
                + ")";
    }

    /**
     * Used heap, total minus free, in whole MiB.
     */
    private static String heap() {
        Runtime runtime = Runtime.getRuntime();
        return "heap " + ((runtime.totalMemory() - runtime.freeMemory()) / (1024 * 1024)) + " MB";
    }

    /**
     * Locale.ROOT keeps a decimal point in any locale: 1_500_000 ns gives "1.5".
     */
    private static String ms(long nanos) {
        return String.format(Locale.ROOT, "%.1f", nanos / 1_000_000.0);
    }

    /**
     * Every world change and server query goes through here; the task runs later on the server
     * thread, so its results come back only through serverLines.
     */
    private void onServer(Runnable task) {
        ServerThreadUtil.addScheduledTask(task);
    }

    /**
     * Moves lines across in insertion order; lines added by other threads during the drain are
     * picked up by the same loop.
     */
    private void flush() {
        while (!serverLines.isEmpty()) report.add(serverLines.remove(0));
    }

    /**
     * Teleports through a chat command built from Java's double formatting, then turns on the held
     * look for the following ticks.
     */
    private void view(double x, double y, double z, float yaw, float pitch) {
        mc.field_71439_g.func_71165_d("/tp @p " + x + " " + y + " " + z);
        lookYaw = yaw;
        lookPitch = pitch;
        holdLook = true;
    }

    /**
     * Saves a screenshot into the game directory under the given name and logs the name, so images
     * and report lines can be matched.
     */
    private void shot(String name) {
        ScreenShotHelper.func_148259_a(mc.field_71412_D, name + ".png", mc.field_71443_c, mc.field_71440_d,
                mc.func_147110_a());
        report.add("screenshot " + name);
    }

    /**
     * next(0) runs the following step on the next tick; next(n) skips n ticks first.
     */
    private void next(int ticks) {
        step++;
        wait = ticks;
    }

    /**
     * Setting step to -1 first stops the tick handler even if writing fails. The report is written
     * as UTF-8 and any write error is ignored. Deleting the marker keeps the next launch from
     * running the test again.
     */
    private void finish() {
        step = -1;
        flush();
        mc.field_71474_y.field_74319_N = false;
        try {
            PrintWriter out = new PrintWriter(new OutputStreamWriter(
                    new FileOutputStream(new File(mc.field_71412_D, "btb_photo_stress_report.txt")), "UTF-8"));
            for (String line : report) out.println(line);
            out.close();
        } catch (Exception ignored) {
        }
        marker.delete();
        mc.func_71400_g();
    }
}

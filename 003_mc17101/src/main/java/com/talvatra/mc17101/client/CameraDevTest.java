package com.talvatra.mc17101.client;

import com.talvatra.mc17101.OnePointSevenMod;
import com.talvatra.mc17101.client.render.CameraController;
import com.talvatra.mc17101.core.BookPhotos;
import com.talvatra.mc17101.core.NicknameRegistry;
import com.talvatra.mc17101.core.ServerPhotoManager;
import com.talvatra.mc17101.entity.passive.EntityCamera;
import com.talvatra.mc17101.item.ModItems;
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
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.entity.Entity;
import net.minecraft.entity.effect.EntityLightningBolt;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.entity.item.EntityTNTPrimed;
import net.minecraft.entity.monster.EntitySkeleton;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.entity.projectile.EntityArrow;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.inventory.ContainerPlayer;
import net.minecraft.inventory.ContainerRepair;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.util.DamageSource;
import net.minecraft.util.MathHelper;
import net.minecraft.world.WorldServer;
import net.minecraft.world.WorldSettings;
import net.minecraft.world.WorldType;

/**
 * A camera in the firing line.
 *
 * One switch-started pass, in a flat world, over what happens to a camera when
 * the world does something to it. A place with fire, lava and water, lightning,
 * a lit portal and a primed TNT; an arrow shot at it; /killchunk; and a snap
 * through the real capture path. The verdicts are written to
 * btb_camera_report.txt.
 *
 * A camera that vanished, moved, or broke into its item counts as a find.
 */
@SideOnly(Side.CLIENT)
public final class CameraDevTest {

    private static final String MARKER = "btb_camera_devtest.txt";
    private static final String REPORT = "btb_camera_report.txt";

    /** A fixed, deterministic flat world. */
    private static final String WORLD = "btbcameratest";

    /** The nickname the scenario sets, mirrored by the photo's photographer. */
    private static final String NICK = "Fotografen";

    private final Minecraft mc = Minecraft.func_71410_x();
    private final File marker;
    private final List<String> report = new ArrayList<String>();

    /** Verdicts collected from both threads, appended to the report at the end. */
    private final List<String> lines = new CopyOnWriteArrayList<String>();

    private int step;
    private int wait;

    /** Ticks spent on the title screen before the scenario may begin. */
    private int menuTicks;

    private int passed;
    private int failed;

    private EntityCamera photoCamera;
    private EntityCamera chunkCamera;

    /** One camera per hazard, keyed by the hazard's name. */
    private final Map<String, EntityCamera> hazards = new LinkedHashMap<String, EntityCamera>();

    /** Each hazard camera's starting position, the standing check's baseline. */
    private final Map<String, double[]> starts = new LinkedHashMap<String, double[]>();

    /** The photo camera's entity id, set once its placement has run — 0 is valid. */
    private volatile int photoCameraId = -1;

    private CameraDevTest(File marker) {
        this.marker = marker;
    }

    /** Register the scenario iff its switch file is present; costs nothing otherwise. */
    public static void registerIfRequested() {
        File marker = new File(Minecraft.func_71410_x().field_71412_D, MARKER);
        if (!marker.isFile()) {
            return;
        }
        FMLCommonHandler.instance().bus().register(new CameraDevTest(marker));
    }

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // Client ticks fire in both phases, so only the END phase counts. A step below 0 means the
        // run has finished, and the handler stays registered but does nothing.
        if (event.phase != TickEvent.Phase.END || step < 0) {
            return;
        }
        // After next(n), n END ticks are skipped, and advance runs on the one after them.
        if (wait > 0) {
            wait--;
            return;
        }
        try {
            advance();
        } catch (Throwable t) {
            report.add("EXCEPTION at step " + step + ": " + t);
            for (StackTraceElement frame : t.getStackTrace()) {
                report.add("    at " + frame);
            }
            finish();
        }
    }

    private void advance() {
        switch (step) {
            case 0: {
                // Wait for the title screen, then start the fixed world.
                if (!(mc.field_71462_r instanceof GuiMainMenu)) {
                    return;
                }
                // Let the title screen settle for 40 ticks first.
                if (++menuTicks < 40) {
                    return;
                }
                WorldSettings settings = new WorldSettings(9191L, WorldSettings.GameType.SURVIVAL,
                        false, false, WorldType.field_77138_c);
                mc.func_71371_a(WORLD, WORLD, settings.func_77166_b());
                next(0);
                break;
            }
            case 1: {
                // This waits until the world and player exist and no screen is open, which means
                // loading has finished.
                if (mc.field_71441_e == null || mc.field_71439_g == null || mc.field_71462_r != null) {
                    return;
                }
                for (String command : new String[] {
                        "/difficulty 1", "/gamerule doMobSpawning false",
                        "/gamerule doFireTick false", "/time set 6000", "/weather clear" }) {
                    mc.field_71439_g.func_71165_d(command);
                }
                // The player looks north (-Z).
                mc.field_71439_g.field_70177_z = mc.field_71439_g.field_70126_B = 180.0F;
                mc.field_71439_g.field_70125_A = mc.field_71439_g.field_70127_C = 0.0F;
                next(20);
                break;
            }
            case 2:
                server(this::placeCameras);
                next(20);
                break;
            case 3:
                // The snap comes first, the hazards only afterwards.
                server(() -> photoCamera.trySnap(player()));
                server(this::unleashHazards);
                next(80);
                break;
            case 4:
                photoChecks();
                // Enter freecam through the proxy.
                OnePointSevenMod.proxy.startCameraFreecam(photoCameraId);
                next(5);
                break;
            case 5: {
                Entity view = mc.field_71441_e.func_73045_a(photoCameraId);
                check("freecam looks through the camera with the HUD hidden",
                        view != null && mc.field_71451_h == view && mc.field_71474_y.field_74319_N,
                        "view " + mc.field_71451_h + ", hideGUI " + mc.field_71474_y.field_74319_N);
                OnePointSevenMod.proxy.stopCameraFreecam();
                next(5);
                break;
            }
            case 6:
                check("leaving freecam gives back the player's view, HUD and zoom",
                        mc.field_71451_h == mc.field_71439_g && !mc.field_71474_y.field_74319_N
                                && CameraController.viewfinderZoom() == 1.0F
                                && !OnePointSevenMod.proxy.isCameraControlled(photoCameraId),
                        "view " + mc.field_71451_h + ", hideGUI " + mc.field_71474_y.field_74319_N
                                + ", zoom " + CameraController.viewfinderZoom());
                server(this::bookChecks);
                // Give the hazards time to act before they are checked.
                next(140);
                break;
            case 7:
                server(this::hazardChecks);
                // /killchunk must spare the camera in the player's chunk.
                mc.field_71439_g.func_71165_d("/killchunk all");
                next(20);
                break;
            case 8:
                server(this::chunkAndPunchChecks);
                // Give the final checks time to run on the server.
                next(10);
                break;
            default:
                finish();
                break;
        }
    }

    // ============ The fixed test arena ============

    /** Place the photographing camera, the /killchunk camera and one camera per hazard. */
    private void placeCameras() {
        // Set the nickname the photo should credit.
        EntityPlayerMP player = player();
        WorldServer world = (WorldServer) player.field_70170_p;
        NicknameRegistry.set(player, NICK);

        int px = MathHelper.func_76128_c(player.field_70165_t);
        // The bottom of the bounding box gives the block the player's feet are in, which is the
        // level every camera is placed on.
        int py = MathHelper.func_76128_c(player.field_70121_D.field_72338_b);
        int pz = MathHelper.func_76128_c(player.field_70161_v);

        // The photographing camera stands 3 blocks north of the player.
        photoCamera = place(world, px + 0.5, py, pz - 3.5, 0.0F);
        // This is written on the server thread and read on the client thread in step 4, hence the
        // volatile field. The same id then looks the camera up in the client world.
        photoCameraId = photoCamera.func_145782_y();

        // A camera inside the player's chunk, on the half away from the player.
        int chunkX = (px & ~15) + ((px & 15) < 8 ? 12 : 3);
        int chunkZ = (pz & ~15) + ((pz & 15) < 8 ? 12 : 3);
        chunkCamera = place(world, chunkX + 0.5, py, chunkZ + 0.5, 90.0F);

        // Hazard cameras in rows east and west of the player, 12 blocks apart,
        // plus one 40 blocks south.
        String[] names = { "arrow", "fire", "lava", "lightning", "water", "portal", "tnt" };
        int[][] offsets = {
                { 24, 0 }, { 36, 0 }, { 48, 0 }, { -24, 0 }, { -36, 0 }, { -48, 0 }, { 0, 40 } };
        for (int i = 0; i < names.length; i++) {
            double x = px + offsets[i][0] + 0.5;
            double z = pz + offsets[i][1] + 0.5;
            EntityCamera camera = place(world, x, py, z, 0.0F);
            hazards.put(names[i], camera);
            // The baseline is read back from the entity after positioning, not from the requested
            // coordinates.
            starts.put(names[i], new double[] { camera.field_70165_t, camera.field_70163_u, camera.field_70161_v });
        }
    }

    private static EntityCamera place(WorldServer world, double x, int y, double z, float yaw) {
        EntityCamera camera = new EntityCamera(world);
        camera.func_70012_b(x, y, z, yaw, 0.0F);
        world.func_72838_d(camera);
        return camera;
    }

    /** Fire every hazard; each targets exactly the camera placeCameras put for it. */
    private void unleashHazards() {
        WorldServer world = (WorldServer) player().field_70170_p;
        for (Map.Entry<String, EntityCamera> entry : hazards.entrySet()) {
            EntityCamera camera = entry.getValue();
            int x = MathHelper.func_76128_c(camera.field_70165_t);
            int y = MathHelper.func_76128_c(camera.field_70163_u);
            int z = MathHelper.func_76128_c(camera.field_70161_v);
            switch (entry.getKey()) {
                case "arrow": {
                    // A skeleton 8 blocks east of the camera shoots an arrow at it.
                    EntitySkeleton archer = new EntitySkeleton(world);
                    // The skeleton only serves as the arrow's shooter and aiming origin. It is
                    // never spawned into the world.
                    archer.func_70012_b(camera.field_70165_t + 8.0, y, camera.field_70161_v,
                            90.0F, 0.0F);
                    EntityArrow arrow = new EntityArrow(world, archer, camera, 1.6F, 0.0F);
                    world.func_72838_d(arrow);
                    break;
                }
                case "fire":
                    world.func_147465_d(x, y, z, Blocks.field_150480_ab, 0, 3);
                    break;
                case "lava":
                    world.func_147465_d(x, y, z, Blocks.field_150356_k, 0, 3);
                    break;
                case "water":
                    // Beside the camera, not in it.
                    world.func_147465_d(x + 1, y, z, Blocks.field_150358_i, 0, 3);
                    break;
                case "lightning":
                    // func_72942_c is addWeatherEffect.
                    world.func_72942_c(new EntityLightningBolt(world, camera.field_70165_t,
                            camera.field_70163_u, camera.field_70161_v));
                    break;
                case "portal":
                    // Two portal blocks, one above the other.
                    world.func_147465_d(x, y, z, Blocks.field_150427_aO, 0, 2);
                    world.func_147465_d(x, y + 1, z, Blocks.field_150427_aO, 0, 2);
                    break;
                case "tnt": {
                    // Primed TNT with a 20-tick fuse, two blocks east of the camera.
                    EntityTNTPrimed tnt = new EntityTNTPrimed(world, x + 2.5, y, z + 0.5, null);
                    tnt.field_70516_a = 20;
                    world.func_72838_d(tnt);
                    break;
                }
                default:
                    break;
            }
        }
    }

    // ============ Verdicts ============

    /** One line per hazard; every camera must still stand where it was placed. */
    private void hazardChecks() {
        WorldServer world = (WorldServer) player().field_70170_p;
        List<String> lost = new ArrayList<String>();
        for (Map.Entry<String, EntityCamera> entry : hazards.entrySet()) {
            EntityCamera camera = entry.getValue();
            double[] start = starts.get(entry.getKey());
            double moved = Math.sqrt(sq(camera.field_70165_t - start[0])
                    + sq(camera.field_70163_u - start[1]) + sq(camera.field_70161_v - start[2]));
            // A camera stands only if it is alive, still in this world, and less than 0.5 blocks
            // from where it started. Anything else is a find.
            boolean here = !camera.field_70128_L && camera.field_70170_p == world && moved < 0.5;
            int items = cameraItemsNear(world, start[0], start[1], start[2]);
            // When the camera is not standing, the state is chosen in this order: dead with a
            // camera item nearby, dead without one, and otherwise alive but displaced.
            String state = here ? "stands"
                    : camera.field_70128_L
                            ? items > 0 ? "broke into its item" : "gone"
                            : "moved " + String.format("%.1f", moved) + " blocks";
            lines.add("  " + entry.getKey() + ": " + state
                    + (camera.field_70128_L && camera.field_70170_p != world ? " (to another world)" : ""));
            if (!here) {
                lost.add(entry.getKey() + " " + state);
            }
        }
        check("every hazard leaves its camera standing where it was placed", lost.isEmpty(), lost.toString());
    }

    /** /killchunk all spared the camera; a player's punch still breaks one into its item. */
    private void chunkAndPunchChecks() {
        EntityPlayerMP player = player();
        WorldServer world = (WorldServer) player.field_70170_p;
        check("/killchunk all spares a camera", !chunkCamera.field_70128_L, "dead " + chunkCamera.field_70128_L);

        // The position is taken before the hit, so the item search is centred where the camera
        // stood.
        double[] start = new double[] { photoCamera.field_70165_t, photoCamera.field_70163_u, photoCamera.field_70161_v };
        photoCamera.func_70097_a(DamageSource.func_76365_a(player), 1.0F);
        check("a player's punch still breaks a camera into its item",
                photoCamera.field_70128_L && cameraItemsNear(world, start[0], start[1], start[2]) > 0,
                "dead " + photoCamera.field_70128_L + ", items " + cameraItemsNear(world, start[0], start[1], start[2]));
    }

    /** A photo must not be pinned to a book in the crafting or anvil output, but still to one in the inventory. */
    private void bookChecks() {
        EntityPlayerMP player = player();
        ItemStack photo = photoItem(player);
        if (photo == null) {
            check("the book checks have a photo to pin", false, "no photo in the inventory");
            return;
        }
        // This copy is never placed itself. Each click below gets its own copy of it, so the photo
        // in the inventory is never consumed by the checks.
        ItemStack pinnable = photo.func_77946_l();
        ContainerPlayer inventory = (ContainerPlayer) player.field_71069_bz;

        // Book, ink sac and feather in the crafting grid.
        inventory.field_75181_e.func_70299_a(0, new ItemStack(Items.field_151122_aG));
        inventory.field_75181_e.func_70299_a(1, new ItemStack(Items.field_151100_aR, 1, 0));
        inventory.field_75181_e.func_70299_a(2, new ItemStack(Items.field_151008_G));
        inventory.func_75130_a(inventory.field_75181_e);
        // The output is read before the click, so crafted shows what the recipe offered, not what
        // the click left behind.
        ItemStack crafted = inventory.func_75139_a(0).func_75211_c();

        // Click the crafting output while holding a photo.
        player.field_71071_by.func_70437_b(pinnable.func_77946_l());
        inventory.func_75144_a(0, 0, 0, player);
        // A passing result needs three things: the cursor still holds the photo, the recipe
        // produced something, and the output slot carries no photo afterwards.
        boolean craftSafe = player.field_71071_by.func_70445_o() != null && crafted != null
                && !BookPhotos.hasAny(inventory.func_75139_a(0).func_75211_c());
        check("a photo is not pinned to the book in the crafting output", craftSafe,
                "result " + crafted + ", cursor " + player.field_71071_by.func_70445_o());

        inventory.field_75181_e.func_70299_a(0, null);
        inventory.field_75181_e.func_70299_a(1, null);
        inventory.field_75181_e.func_70299_a(2, null);
        // Slot 3 is cleared as well, so the whole 2x2 grid is empty before the recalculation.
        inventory.field_75181_e.func_70299_a(3, null);
        inventory.func_75130_a(inventory.field_75181_e);

        // Rename a book in an anvil, then click its output while holding a photo.
        ContainerRepair anvil = new ContainerRepair(player.field_71071_by, player.field_70170_p,
                MathHelper.func_76128_c(player.field_70165_t), MathHelper.func_76128_c(player.field_70163_u),
                MathHelper.func_76128_c(player.field_70161_v), player);
        anvil.func_75139_a(0).func_75215_d(new ItemStack(Items.field_151099_bA));
        anvil.func_82850_a("Album");
        ItemStack renamed = anvil.func_75139_a(2).func_75211_c();
        player.field_71071_by.func_70437_b(pinnable.func_77946_l());
        anvil.func_75144_a(2, 0, 0, player);
        boolean anvilSafe = player.field_71071_by.func_70445_o() != null && renamed != null
                && !BookPhotos.hasAny(anvil.func_75139_a(2).func_75211_c());
        check("a photo is not pinned to the book in the anvil output", anvilSafe,
                "output " + renamed + ", cursor " + player.field_71071_by.func_70445_o());

        // The blocked route is not a lockout: the photo still goes on the book
        // sitting in the inventory.
        ItemStack book = new ItemStack(Items.field_151099_bA);
        // The same index 9 is used on the inventory and the container. This works because the
        // player container's slot 9 is the first main-inventory slot, which is inventory index 9.
        player.field_71071_by.func_70299_a(9, book);
        player.field_71071_by.func_70437_b(pinnable.func_77946_l());
        inventory.func_75144_a(9, 0, 0, player);
        check("a photo is still pinned to a book in the inventory",
                player.field_71071_by.func_70445_o() == null
                        && BookPhotos.hasAny(player.field_71071_by.func_70301_a(9)),
                "cursor " + player.field_71071_by.func_70445_o());
        // This empties the cursor so no leftover photo copy stays with the player.
        player.field_71071_by.func_70437_b(null);
    }

    /** The photo item the scenario's snap delivered, if any. */
    private static ItemStack photoItem(EntityPlayerMP player) {
        // Only the main inventory array is searched, and the first tagged photo wins. The
        // client-side check below keeps the last match instead.
        for (ItemStack stack : player.field_71071_by.field_70462_a) {
            if (stack != null && stack.func_77973_b() == ModItems.PHOTO_ITEM && stack.func_77942_o()) {
                return stack;
            }
        }
        return null;
    }

    /** Dropped camera items within 4 blocks. */
    private static int cameraItemsNear(WorldServer world, double x, double y, double z) {
        int count = 0;
        // The search box spans ±4 on every axis, a cube 8 blocks wide, so a corner item can be
        // about 6.9 blocks away. Hazard cameras stand 12 blocks apart, so one camera's box never
        // reaches a neighbour's drop.
        for (Object obj : world.func_72872_a(EntityItem.class, AxisAlignedBB.func_72330_a(
                x - 4, y - 4, z - 4, x + 4, y + 4, z + 4))) {
            ItemStack stack = ((EntityItem) obj).func_92059_d();
            if (stack != null && stack.func_77973_b() == ModItems.CAMERA_ITEM) {
                count++;
            }
        }
        return count;
    }

    private static double sq(double v) {
        return v * v;
    }

    /** The snap delivered, credited to the nicknamed photographer, and stored server- and client-side. */
    private void photoChecks() {
        ItemStack held = null;
        for (ItemStack stack : mc.field_71439_g.field_71071_by.field_70462_a) {
            if (stack != null && stack.func_77973_b() == ModItems.PHOTO_ITEM && stack.func_77942_o()) {
                held = stack;
            }
        }
        if (held == null) {
            check("the snap delivers a photo", false, "none in the inventory");
            return;
        }
        NBTTagCompound tag = held.func_77978_p();
        // The client reads its own copy of the player inventory, so this also depends on the photo
        // having reached the client.
        long photoId = tag.func_74763_f("PhotoID");
        String photographer = tag.func_74779_i("Photographer");
        String featuring = tag.func_74779_i("Featuring");
        check("the photo credits the nickname as photographer and in the featuring line",
                NICK.equals(photographer) && featuring.contains(NICK),
                "by '" + photographer + "', featuring '" + featuring + "'");
        check("the picture is stored on the server and shown on the client",
                ServerPhotoManager.hasPhotoForTest(photoId)
                        && ClientPhotoManager.isTextureLoadedForTest(photoId),
                "server " + ServerPhotoManager.hasPhotoForTest(photoId)
                        + ", client " + ClientPhotoManager.isTextureLoadedForTest(photoId));
    }

    // ============ Plumbing ============

    private static EntityPlayerMP player() {
        // This takes the first player on the integrated server and would throw if none were
        // connected yet.
        return (EntityPlayerMP) MinecraftServer.func_71276_C().func_71203_ab().field_72404_b.get(0);
    }

    /** Run a task on the server thread, reporting (not swallowing) what it throws. */
    private void server(final Runnable task) {
        ServerThreadUtil.addScheduledTask(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } catch (Throwable t) {
                    lines.add("EXCEPTION on the server thread: " + t);
                    for (StackTraceElement frame : t.getStackTrace()) {
                        lines.add("    at " + frame);
                    }
                }
            }
        });
    }

    /**
     * This is synchronized because server tasks and client steps both call it, and passed and
     * failed are plain ints.
     */
    private synchronized void check(String what, boolean ok, String detail) {
        if (ok) {
            passed++;
        } else {
            failed++;
        }
        lines.add((ok ? "PASS " : "FAIL ") + what + " (" + detail + ")");
    }

    /** Queue the next step {@code ticks} client ticks away. */
    private void next(int ticks) {
        step++;
        wait = ticks;
    }

    private void finish() {
        // Setting step to -1 first stops further ticks from calling advance again.
        step = -1;
        report.addAll(lines);
        lines.clear();
        // The summary line goes in front only after all verdicts are counted.
        report.add(0, "RESULT: " + passed + " passed, " + failed + " failed");
        try {
            PrintWriter out = new PrintWriter(new OutputStreamWriter(
                    new FileOutputStream(new File(mc.field_71412_D, REPORT)), "UTF-8"));
            for (String line : report) {
                out.println(line);
            }
            out.close();
        } catch (Exception e) {
            // The game still closes without the report.
        }
        // Removing the switch file stops the next launch from running the scenario again. If
        // deleting fails now, it is retried when the JVM exits.
        if (!marker.delete()) {
            marker.deleteOnExit();
        }
        mc.func_71400_g();
    }
}

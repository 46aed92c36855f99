package com.talvatra.mc17101.client;

import com.talvatra.mc17101.entity.projectile.EntityExplosiveArrow;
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
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.entity.monster.EntitySkeleton;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.MathHelper;
import net.minecraft.world.WorldServer;
import net.minecraft.world.WorldSettings;
import net.minecraft.world.WorldType;

/**
 * Checks the explosive arrow's blast in a real Minecraft client: which shooters break cracked stone
 * bricks, under both settings of {@code mobGriefing}.
 * <p>
 * The arrows are built and detonated on the server thread.
 * <p>
 * Activate it by placing the marker file in the game directory:
 * <pre>
 *     echo &gt; run/client/btb_arrow_devtest.txt
 *     gradlew runClient
 * </pre>
 * It creates a throwaway flat world, runs the checks, writes {@code btb_arrow_report.txt} next to the
 * marker and quits. The marker is deleted when the run finishes.
 */
@SideOnly(Side.CLIENT)
public final class ArrowDevTest {

    private static final String MARKER = "btb_arrow_devtest.txt";
    private static final String REPORT = "btb_arrow_report.txt";
    private static final String WORLD = "btbarrowtest";

    /** ~2 minutes at 20 tps: the longest a single step may stay unchanged. */
    private static final int WATCHDOG_TICKS = 2400;
    /** Stone brick metadata for the cracked variant. */
    private static final int CRACKED = 2;

    private final Minecraft mc = Minecraft.func_71410_x();
    private final File marker;
    private final List<String> report = new CopyOnWriteArrayList<String>();
    private final AtomicInteger passed = new AtomicInteger();
    private final AtomicInteger failed = new AtomicInteger();

    /**
     * Current step. It is -1 once finished, which makes every later tick a no-op.
     */
    private int step;
    private int wait;
    private int lastStep = -1;
    private int sameStepTicks;
    private int menuTicks;

    private ArrowDevTest(File marker) {
        this.marker = marker;
    }

    public static void registerIfRequested() {
        File marker = new File(Minecraft.func_71410_x().field_71412_D, MARKER);
        if (!marker.isFile()) return;
        FMLCommonHandler.instance().bus().register(new ArrowDevTest(marker));
    }

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase counts, so each client tick advances the test once.
        if (event.phase != TickEvent.Phase.END || step < 0) return;
        if (step == lastStep) {
            if (++sameStepTicks > WATCHDOG_TICKS) {
                report.add("WATCHDOG: stuck at step " + step
                        + " (screen " + mc.field_71462_r + ")");
                finish();
                return;
            }
        } else {
            lastStep = step;
            sameStepTicks = 0;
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
            finish();
        }
    }

    // ---- choreography ----

    private void advance() {
        switch (step) {
            case 0:
                // Create the world only once the main menu has been shown for a while.
                if (!(mc.field_71462_r instanceof GuiMainMenu)) return;
                // Forty client ticks on the menu is about two seconds at 20 tps.
                if (++menuTicks < 40) return;
                mc.func_71371_a(WORLD, WORLD, new WorldSettings(9494L,
                        WorldSettings.GameType.CREATIVE, false, false, WorldType.field_77138_c)
                        .func_77166_b());
                next(0);
                break;
            case 1:
                if (mc.field_71441_e == null || mc.field_71439_g == null) return;
                // Wait until no screen is open, then keep mobs from spawning around the bricks.
                if (mc.field_71462_r != null) return;
                mc.field_71439_g.func_71165_d("/gamerule doMobSpawning false");
                next(40);
                break;
            case 2:
                // All checks run inside one server task. The ten-tick wait then leads straight to
                // finish.
                onServer(this::checks);
                next(10);
                break;
            default:
                finish();
        }
    }

    /** Detonates arrows from a player and a skeleton next to test bricks. */
    private void checks() {
        EntityPlayerMP player = player();
        WorldServer world = (WorldServer) player.field_70170_p;
        int px = MathHelper.func_76128_c(player.field_70165_t);
        int pz = MathHelper.func_76128_c(player.field_70161_v);
        int y = MathHelper.func_76128_c(player.field_70121_D.field_72338_b);

        EntitySkeleton skeleton = new EntitySkeleton(world);
        // The skeleton only serves as a shooter. It is never spawned into the world.
        skeleton.func_70012_b(px + 0.5, y, pz - 20.5, 0, 0);

        try {
            // A cracked brick with a dropped diamond beside it: the blast must not destroy the item.
            EntityItem item = new EntityItem(world, px + 10.5, y + 0.2, pz + 7.2,
                    new ItemStack(Items.field_151045_i));
            // The diamond lies at pz + 7.2 and the blast goes off at pz + 7.7, half a block away.
            world.func_72838_d(item);
            // Each brick gets its own x, four blocks apart from px + 10 to px + 26, so no check
            // reuses an earlier brick.
            check(blast(world, player, px + 10, y, pz + 8, CRACKED, true),
                    "a player's arrow breaks a cracked brick");
            // Read right after the blast, in the same server task.
            check(!item.field_70128_L, "and a dropped item beside the blast survives");

            // mobGriefing off: only a player's arrow still breaks the brick.
            check(blast(world, player, px + 14, y, pz + 8, CRACKED, false),
                    "a player's arrow breaks a cracked brick with mobGriefing off");
            check(!blast(world, skeleton, px + 18, y, pz + 8, CRACKED, false),
                    "a skeleton's arrow leaves a cracked brick alone with mobGriefing off");
            check(blast(world, skeleton, px + 22, y, pz + 8, CRACKED, true),
                    "a skeleton's arrow breaks a cracked brick with mobGriefing on");

            // A plain stone brick is never broken.
            check(!blast(world, player, px + 26, y, pz + 8, 0, true),
                    "a player's arrow never breaks a plain stone brick");
        } finally {
            // Restored even when a check throws, so the world keeps mobGriefing on afterwards.
            world.func_82736_K().func_82764_b("mobGriefing", "true");
        }
    }

    /**
     * Places a stone brick, detonates one arrow beside it and reports whether the brick went.
     *
     * @param shooter    the entity the arrow is fired by
     */
    private static boolean blast(WorldServer world, EntityLivingBase shooter, int x, int y, int z,
                                 int meta, boolean mobGriefing) {
        // Set on every call, so each check sees exactly the value it names, whatever ran before.
        world.func_82736_K().func_82764_b("mobGriefing", String.valueOf(mobGriefing));
        world.func_147465_d(x, y, z, Blocks.field_150417_aV, meta, 3);
        // The arrow is only constructed, never spawned. The brick spans z to z + 1, so the
        // detonation point lies 0.3 north of it.
        EntityExplosiveArrow arrow = new EntityExplosiveArrow(world, shooter, 1.0F);
        // Just outside the brick's north face.
        arrow.detonateAt(x + 0.5, y + 0.5, z - 0.3);
        // Any block other than stone brick counts as broken.
        return world.func_147439_a(x, y, z) != Blocks.field_150417_aV;
    }

    private static EntityPlayerMP player() {
        // The first player on the list, which in this single-player world is the local one.
        return (EntityPlayerMP) MinecraftServer.func_71276_C().func_71203_ab().field_72404_b.get(0);
    }

    /** Runs {@code task} on the server thread, turning any exception there into report lines. */
    private void onServer(final Runnable task) {
        // Exceptions are reported from inside the task, since this thread never sees them.
        ServerThreadUtil.addScheduledTask(() -> {
            try {
                task.run();
            } catch (Throwable failure) {
                report.add("EXCEPTION on the server thread: " + failure);
                for (StackTraceElement frame : failure.getStackTrace()) {
                    report.add("    at " + frame);
                }
            }
        });
    }

    /**
     * Called on the server thread, hence the atomic counters and the copy-on-write report.
     */
    private void check(boolean ok, String text) {
        (ok ? passed : failed).incrementAndGet();
        report.add((ok ? "PASS " : "FAIL ") + text);
    }

    private void next(int ticks) {
        step++;
        wait = ticks;
    }

    private void finish() {
        // Set first, so ticks that arrive during shutdown do nothing.
        step = -1;
        report.add(0, "RESULT: " + passed.get() + " passed, " + failed.get() + " failed");
        try {
            PrintWriter out = new PrintWriter(new OutputStreamWriter(
                    new FileOutputStream(new File(mc.field_71412_D, REPORT)), "UTF-8"));
            for (String line : report) out.println(line);
            out.close();
        } catch (Exception ignored) {
        }
        // Deleted at exit if not now, so the next launch does not rerun the test.
        if (!marker.delete()) marker.deleteOnExit();
        if (mc.field_71441_e != null) {
            mc.field_71441_e.func_72882_A();
            mc.func_71403_a(null);
            mc.func_147108_a(new GuiMainMenu());
        }
        mc.func_71400_g();
    }
}

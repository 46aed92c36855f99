package com.talvatra.mc17101.client;

import com.talvatra.mc17101.block.ModBlocks;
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

import net.minecraft.block.BlockDaylightDetector;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.entity.projectile.EntityArrow;
import net.minecraft.init.Blocks;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tileentity.TileEntityNote;
import net.minecraft.tileentity.TileEntitySkull;
import net.minecraft.util.MathHelper;
import net.minecraft.world.EnumSkyBlock;
import net.minecraft.world.IWorldAccess;
import net.minecraft.world.WorldServer;
import net.minecraft.world.WorldSettings;
import net.minecraft.world.WorldType;

/**
 * Automated in-game test of redstone behaviour, run in a fresh creative world at midnight: the
 * inverted daylight sensor's open-sky reading against a normal sensor, arrow presses on a floor
 * button and on a ceiling button with a lamp beside the block above it, and a skeleton skull on
 * top of a note block against a plain one, reading the played sound and the note particle
 * straight off the world. The results are written to a report file and the game is closed.
 */
@SideOnly(Side.CLIENT)
public final class RedstoneDevTest {

    private static final String MARKER = "btb_redstone_devtest.txt";
    private static final String REPORT = "btb_redstone_report.txt";
    private static final String WORLD = "btbredstonetest";
    private static final int WATCHDOG_TICKS = 2400;

    // Wooden button metadata: the facings used here and the pressed bit.
    private static final int FLOOR_NS = 5;
    private static final int CEILING_EW = 0;
    private static final int WALL_EAST = 1;
    private static final int PRESSED = 8;

    private static final int HIGH_NOTE = 24;

    private final Minecraft mc = Minecraft.func_71410_x();
    private final File marker;
    private final List<String> report = new CopyOnWriteArrayList<String>();
    private final AtomicInteger passed = new AtomicInteger();
    private final AtomicInteger failed = new AtomicInteger();

    private int step;
    private int wait;
    private int lastStep = -1;
    private int sameStepTicks;
    private int menuTicks;

    private SoundCapture capture;
    private int lampX, lampY, lampZ;
    private int skullNoteX, plainNoteX, noteY, noteZ;

    private RedstoneDevTest(File marker) {
        this.marker = marker;
    }

    /** Registers the test only when the marker file exists in the game directory. */
    public static void registerIfRequested() {
        File marker = new File(Minecraft.func_71410_x().field_71412_D, MARKER);
        if (!marker.isFile()) return;
        FMLCommonHandler.instance().bus().register(new RedstoneDevTest(marker));
    }

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase is used, so each client tick advances the test at most once. A
        // negative step means finish() has run, and the handler stays registered but does nothing.
        if (event.phase != TickEvent.Phase.END || step < 0) return;

        // The watchdog counts ticks spent on the same step, waits included. 2400 ticks at 20 per
        // second gives each step two minutes before the run is abandoned and reported.
        if (step == lastStep) {
            if (++sameStepTicks > WATCHDOG_TICKS) {
                report.add("WATCHDOG: stuck at step " + step + " (screen " + mc.field_71462_r + ")");
                finish();
                return;
            }
        } else {
            lastStep = step;
            sameStepTicks = 0;
        }

        // A wait set by next() skips that many whole ticks before the new step runs. next(0) lets
        // the following step run on the very next tick.
        if (wait > 0) {
            wait--;
            return;
        }
        try {
            advance();
        } catch (Throwable t) {
            report.add("EXCEPTION at step " + step + ": " + t);
            for (StackTraceElement line : t.getStackTrace()) report.add("    at " + line);
            finish();
        }
    }

    private void advance() {
        switch (step) {
            case 0: {
                // Wait 40 ticks on the title screen, then create the world and move on.
                if (!(mc.field_71462_r instanceof GuiMainMenu)) return;
                // The title screen must have been shown for 40 ticks, two seconds, before the
                // world is created.
                if (++menuTicks < 40) return;
                // A fixed seed and world name make every run start from the same terrain.
                mc.func_71371_a(WORLD, WORLD,
                        new WorldSettings(9595L, WorldSettings.GameType.CREATIVE, false, false, WorldType.field_77138_c)
                                .func_77166_b());
                next(0);
                break;
            }
            case 1: {
                // Wait for the world to be joined and the screen cleared, then set a quiet,
                // fixed midnight and let the world settle before any block is placed.
                if (mc.field_71441_e == null || mc.field_71439_g == null || mc.field_71462_r != null) return;
                // Without mob spawning and the daylight cycle, nothing wanders in and the time
                // stays at 18000, midnight.
                mc.field_71439_g.func_71165_d("/gamerule doMobSpawning false");
                mc.field_71439_g.func_71165_d("/gamerule doDaylightCycle false");
                mc.field_71439_g.func_71165_d("/time set 18000");
                next(60);
                break;
            }
            case 2: {
                // The task runs on the server thread, and this thread does not wait for it. The
                // 10-tick wait is what gives the server time to run it before the next step is
                // scheduled.
                onServer(this::setUpAndCheck);
                next(10);
                break;
            }
            case 3: {
                onServer(this::laterChecks);
                next(10);
                break;
            }
            default:
                finish();
        }
    }

    /** Places the test blocks around the player and runs the checks that need no waiting. */
    private void setUpAndCheck() {
        EntityPlayerMP player = player();
        WorldServer world = (WorldServer) player.field_70170_p;
        int px = MathHelper.func_76128_c(player.field_70165_t);
        int pz = MathHelper.func_76128_c(player.field_70161_v);
        // The bottom of the bounding box is the height of the player's feet, so every test block
        // sits on the player's own level.
        int y = MathHelper.func_76128_c(player.field_70121_D.field_72338_b);

        // ---- The sensor reading. Both sensors are placed and updated directly, so their
        // metadata holds the current signal.
        world.func_147465_d(px + 4, y, pz + 4, ModBlocks.INVERTED_DAYLIGHT_DETECTOR, 0, 3);
        world.func_147465_d(px + 6, y, pz + 4, Blocks.field_150453_bW, 0, 3);
        ((BlockDaylightDetector) ModBlocks.INVERTED_DAYLIGHT_DETECTOR)
                .func_149957_e(world, px + 4, y, pz + 4);
        Blocks.field_150453_bW.func_149957_e(world, px + 6, y, pz + 4);

        int inverted = world.func_72805_g(px + 4, y, pz + 4);
        int normal = world.func_72805_g(px + 6, y, pz + 4);
        // Sky light and darkening are reported alongside the results so that a failed sensor
        // reading can be told apart.
        report.add("  sky light " + world.func_72972_b(EnumSkyBlock.Sky, px + 4, y, pz + 4)
                + ", darkened by " + world.field_73008_k);
        check(inverted == 11,
                "an inverted sensor under the open midnight sky gives 11, as in 1.9+ (" + inverted + ")");
        check(normal == 0, "a normal sensor there gives 0 (" + normal + ")");

        // ---- Buttons. A wall button on stone, whose bounds arrowPress sets before each press.
        int wallX = px - 6;
        world.func_147449_b(wallX - 1, y, pz, Blocks.field_150348_b);
        world.func_147465_d(wallX, y, pz, Blocks.field_150471_bO, WALL_EAST, 3);

        // A floor button, pressed by an arrow.
        int floorX = px - 3;
        int floorZ = pz + 6;
        world.func_147465_d(floorX, y, floorZ, Blocks.field_150471_bO, FLOOR_NS, 3);
        // The arrow starts on the floor button's own bottom face.
        boolean floorPressed = arrowPress(world, wallX, y, pz, floorX + 0.5, y + 0.0, floorZ + 0.5,
                floorX, y, floorZ);
        check(floorPressed, "an arrow presses a wooden floor button");

        // A ceiling button under a stone block with a lamp beside it; the lamp must light at once.
        int ceilX = px + 3;
        int ceilY = y + 2;
        int ceilZ = pz + 6;
        world.func_147449_b(ceilX, ceilY + 1, ceilZ, Blocks.field_150348_b);
        lampX = ceilX + 1;
        lampY = ceilY + 1;
        lampZ = ceilZ;
        // The lamp touches only the stone above the button, so it can light only through that
        // block being powered.
        world.func_147449_b(lampX, lampY, lampZ, Blocks.field_150379_bu);

        world.func_147465_d(ceilX, ceilY, ceilZ, Blocks.field_150471_bO, CEILING_EW, 3);
        // For the ceiling button the arrow starts 0.6 up the block, in the upper part where that
        // button hangs.
        boolean ceilingPressed = arrowPress(world, wallX, y, pz, ceilX + 0.5, ceilY + 0.6, ceilZ + 0.5,
                ceilX, ceilY, ceilZ);
        check(ceilingPressed, "an arrow presses a wooden ceiling button");
        check(world.func_147439_a(lampX, lampY, lampZ) == Blocks.field_150374_bv,
                "and the lamp beside the block above lights at once");
        // The button is removed while still pressed. laterChecks expects the lamp to have gone
        // back to unlit by then.
        world.func_147468_f(ceilX, ceilY, ceilZ);

        // ---- Skull on a note block against a plain one. Both are played directly, and the
        // captured sounds and particles are read in laterChecks.
        capture = new SoundCapture();
        // The capture stays registered until laterChecks removes it, so it records everything the
        // world plays in between.
        world.func_72954_a(capture);
        noteY = y;
        noteZ = pz - 6;
        skullNoteX = px + 8;
        plainNoteX = px + 12;

        TileEntityNote skullNote = placeNoteBlock(world, skullNoteX, noteY, noteZ);
        world.func_147465_d(skullNoteX, noteY + 1, noteZ, Blocks.field_150465_bP, 1, 3);
        TileEntitySkull skull = (TileEntitySkull) world.func_147438_o(skullNoteX, noteY + 1, noteZ);
        skull.func_152107_a(0);

        TileEntityNote plainNote = placeNoteBlock(world, plainNoteX, noteY, noteZ);

        // Both note blocks are triggered directly, after the skull is in place, so no redstone
        // timing is involved.
        skullNote.func_145878_a(world, skullNoteX, noteY, noteZ);
        plainNote.func_145878_a(world, plainNoteX, noteY, noteZ);
    }

    /** Spawns an arrow at the given point, lets it hit the button and reports whether the button is pressed. */
    private static boolean arrowPress(WorldServer world, int wallX, int wallY, int wallZ,
            double ax, double ay, double az, int bx, int by, int bz) {
        // Buttons share one set of block bounds. They are reset from the wall button before each
        // press, so the press never depends on bounds left by an earlier call.
        Blocks.field_150471_bO.func_149719_a(world, wallX, wallY, wallZ);
        EntityArrow arrow = new EntityArrow(world, ax, ay, az);
        world.func_72838_d(arrow);
        // The collision is called directly rather than waiting for the arrow to fly. The arrow is
        // then discarded so it cannot press anything later.
        Blocks.field_150471_bO.func_149670_a(world, bx, by, bz, arrow);
        arrow.func_70106_y();
        // Bit 8 of the metadata is the pressed flag. The low bits keep the facing.
        return (world.func_72805_g(bx, by, bz) & PRESSED) != 0;
    }

    private static TileEntityNote placeNoteBlock(WorldServer world, int x, int y, int z) {
        world.func_147449_b(x, y, z, Blocks.field_150323_B);
        TileEntityNote tile = (TileEntityNote) world.func_147438_o(x, y, z);
        // Note 24 gives pitch 2^((24 - 12) / 12) = 2.0, which is the value laterChecks expects
        // from the plain block.
        tile.field_145879_a = HIGH_NOTE;
        return tile;
    }

    /** Runs a few ticks after setUpAndCheck: the lamp must be off again and the note sounds recorded. */
    private void laterChecks() {
        EntityPlayerMP player = player();
        WorldServer world = (WorldServer) player.field_70170_p;

        check(world.func_147439_a(lampX, lampY, lampZ) == Blocks.field_150379_bu,
                "breaking the pressed ceiling button turns the lamp off again");

        // Unregistering first means nothing played after this point can reach the counts read
        // below.
        world.func_72848_b(capture);

        SoundCapture.Sound skullSound = capture.soundAt(skullNoteX, noteY, noteZ);
        SoundCapture.Sound plainSound = capture.soundAt(plainNoteX, noteY, noteZ);
        // Exactly 1.0 means the skull's voice ignored the note setting of 24.
        check(skullSound != null && "mob.skeleton.say".equals(skullSound.name) && skullSound.pitch == 1.0f,
                "a skeleton skull on a note block plays its voice untuned (" + skullSound + ")");
        check(capture.particlesAt(skullNoteX, noteY, noteZ) == 0,
                "and without a note particle (" + capture.particlesAt(skullNoteX, noteY, noteZ) + ")");
        check(plainSound != null && "note.harp".equals(plainSound.name)
                        && Math.abs(plainSound.pitch - 2.0f) < 0.001f,
                "a plain note block keeps its tuned note (" + plainSound + ")");
        check(capture.particlesAt(plainNoteX, noteY, noteZ) == 1,
                "and its note particle (" + capture.particlesAt(plainNoteX, noteY, noteZ) + ")");
    }

    /** Records every sound and every note particle the world plays while it is registered. */
    private static final class SoundCapture implements IWorldAccess {
        static final class Sound {
            final String name;
            final double x, y, z;
            final float pitch;

            Sound(String name, double x, double y, double z, float pitch) {
                this.name = name;
                this.x = x;
                this.y = y;
                this.z = z;
                this.pitch = pitch;
            }

            @Override
            public String toString() {
                return name + " at pitch " + pitch;
            }
        }

        private final List<Sound> sounds = new CopyOnWriteArrayList<Sound>();
        private final List<double[]> particles = new CopyOnWriteArrayList<double[]>();

        /**
         * This returns the first sound recorded inside that block, or null when none was.
         */
        Sound soundAt(int x, int y, int z) {
            for (Sound s : sounds) {
                if (MathHelper.func_76128_c(s.x) == x && MathHelper.func_76128_c(s.y) == y
                        && MathHelper.func_76128_c(s.z) == z) return s;
            }
            return null;
        }

        int particlesAt(int x, int y, int z) {
            int count = 0;
            for (double[] p : particles) {
                // The note particle appears above its block, so one is taken off its height before
                // flooring. For example, a particle at 65.2 maps to block 64.
                if (MathHelper.func_76128_c(p[0]) == x && MathHelper.func_76128_c(p[1] - 1) == y
                        && MathHelper.func_76128_c(p[2]) == z) count++;
            }
            return count;
        }

        public void func_72704_a(String name, double x, double y, double z, float volume, float pitch) {
            sounds.add(new Sound(name, x, y, z, pitch));
        }

        public void func_72708_a(String particle, double x, double y, double z, double dx, double dy, double dz) {
            if ("note".equals(particle)) particles.add(new double[] { x, y, z });
        }

        public void func_147586_a(int x, int y, int z) {
        }

        public void func_147588_b(int x, int y, int z) {
        }

        public void func_147585_a(int x1, int y1, int z1, int x2, int y2, int z2) {
        }

        public void func_85102_a(EntityPlayer except, String name, double x, double y, double z, float volume, float pitch) {
        }

        public void func_72703_a(Entity entity) {
        }

        public void func_72709_b(Entity entity) {
        }

        public void func_72702_a(String record, int x, int y, int z) {
        }

        public void func_82746_a(int id, int x, int y, int z, int data) {
        }

        public void func_72706_a(EntityPlayer player, int id, int x, int y, int z, int data) {
        }

        public void func_147587_b(int breakerId, int x, int y, int z, int progress) {
        }

        public void func_147584_b() {
        }
    }

    private static EntityPlayerMP player() {
        // The first entry in the server's player list is taken as the test player. In this
        // single-player world that is the local player.
        return (EntityPlayerMP) MinecraftServer.func_71276_C().func_71203_ab().field_72404_b.get(0);
    }

    /** Runs the task on the server thread, recording any failure in the report. */
    private void onServer(Runnable task) {
        ServerThreadUtil.addScheduledTask(() -> {
            try {
                task.run();
            } catch (Throwable t) {
                report.add("EXCEPTION on the server thread: " + t);
                for (StackTraceElement line : t.getStackTrace()) report.add("    at " + line);
            }
        });
    }

    private void check(boolean ok, String what) {
        (ok ? passed : failed).incrementAndGet();
        report.add((ok ? "PASS " : "FAIL ") + what);
    }

    private void next(int ticks) {
        step++;
        wait = ticks;
    }

    private void finish() {
        step = -1;
        // The summary goes in as the first line so that it heads the report.
        report.add(0, "RESULT: " + passed.get() + " passed, " + failed.get() + " failed");
        try {
            PrintWriter out = new PrintWriter(new OutputStreamWriter(
                    new FileOutputStream(new File(mc.field_71412_D, REPORT)), "UTF-8"));
            for (String line : report) out.println(line);
            out.close();
        } catch (Exception ignored) {
        }
        // Removing the marker stops the test from running again on the next launch. If it cannot
        // be deleted now, it is deleted when the JVM exits.
        if (!marker.delete()) marker.deleteOnExit();
        // The world is left and the title screen restored before the game is told to close.
        if (mc.field_71441_e != null) {
            mc.field_71441_e.func_72882_A();
            mc.func_71403_a(null);
            mc.func_147108_a(new GuiMainMenu());
        }
        mc.func_71400_g();
    }
}

/*
 * Runs one scripted pass of animal-persistence checks in a real client when a marker file is
 * present: each END client tick advances a step machine that creates a flat creative world,
 * schedules fixture building and command runs on the server thread, then checks their results on a
 * later tick. Server tasks write into Capture senders and volatile fields, and the client step
 * that reads them relies on the preceding wait being long enough for the task to have run. Every
 * check appends PASS or FAIL to a shared report. finish writes that report, deletes the marker and
 * quits, whether the run ends normally, by the watchdog or on an exception.
 */
package com.talvatra.mc17101.client;

import com.talvatra.mc17101.handler.admin.AnimalRestorer;
import com.talvatra.mc17101.handler.admin.MuleTracker;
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
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.command.ICommandSender;
import net.minecraft.entity.passive.EntityHorse;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.ChunkCoordinates;
import net.minecraft.util.IChatComponent;
import net.minecraft.util.MathHelper;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;
import net.minecraft.world.WorldSettings;
import net.minecraft.world.WorldType;

/**
 * Drives the animal-persistence checks in a real Minecraft client.
 * <p>
 * Activate it by placing the marker file in the game directory:
 * <pre>
 *     echo &gt; run/client/btb_animal_devtest.txt
 *     gradlew runClient
 * </pre>
 * It creates a throwaway flat world, builds a fixture of four horses, runs the restore preview, the
 * mule scan, the pet search and a restore, writes {@code btb_animal_report.txt} next to the marker
 * and quits. The marker is deleted when the run finishes.
 */
@SideOnly(Side.CLIENT)
public final class AnimalPersistenceDevTest {

    /**
     * The marker is looked up in the game directory, and finish writes the report into the same
     * directory.
     */
    private static final String MARKER = "btb_animal_devtest.txt";
    private static final String REPORT = "btb_animal_report.txt";
    /**
     * Serves as both the save folder and the display name of the world, and as the name every
     * Capture gives as a command sender.
     */
    private static final String WORLD = "btbanimaltest";

    /** ~2 minutes at 20 tps: the longest a single step may stay unchanged. */
    private static final int WATCHDOG_TICKS = 2400;
    /** How many blocks east of the player the Faraway horse's chunk lies. */
    private static final int FAR_OFFSET = 400;

    /** Collects the chat lines a command answers with, colour codes stripped. */
    private static final class Capture implements ICommandSender {

        /**
         * Lines are appended on the server thread while commands run and read on the client tick
         * thread, hence a concurrent list.
         */
        final List<String> lines = new CopyOnWriteArrayList<String>();

        @Override
        public String func_70005_c_() {
            return WORLD;
        }

        @Override
        public IChatComponent func_145748_c_() {
            return new ChatComponentText(func_70005_c_());
        }

        @Override
        public void func_145747_a(IChatComponent message) {
            // Drops each section sign together with the one character after it, so a message
            // "§e\"Gone\"§r restored" is stored as "\"Gone\" restored".
            lines.add(message.func_150260_c().replaceAll("§.", ""));
        }

        @Override
        public boolean func_70003_b(int level, String command) {
            // Answering true for every level and command lets the commands run through this sender
            // go ahead without an operator check.
            return true;
        }

        @Override
        public ChunkCoordinates func_82114_b() {
            return new ChunkCoordinates(0, 64, 0);
        }

        @Override
        public World func_130014_f_() {
            // Dimension 0 of the integrated server, which exists only while the test world is
            // open.
            return MinecraftServer.func_71276_C().field_71305_c[0];
        }

        /** The first line that carries {@code name} in double quotes, or null. */
        String line(String name) {
            for (String line : lines) {
                // Only quoted occurrences count, so a line that mentions Gone without quotes does
                // not match, and checks of the form line(...) == null depend on the commands
                // quoting horse names.
                if (line.contains("\"" + name + "\"")) return line;
            }
            return null;
        }
    }

    private final Minecraft mc = Minecraft.func_71410_x();
    private final File marker;
    /**
     * Shared by both threads; finish also inserts the summary at index 0.
     */
    private final List<String> report = new CopyOnWriteArrayList<String>();
    /**
     * Atomic because check is also called from setUp on the server thread.
     */
    private final AtomicInteger passed = new AtomicInteger();
    private final AtomicInteger failed = new AtomicInteger();
    private final Capture preview = new Capture();
    private final Capture mules = new Capture();
    private final Capture findpet = new Capture();
    private final Capture apply = new Capture();
    private final Capture again = new Capture();

    /** Written on the server thread, read on this one. */
    private volatile int farChunkX;
    private volatile int farChunkZ;
    /**
     * Measured in step 4 inside the same server task as the preview, so both see the same chunk
     * state.
     */
    private volatile boolean farUnloaded;
    /**
     * Only ever set to true, by the step 8 scan.
     */
    private volatile boolean goneBack;

    /**
     * Index into the switch in advance; -1 means finished, and onClientTick then does nothing.
     */
    private int step;
    /**
     * Ticks to skip before advance runs again: next(100) skips 100 ticks and advances on the
     * 101st.
     */
    private int wait;
    /**
     * Starts at -1 so the first tick counts as a step change and resets the watchdog.
     */
    private int lastStep = -1;
    private int sameStepTicks;
    private int menuTicks;

    private AnimalPersistenceDevTest(File marker) {
        this.marker = marker;
    }

    public static void registerIfRequested() {
        File marker = new File(Minecraft.func_71410_x().field_71412_D, MARKER);
        // Only a regular file counts; a directory with the marker's name leaves the handler
        // unregistered.
        if (!marker.isFile()) return;
        FMLCommonHandler.instance().bus().register(new AnimalPersistenceDevTest(marker));
    }

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // The handler stays registered after finish, so step < 0 is what makes later ticks inert.
        if (event.phase != TickEvent.Phase.END || step < 0) return;
        if (step == lastStep) {
            // Wait ticks count toward the watchdog too, so a step plus its wait must finish within
            // 2400 ticks; if the main menu never appears, step 0 ends the run on the 2401st tick.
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
                // At 20 tps the menu must have been up for about two seconds.
                if (++menuTicks < 40) return;
                mc.func_71371_a(WORLD, WORLD, new WorldSettings(5353L,
                        WorldSettings.GameType.CREATIVE, false, false, WorldType.field_77138_c)
                        .func_77166_b());
                // next(0) lets step 1 start polling on the very next tick.
                next(0);
                break;
            case 1:
                // Wait until the world is in and no screen is open.
                if (mc.field_71441_e == null || mc.field_71439_g == null) return;
                // Loading and other screens stay open while the world comes up; the step waits
                // until none is shown.
                if (mc.field_71462_r != null) return;
                next(60);
                break;
            case 2:
                // Typed like a player: the client sends them to the server.
                mc.field_71439_g.func_71165_d("/gamerule doMobSpawning false");
                mc.field_71439_g.func_71165_d("/difficulty 0");
                // Runs on the server thread and sets farChunkX and farChunkZ, which setUp needs
                // one step and 40 ticks later.
                ServerThreadUtil.addScheduledTask(this::loadFarChunk);
                next(40);
                break;
            case 3:
                // Depends on loadFarChunk having already run, because the Faraway position is
                // computed from the far chunk fields.
                ServerThreadUtil.addScheduledTask(this::setUp);
                next(60);
                break;
            case 4:
                // Record whether the far chunk is really unloaded before running the preview.
                ServerThreadUtil.addScheduledTask(() -> {
                    // True when the chunk provider no longer reports the far chunk, that is, after
                    // the unload queued at the end of setUp has gone through.
                    farUnloaded = !MinecraftServer.func_71276_C().field_71305_c[0].func_72863_F()
                            .func_73149_a(farChunkX, farChunkZ);
                    // The preview writes into the preview capture, which step 5 reads 100 ticks
                    // later.
                    AnimalRestorer.diff(preview, false, null, false);
                });
                next(100);
                break;
            case 5:
                check(farUnloaded, "Faraway's chunk " + farChunkX + "," + farChunkZ
                        + " was unloaded before the checks");
                // Gone must be listed; Parked, Faraway and Present must not, since each still
                // exists somewhere.
                check(preview.line("Gone") != null && preview.line("Parked") == null
                                && preview.line("Faraway") == null && preview.line("Present") == null,
                        "restoreanimals preview lists only Gone (Parked in a saddle, Faraway on disk, Present loaded are not missing)");
                dump("restoreanimals preview", preview);
                ServerThreadUtil.addScheduledTask(() -> MuleTracker.scan(mules, null));
                next(100);
                break;
            case 6:
                String present = mules.line("Present");
                String parked = mules.line("Parked");
                String faraway = mules.line("Faraway");
                // Lower-casing with Locale.ROOT keeps the "offline" match independent of the
                // default locale.
                check(present != null && !present.toLowerCase(Locale.ROOT).contains("offline"),
                        "mules: Present, live: " + present);
                check(parked != null && parked.toLowerCase(Locale.ROOT).contains("offline"),
                        "mules: Parked, in the offline rider's saddle: " + parked);
                check(faraway != null, "mules: Faraway, from the saved chunk: " + faraway);
                check(mules.line("Gone") == null, "mules: Gone is nowhere");
                dump("mules", mules);
                // The three-argument scan with "Parked" fills the findpet capture, which step 7
                // checks.
                ServerThreadUtil.addScheduledTask(() -> MuleTracker.scan(findpet, "Parked", true));
                next(100);
                break;
            case 7:
                check(findpet.line("Parked") != null,
                        "findpet Parked finds it: " + findpet.line("Parked"));
                // Dispatching the command with apply as sender is what makes its answer land in
                // the apply capture.
                ServerThreadUtil.addScheduledTask(() -> MinecraftServer.func_71276_C()
                        .func_71187_D().func_71556_a(apply, "btb restoreanimals apply Gone"));
                next(100);
                break;
            case 8:
                ServerThreadUtil.addScheduledTask(() -> {
                    // Looks through the loaded entities of dimension 0 for a horse named Gone,
                    // which before apply was never in the world.
                    for (Object o : MinecraftServer.func_71276_C().field_71305_c[0].field_72996_f) {
                        if (o instanceof EntityHorse
                                && "Gone".equals(((EntityHorse) o).func_94057_bL())) {
                            goneBack = true;
                        }
                    }
                    // A second preview, typed with the old "diff" spelling.
                    MinecraftServer.func_71276_C().func_71187_D()
                            .func_71556_a(again, "btb restoreanimals diff preview");
                });
                next(100);
                break;
            case 9:
                check(goneBack, "apply put Gone back into the world");
                dump("restoreanimals apply Gone", apply);
                // Requiring some output keeps the null checks from passing merely because the
                // command printed nothing.
                check(again.line("Gone") == null && again.line("Parked") == null
                                && again.line("Faraway") == null && !again.lines.isEmpty(),
                        "a second preview (typed with the old \"diff\") lists nothing missing");
                dump("restoreanimals diff preview, after", again);
                // Step 10 falls to default, so the run finishes ten ticks later.
                next(10);
                break;
            default:
                finish();
        }
    }

    /** Loads the chunk {@value #FAR_OFFSET} blocks east of the player, where Faraway will stand. */
    private void loadFarChunk() {
        MinecraftServer server = MinecraftServer.func_71276_C();
        // The first entry of the player list; the test world is single-player.
        EntityPlayerMP player = (EntityPlayerMP) server.func_71203_ab().field_72404_b.get(0);
        // Floors the block coordinate and then shifts right by 4 to get the chunk index: x = 8.5
        // gives 408.5, floor 408, chunk 25; z = -3.2 floors to -4, and -4 >> 4 is -1, matching the
        // chunk grid for negatives.
        farChunkX = MathHelper.func_76128_c(player.field_70165_t + FAR_OFFSET) >> 4;
        farChunkZ = MathHelper.func_76128_c(player.field_70161_v) >> 4;
        // Loads the far chunk now so that setUp can spawn Faraway into it.
        server.field_71305_c[0].field_73059_b.func_73158_c(farChunkX, farChunkZ);
    }

    /** Builds the whole fixture around the player, on the server thread. */
    private void setUp() {
        // A failure here only adds report lines; the client steps carry on and the later checks
        // fail.
        try {
            MinecraftServer server = MinecraftServer.func_71276_C();
            EntityPlayerMP player = (EntityPlayerMP) server.func_71203_ab().field_72404_b.get(0);
            WorldServer world = server.field_71305_c[0];
            double x = player.field_70165_t;
            // The bottom of the player's bounding box, i.e. feet height.
            double y = player.field_70121_D.field_72338_b;
            double z = player.field_70161_v;

            EntityHorse present = horse(world, "Present", x + 3, y, z);
            world.func_72838_d(present);

            // Gone is never spawned: it exists only in the backup, so the preview reports it missing.
            EntityHorse gone = horse(world, "Gone", x + 5, y, z);

            // Never spawned either: Parked exists only in the backup and as the mount in the
            // offline player's file.
            EntityHorse parked = horse(world, "Parked", x + 7, y, z);

            // Faraway: spawned on the ground in the far chunk, which is queued to unload below.
            int farX = (farChunkX << 4) + 8;
            // Block coordinates at the chunk centre: chunk 25 gives 25 * 16 + 8 = 408.
            int farZ = (farChunkZ << 4) + 8;
            // Checked before spawning so that the report shows whether a failed spawn came from an
            // unloaded chunk.
            boolean loaded = world.func_72863_F().func_73149_a(farChunkX, farChunkZ);
            EntityHorse faraway = horse(world, "Faraway", farX + 0.5,
                    world.func_72825_h(farX, farZ), farZ + 0.5);
            boolean spawned = world.func_72838_d(faraway);
            // A y below 1 fails the check, as would a spawn into an unloaded chunk.
            check(loaded && spawned && faraway.field_70163_u >= 1.0,
                    "set-up: Faraway stands in its loaded chunk (loaded " + loaded
                            + ", spawned " + spawned + ", y " + faraway.field_70163_u + ")");

            File worldDir = world.func_72860_G().func_75765_b();

            // The backup the restore command reads, holding all four horses.
            NBTTagList animals = new NBTTagList();
            // Serialises all four horses, Gone included, even though only Present and Faraway were
            // spawned.
            for (EntityHorse horse : new EntityHorse[]{present, gone, parked, faraway}) {
                NBTTagCompound tag = new NBTTagCompound();
                horse.func_70039_c(tag);
                tag.func_74778_a("btb_dim", "");
                tag.func_74778_a("btb_src", "backup-2026-09-01");
                animals.func_74742_a(tag);
            }
            NBTTagCompound backup = new NBTTagCompound();
            backup.func_74778_a("Source", "backup-2026-09-01");
            // Count mirrors the list size, here 4.
            backup.func_74768_a("Count", animals.func_74745_c());
            backup.func_74782_a("Animals", animals);
            File restoreDir = new File(worldDir, "btb_restore");
            // The mkdirs result is ignored; if the folder is missing, write throws and setUp's
            // catch reports it.
            restoreDir.mkdirs();
            write(new File(restoreDir, "test.dat"), backup);

            // An offline player's file with Parked as the mount.
            NBTTagCompound mount = new NBTTagCompound();
            parked.func_70039_c(mount);
            NBTTagCompound playerFile = new NBTTagCompound();
            playerFile.func_74768_a("Dimension", 0);
            playerFile.func_74782_a("Riding", mount);
            File playerDir = new File(worldDir, "playerdata");
            playerDir.mkdirs();
            // The random UUID filename matches no player on the server, and the Riding tag holds
            // Parked's data.
            write(new File(playerDir, UUID.randomUUID() + ".dat"), playerFile);
            // Queued only after Faraway has been saved into the backup; the unload happens on
            // later server ticks, and step 4 checks it 60 ticks later.
            world.field_73059_b.func_73241_b(farChunkX, farChunkZ);

            report.add("set up: Present spawned, Faraway spawned " + spawned
                    + " in chunk " + farChunkX + "," + farChunkZ
                    + " and queued to unload, backup of 4 and an offline"
                    + " player's file riding Parked written");
        } catch (Throwable failure) {
            report.add("EXCEPTION in set-up: " + failure);
            for (StackTraceElement frame : failure.getStackTrace()) {
                report.add("    at " + frame);
            }
        }
    }

    private static EntityHorse horse(WorldServer world, String name, double x, double y, double z) {
        EntityHorse horse = new EntityHorse(world);
        horse.func_110234_j(true);
        horse.func_94058_c(name);
        horse.func_70012_b(x, y, z, 0, 0);
        return horse;
    }

    /**
     * The finally block closes the stream even when writing fails, and the exception still reaches
     * setUp's catch.
     */
    private static void write(File file, NBTTagCompound tag) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        try {
            CompressedStreamTools.func_74799_a(tag, out);
        } finally {
            out.close();
        }
    }

    private void dump(String title, Capture capture) {
        report.add("  --- " + title + ":");
        for (String line : capture.lines) report.add("    " + line);
    }

    private void check(boolean ok, String text) {
        (ok ? passed : failed).incrementAndGet();
        report.add((ok ? "PASS " : "FAIL ") + text);
    }

    private void next(int ticks) {
        step++;
        wait = ticks;
    }

    private void finish() {
        // Set first so that no further tick can call advance or finish again.
        step = -1;
        // Inserted at index 0 so the totals head the report.
        report.add(0, "RESULT: " + passed.get() + " passed, " + failed.get() + " failed");
        try {
            PrintWriter out = new PrintWriter(new OutputStreamWriter(
                    new FileOutputStream(new File(mc.field_71412_D, REPORT)), "UTF-8"));
            for (String line : report) out.println(line);
            out.close();
        } catch (Exception ignored) {
        }
        // If the marker cannot be deleted now, the JVM tries again on exit.
        if (!marker.delete()) marker.deleteOnExit();
        // Only when a world is still loaded does it go through the calls that leave it and show a
        // fresh main menu before the client shuts down.
        if (mc.field_71441_e != null) {
            mc.field_71441_e.func_72882_A();
            mc.func_71403_a(null);
            mc.func_147108_a(new GuiMainMenu());
        }
        mc.func_71400_g();
    }
}

/*
 * Runs a scripted self-test of the spawn probe inside a throwaway single-player world, then writes
 * PASS/FAIL lines to a report file. A client tick handler walks a numbered step machine. Each step
 * either acts on the client or schedules work onto the integrated server thread, then waits a set
 * number of ticks so a later step can read what the server wrote into volatile fields. Server-side
 * checks gather their own PASS/FAIL lines into one string, which the client tallies in a later
 * step. Config, chunk-biome and weather changes are put back in finally blocks, and the run ends
 * by writing the report, deleting the marker and quitting the game.
 */
package com.talvatra.mc17101.client;

import com.talvatra.mc17101.command.CommandWikiSync;
import com.talvatra.mc17101.core.PhotoCameo;
import com.talvatra.mc17101.core.config.WikiStatsConfig;
import com.talvatra.mc17101.diag.AcousticReferences;
import com.talvatra.mc17101.diag.EntitySpawnProbe;
import com.talvatra.mc17101.diag.ProbeDirector;
import com.talvatra.mc17101.diag.ReferenceSites;
import com.talvatra.mc17101.diag.SampleScheduler;
import com.talvatra.mc17101.world.beta.BetaBiome;
import com.talvatra.mc17101.world.beta.BetaBiomes;
import com.gtnewhorizon.gtnhlib.util.ServerThreadUtil;
import com.mojang.authlib.GameProfile;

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
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.block.BlockJukebox;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityList;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tileentity.TileEntityCommandBlock;
import net.minecraft.util.MathHelper;
import net.minecraft.util.Vec3;
import net.minecraft.world.WorldServer;
import net.minecraft.world.WorldSettings;
import net.minecraft.world.WorldType;
import net.minecraft.world.biome.BiomeGenBase;
import net.minecraft.world.chunk.Chunk;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;

/**
 * Dev-only proof run for the spawn probe, driven by a marker file. Creating
 * {@code btb_spawnprobe_devtest.txt} in the game directory makes the client build a
 * throwaway flat world with mob spawning and the daylight cycle off, exercise the probe
 * placements end to end and write the results to {@code btb_spawnprobe_report.txt}
 * before the game quits. Without the marker file it does nothing.
 */
@SideOnly(Side.CLIENT)
public final class SpawnProbeDevTest {

    private static final String MARKER = "btb_spawnprobe_devtest.txt";
    private static final String REPORT = "btb_spawnprobe_report.txt";

    /**
     * Client singleton, used on the client thread for the screen state, the world, the player and
     * the game directory.
     */
    private final Minecraft mc = Minecraft.func_71410_x();
    /**
     * Kept so finish() can delete it, so the test does not run again on the next launch.
     */
    private final File marker;
    /**
     * Report lines in order; finish() puts the RESULT summary in front of them.
     */
    private final List<String> report = new ArrayList<>();
    /**
     * Index of the current case in advance(); next() moves it up by one, and -1 marks the run as
     * finished so further ticks do nothing.
     */
    private int step;
    /**
     * Client ticks still to skip before advance() runs again; next() sets it, onClientTick counts
     * it down.
     */
    private int wait;
    /**
     * Counts ticks spent on the title screen before the world is created in step 0.
     */
    private int menuTicks;
    /**
     * Tallied by check() on the client thread and, in step 8, from the PASS/FAIL prefixes of the
     * server lines.
     */
    private int passed, failed;
    // Filled in from server-thread tasks; the test reads them back on later ticks.
    private volatile int cameoId = -1;
    private volatile String cameoDetail;
    private volatile boolean cameoGoneOnServer;
    /**
     * Id of the marker from placeFarWithBystander, looked up again in checkFacingAndCleanUp.
     */
    private volatile int farId = -1;
    /**
     * Set to a failure text if placement fails. Otherwise set by checkFacingAndCleanUp to a string
     * that starts with "ok" or "wrong".
     */
    private volatile String farDetail;
    /**
     * Stays null until all server checks have finished or thrown; step 8 polls it.
     */
    private volatile String serverChecks;
    /**
     * Written and read only inside server-thread tasks (steps 5 and 6), so it is not volatile.
     */
    private FakePlayer bystander;

    private SpawnProbeDevTest(File marker) {
        this.marker = marker;
    }

    /**
     * Called once at client start-up; it only registers the tick handler if the marker file exists
     * in the game directory.
     */
    public static void registerIfRequested() {
        File marker = new File(Minecraft.func_71410_x().field_71412_D, MARKER);
        if (!marker.isFile()) return;
        FMLCommonHandler.instance().bus().register(new SpawnProbeDevTest(marker));
    }

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // Acts only in the END phase, so it runs once per client tick. A negative step means
        // finish() has already run.
        if (event.phase != TickEvent.Phase.END || step < 0) return;
        // The wait countdown spaces steps apart so that tasks scheduled on the server thread can
        // run and their results reach the client first.
        if (wait > 0) {
            wait--;
            return;
        }
        // Any throw, including an Error, is written to the report with its stack, and the run is
        // finished. A crash in a step still leaves a report and quits the game.
        try {
            advance();
        } catch (Throwable t) {
            report.add("EXCEPTION at step " + step + ": " + t);
            for (StackTraceElement e : t.getStackTrace()) report.add("    at " + e);
            finish();
        }
    }

    private void advance() {
        switch (step) {
            case 0: // wait for the title screen, then create the flat test world
                // Waits until the title screen has been shown for 40 counted ticks, so the world
                // is created only once the menu is up.
                if (mc.field_71462_r instanceof GuiMainMenu && ++menuTicks >= 40) {
                    mc.func_71371_a("btbspawnprobe", "btbspawnprobe",
                            new WorldSettings(3131L, WorldSettings.GameType.CREATIVE, false,
                                    false, WorldType.field_77138_c).func_77166_b());
                    next(0);
                }
                break;

            case 1: // creative with commands, daylight frozen, quiet world
                // Returns without next() until the world and player exist and no screen is open,
                // so this step retries on every tick while the world loads.
                if (mc.field_71441_e == null || mc.field_71439_g == null || mc.field_71462_r != null)
                    return;
                for (String cmd : new String[] {
                        "/gamerule doMobSpawning false",
                        "/gamerule doDaylightCycle false",
                        "/time set 6000",
                        "/weather clear"
                }) {
                    // Sent as chat commands from the player, so they run as that player's commands
                    // on the integrated server.
                    mc.field_71439_g.func_71165_d(cmd);
                }
                // Waits 40 ticks so the gamerule, time and weather changes apply before anything
                // is placed.
                next(40);
                break;

            case 2: // place the photo subject
                // Placement runs on the server thread. The 5-tick wait gives the new entity time
                // to reach the client world before step 3 looks up cameoId.
                ServerThreadUtil.addScheduledTask(this::placeCameo);
                next(5);
                break;

            case 3: { // a photographer-scoped marker stands in frame, yet is invisible to any
                // other player
                check("a photo placement stands in frame, scoped to the photographer",
                        cameoId > 0, cameoDetail);
                // Looked up in the client world: this checks the client copy of the server entity
                // placed in step 2.
                Entity e = mc.field_71441_e.func_73045_a(cameoId);
                boolean present = e instanceof EntitySpawnProbe;
                // func_82150_aj is read with watcher slot 14 still holding this player's id, so it
                // answers "invisible to the photographer".
                boolean visibleToViewer = present && !e.func_82150_aj();
                // Watcher slot 14 holds the observer's entity id; an offset id is an observer
                // nobody is, so this asks "invisible to anyone else".
                boolean hiddenFromOthers = false;
                if (present) {
                    EntitySpawnProbe probe = (EntitySpawnProbe) e;
                    probe.func_70096_w().func_75692_b(14, mc.field_71439_g.func_145782_y() + 1000);
                    hiddenFromOthers = probe.func_82150_aj();
                    // Slot 14 is set back to the player's own id so the probe's state is unchanged
                    // for the steps that follow.
                    probe.func_70096_w().func_75692_b(14, mc.field_71439_g.func_145782_y());
                }
                check("a scoped marker shows for its observer and is invisible (no model, shadow or outline) to anyone else",
                        present && visibleToViewer && hiddenFromOthers,
                        "arrived " + present + ", visible to observer " + visibleToViewer
                                + ", hidden from others " + hiddenFromOthers);
                // The 30-tick wait gives the exposure time to remove the marker before step 4
                // checks the server.
                next(30);
                break;
            }

            case 4: // does the exposure destroy the marker from the server's side?
                ServerThreadUtil.addScheduledTask(() -> {
                    Entity e = world().func_73045_a(cameoId);
                    // A null lookup or the dead flag field_70128_L both count as gone, so the
                    // check passes whether the entity is already removed or only marked.
                    cameoGoneOnServer = e == null || e.field_70128_L;
                });
                next(2);
                break;

            case 5: // did the client's copy vanish with it?
                // Passes only if the server reports it gone and the client world no longer knows
                // the id.
                check("the photo placement burns out right after the exposure",
                        cameoGoneOnServer && mc.field_71441_e.func_73045_a(cameoId) == null,
                        "gone on server " + cameoGoneOnServer + ", gone on client "
                                + (mc.field_71441_e.func_73045_a(cameoId) == null));
                // Scheduled here so step 6 can read the far marker two ticks later.
                ServerThreadUtil.addScheduledTask(this::placeFarWithBystander);
                next(2);
                break;

            case 6: // which player does the marker turn toward?
                // The facing check runs two ticks after placement, so the marker has had at least
                // one server tick to turn toward an observer.
                ServerThreadUtil.addScheduledTask(this::checkFacingAndCleanUp);
                next(2);
                break;

            case 7: // report the facing, then run the server-side checks
                check("a scoped marker faces its observer, not a closer bystander",
                        farDetail != null && farDetail.startsWith("ok"), farDetail);
                ServerThreadUtil.addScheduledTask(() -> {
                    try {
                        // The catch turns any throw into a single FAIL line. serverChecks is then
                        // always set, and step 8 cannot poll forever.
                        serverChecks();
                    } catch (Throwable t) {
                        serverChecks = "FAIL server-side checks ran to the end (threw " + t + ")\n";
                    }
                });
                next(5);
                break;

            case 8: { // server-side results arrive as a block
                // Returns without next, so this step keeps polling until serverChecks has been
                // set. serverChecks is assigned once all server checks have run, or once they throw.
                if (serverChecks == null) return;
                for (String line : serverChecks.split("\n")) {
                    if (line.startsWith("PASS ")) passed++;
                    else if (line.startsWith("FAIL ")) failed++;
                    report.add(line);
                }
                next(1);
                break;
            }

            default:
                // Reached after step 8, when step becomes 9.
                finish();
        }
    }

    private WorldServer world() {
        // Dimension 0 of the integrated server, taken freshly on each call.
        return MinecraftServer.func_71276_C().func_71218_a(0);
    }

    private EntityPlayerMP player() {
        // Takes the first entry in the server's player list as the test player; in this
        // single-player world that is the client's own player.
        return (EntityPlayerMP) MinecraftServer.func_71276_C()
                .func_71203_ab().field_72404_b.get(0);
    }

    /** Server thread: place the photo subject and measure where it landed against the aim. */
    private void placeCameo() {
        EntityPlayerMP player = player();
        WorldServer world = world();
        // Eye position is the feet position plus eye height.
        Vec3 eye = Vec3.func_72443_a(player.field_70165_t,
                player.field_70163_u + player.func_70047_e(), player.field_70161_v);
        // Aim along +z, slightly below level.
        Vec3 view = Vec3.func_72443_a(0, -0.12, 1).func_72432_b();
        // A snapshot of the probe ids taken before placement, so the loop below can pick out only
        // a probe created by this call.
        List<Integer> before = probeIds(world);
        boolean ok = PhotoCameo.placeExtraSubject(world, eye, view, player);
        // Only the first new probe found is measured. The method returns right after it, so the
        // "no new marker" text is set only when none appeared.
        for (Object o : world.field_72996_f) {
            if (!(o instanceof EntitySpawnProbe) || before.contains(((Entity) o).func_145782_y()))
                continue;
            EntitySpawnProbe probe = (EntitySpawnProbe) o;
            double dx = probe.field_70165_t - eye.field_72450_a;
            // The probe's y gets 1.6 added, so distance and angle are measured to a point about
            // eye height above its feet, not to the ground it stands on.
            double dy = probe.field_70163_u + 1.6 - eye.field_72448_b;
            double dz = probe.field_70161_v - eye.field_72449_c;
            double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
            // The dot product of the offset with the unit view vector, divided by the distance, is
            // the cosine of the angle off the aim. Example: a probe 30 blocks straight along the
            // view gives cos = 1 and 0 degrees.
            double angle = Math.toDegrees(Math.acos((dx * view.field_72450_a + dy * view.field_72448_b
                    + dz * view.field_72449_c) / dist));
            boolean scoped = probe.scopedObserverId() == player.func_145782_y();
            cameoDetail = String.format(Locale.ROOT,
                    "placed %s, %.1f blocks out, %.1f degrees off the aim, scoped to photographer %s",
                    ok, dist, angle, scoped);
            // cameoId is only published when placement returned true, the probe is scoped to this
            // player, it lies 15 to 45 blocks out and is at most 30 degrees off the aim. Otherwise
            // it stays -1 and step 3 fails using cameoDetail.
            if (ok && scoped && dist >= 15 && dist <= 45 && angle <= 30) cameoId = probe.func_145782_y();
            return;
        }
        cameoDetail = "placed " + ok + ", but no new marker in the world";
    }

    /**
     * Server thread: a far marker for the facing check, with a bystander fake player
     * standing 10 blocks beyond it. The marker must face the test player, not the bystander
     * that stands nearer to it.
     */
    private void placeFarWithBystander() {
        EntityPlayerMP player = player();
        WorldServer world = world();
        EntitySpawnProbe far = null;
        // Up to 20 attempts, stopping at the first marker placed; null after 20 means no spot was
        // found.
        for (int i = 0; i < 20 && far == null; i++) far = ProbeDirector.placeFar(player, true);
        if (far == null) {
            farDetail = "no far marker could be placed";
            return;
        }
        farId = far.func_145782_y();
        bystander = FakePlayerFactory.get(world, new GameProfile(
                UUID.fromString("00000000-0000-4000-8000-0000000b7b70"), "[ProbeBystander]"));
        // 10 blocks past the marker, on the side away from the player.
        double dx = far.field_70165_t - player.field_70165_t;
        // Only horizontal offsets are used; the bystander takes the marker's height.
        double dz = far.field_70161_v - player.field_70161_v;
        double d = Math.sqrt(dx * dx + dz * dz);
        // Moves from the marker by 10 blocks along the unit player-to-marker direction. Example:
        // the marker 30 east and 40 south of the player gives d = 50, so the bystander stands 6
        // further east and 8 further south, nearer the marker than the player is.
        bystander.func_70107_b(far.field_70165_t + dx / d * 10, far.field_70163_u,
                far.field_70161_v + dz / d * 10);
        // Added to the world's field_73010_i list, which is where checkFacingAndCleanUp removes it
        // from again.
        world.field_73010_i.add(bystander);
    }

    /** Server thread: which player it turned toward, then take the test entities back out. */
    private void checkFacingAndCleanUp() {
        WorldServer world = world();
        EntityPlayerMP player = player();
        // The bystander is removed first, before any early return, so it never stays in the world
        // after this step.
        if (bystander != null) world.field_73010_i.remove(bystander);
        // A non-null farDetail here can only be the failure text from placeFarWithBystander, so
        // there is no marker to read.
        if (farDetail != null) return; // placement already failed
        Entity e = world.func_73045_a(farId);
        if (!(e instanceof EntitySpawnProbe) || e.field_70128_L) {
            farDetail = "the far marker was gone before it could be read";
            return;
        }
        EntitySpawnProbe probe = (EntitySpawnProbe) e;
        float toPlayer = yawToward(probe, player.field_70165_t, player.field_70161_v);
        float toBystander = yawToward(probe, bystander.field_70165_t, bystander.field_70161_v);
        // func_76142_g wraps the difference so that headings on either side of ±180 compare as
        // close. Without it, 179 and -179 would look 358 degrees apart instead of 2.
        float offPlayer = Math.abs(MathHelper.func_76142_g(probe.field_70759_as - toPlayer));
        float offBystander = Math.abs(MathHelper.func_76142_g(probe.field_70759_as - toBystander));
        // Within 5 degrees of the player counts as "ok". The bystander angle and both distances
        // are only reported, not tested.
        farDetail = String.format(Locale.ROOT,
                "%s: %.1f degrees off the observer (entity id %d), %.1f off the bystander (%.0f vs %.0f blocks away)",
                offPlayer < 5 ? "ok" : "wrong", offPlayer, player.func_145782_y(),
                offBystander, probe.func_70032_d(player), probe.func_70032_d(bystander));
        // The far marker is removed after it is read, so it cannot affect the later server checks.
        probe.func_70106_y();
    }

    private static float yawToward(Entity m, double x, double z) {
        // Converts atan2's angle from +x into the yaw convention used by field_70759_as. Example:
        // a target straight along +z gives atan2 = 90 degrees, minus 90 = 0.
        return (float) Math.toDegrees(Math.atan2(z - m.field_70161_v, x - m.field_70165_t)) - 90f;
    }

    /** Server thread: persistence, placement, permission and weighting checks. */
    private void serverChecks() {
        StringBuilder out = new StringBuilder();
        WorldServer world = world();
        EntityPlayerMP player = player();

        // Never written to disk: a new probe refuses the save, and one forged from an old
        // save reads back dead and hidden.
        EntitySpawnProbe fresh = new EntitySpawnProbe(world);
        fresh.func_70012_b(player.field_70165_t, player.field_70163_u, player.field_70161_v, 0, 0);
        // func_70039_c returns whether the entity wrote itself into the tag; false means it
        // declines to be saved.
        boolean wrote = fresh.func_70039_c(new NBTTagCompound());
        NBTTagCompound anOldSave = new NBTTagCompound();
        // Writes the probe's data directly, bypassing the refusal, then adds the "id" key so
        // EntityList can rebuild it as if it came from an old save.
        fresh.func_70109_d(anOldSave);
        anOldSave.func_74778_a("id", EntityList.func_75621_b(fresh));
        Entity loaded = EntityList.func_75615_a(anOldSave, world);
        line(out, "a marker is never written to disk, and one read from an old save arrives hidden and ends",
                !wrote && loaded instanceof EntitySpawnProbe
                        && loaded.field_70128_L && loaded.func_82150_aj(),
                "saved " + wrote + ", reread " + (loaded == null ? "null"
                        : "dead " + loaded.field_70128_L + ", hidden " + loaded.func_82150_aj()));

        // Far out, where nothing is loaded, a placement must neither succeed nor load the
        // chunk it would stand in.
        FakePlayer operator = FakePlayerFactory.get(world, new GameProfile(
                UUID.fromString("00000000-0000-4000-8000-0000000b7b71"), "[ProbeOperator]"));
        int farX = 480_000;
        int farZ = 480_000;
        operator.func_70012_b(farX + 0.5, 70, farZ + 0.5, 0, 0);
        // Chunk coordinates of the spot 24 blocks along +z, where placeAhead should land. Example:
        // 480000 >> 4 = 30000 and 480024 >> 4 = 30001.
        boolean had = world.func_72863_F().func_73149_a(farX >> 4, (farZ + 24) >> 4);
        // The operator is a fake player with nothing loaded around it; placement must return null
        // there.
        EntitySpawnProbe unloaded = ProbeDirector.placeAhead(operator, 24.0);
        // Checked again after placement to see whether the placement loaded that chunk.
        boolean reached = world.func_72863_F().func_73149_a(farX >> 4, (farZ + 24) >> 4);
        line(out, "placement in a chunk that is not loaded finds no spot and loads nothing",
                !had && unloaded == null && !reached,
                "loaded before " + had + ", placed " + (unloaded != null) + ", loaded after " + reached);

        // A water pool ahead of the operator, dry ground behind.
        int x = MathHelper.func_76128_c(player.field_70165_t) + 20;
        int z = MathHelper.func_76128_c(player.field_70161_v);
        // One below the height value, so ground is the top block and the pool replaces the surface
        // itself.
        int ground = world.func_72825_h(x, z) - 1;
        // A 5 by 5 pool two blocks deep, 10 to 14 blocks along +z, so a 12-block placement lands
        // near its middle.
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = 10; dz <= 14; dz++) {
                world.func_147449_b(x + dx, ground, z + dz, Blocks.field_150355_j);
                world.func_147449_b(x + dx, ground - 1, z + dz, Blocks.field_150355_j);
            }
        }
        operator.func_70012_b(x + 0.5, ground + 1.0, z + 0.5, 0, 0); // facing +z, into the water
        EntitySpawnProbe drowned = ProbeDirector.placeAhead(operator, 12.0);
        operator.func_70012_b(x + 0.5, ground + 1.0, z + 0.5, 180, 0); // about face, dry land behind
        // The same spot turned round, where the surface is untouched, so a failure here means
        // placement itself is refused, not the spot.
        EntitySpawnProbe held = ProbeDirector.placeAhead(operator, 12.0);
        line(out, "a marker never stands in liquid, while dry ground next to it still takes one",
                drowned == null && held != null, "into the pool " + (drowned != null)
                        + ", onto dry ground " + (held != null));
        // The dry-land marker is removed so it does not count in later checks.
        if (held != null) held.func_70106_y();

        // The maintenance command's permission: refused to a command block, granted to the
        // console.
        String saved = WikiStatsConfig.maintenanceOperator;
        try {
            WikiStatsConfig.maintenanceOperator = "SomeMaintainer";
            CommandWikiSync sync = new CommandWikiSync();
            // func_145993_a of a bare command block tile is passed as the command sender; it must
            // be refused.
            boolean anonymously = sync.func_71519_b(new TileEntityCommandBlock().func_145993_a());
            // The server itself is passed as the console sender; it must be granted.
            boolean asConsole = sync.func_71519_b(MinecraftServer.func_71276_C());
            line(out, "a command block gets no maintenance pass; the console does",
                    !anonymously && asConsole,
                    "command block " + anonymously + ", console " + asConsole);
        } finally {
            WikiStatsConfig.maintenanceOperator = saved;
        }

        // Each of these writes its own PASS/FAIL lines to out. serverChecks is assigned only after
        // all of them return.
        weightChecks(out, world, player);
        acousticChecks(out, world, player);
        stormChecks(out, world, player);
        serverChecks = out.toString();
    }

    /**
     * Sampling weight from legacy terrain and from calibration references built and lit near
     * the player.
     */
    private void weightChecks(StringBuilder out, WorldServer world, EntityPlayerMP player) {
        // The global arming flag is saved and restored in finally, because the checks below switch
        // it both ways.
        boolean before = WikiStatsConfig.backgroundSampling;
        int px = MathHelper.func_76128_c(player.field_70165_t);
        int pz = MathHelper.func_76128_c(player.field_70161_v);
        Chunk chunk = world.func_72938_d(px, pz);
        // The chunk's live biome array: filling it changes the biome the weight sees right away.
        // The clone is the copy used to restore it.
        byte[] biomes = chunk.func_76605_m();
        byte[] saved = biomes.clone();
        try {
            // legacy terrain under the player
            double plain = SampleScheduler.weightForTest(world, player);
            java.util.Arrays.fill(biomes, (byte) BetaBiomes.of(BetaBiome.Kind.FOREST).field_76756_M);
            // Filling every column with the FOREST biome of the beta set makes the player stand on
            // legacy terrain. The expected weight goes from 1.0 to 1.2.
            double legacy = SampleScheduler.weightForTest(world, player);
            // Restored at once, so the reference measurements below start from plain terrain.
            System.arraycopy(saved, 0, biomes, 0, saved.length);
            line(out, "legacy terrain samples a little heavier",
                    plain == 1.0 && Math.abs(legacy - 1.2) < 1e-9,
                    String.format(Locale.ROOT, "weight %.2f, on legacy terrain %.2f", plain, legacy));

            // unarmed: nothing counts
            WikiStatsConfig.backgroundSampling = false;
            // Built and lit while unarmed; the count must then be 0.
            int[] dead = buildReference(world, px - 10, pz, true);
            light(world, player, dead);
            int unarmedCount = ReferenceSites.countForTest(world);

            WikiStatsConfig.backgroundSampling = true;
            // The unarmed fire is put out and relit with sampling armed, so the same site now gets
            // a chance to count.
            putOut(world, dead);
            light(world, player, dead);
            // one with a side left open, which must not count, and a second whole one
            int[] shielded = buildReference(world, px - 10, pz + 6, false);
            light(world, player, shielded);
            int[] live = buildReference(world, px - 10, pz - 6, true);
            light(world, player, live);
            int armedCount = ReferenceSites.countForTest(world);
            double near = SampleScheduler.weightForTest(world, player);
            java.util.Arrays.fill(biomes, (byte) BetaBiomes.of(BetaBiome.Kind.FOREST).field_76756_M);
            // Legacy terrain and references together: the expected 1.68 equals 1.2 times 1.4.
            double both = SampleScheduler.weightForTest(world, player);
            System.arraycopy(saved, 0, biomes, 0, saved.length);

            // both whole references go out again
            putOut(world, dead);
            putOut(world, live);
            double afterOut = SampleScheduler.weightForTest(world, player);
            int afterCount = ReferenceSites.countForTest(world);
            line(out, "a calibration reference counts once lit whole (armed only), two count once, and it is forgotten once out",
                    unarmedCount == 0 && armedCount == 2
                            && Math.abs(near - 1.4) < 1e-9 && Math.abs(both - 1.68) < 1e-9
                            && afterOut == 1.0 && afterCount == 0,
                    String.format(Locale.ROOT, "unarmed %d recorded; armed %d of 3 (one incomplete),"
                                    + " weight %.2f, with legacy terrain %.2f, after both went out %.2f with %d left",
                            unarmedCount, armedCount, near, both, afterOut, afterCount));
        } finally {
            // Restored again here so that a throw between a fill and its restore cannot leave the
            // chunk changed.
            System.arraycopy(saved, 0, biomes, 0, saved.length);
            WikiStatsConfig.backgroundSampling = before;
        }
    }

    private void acousticChecks(StringBuilder out, WorldServer world, EntityPlayerMP player) {
        boolean before = WikiStatsConfig.backgroundSampling;
        int px = MathHelper.func_76128_c(player.field_70165_t);
        int pz = MathHelper.func_76128_c(player.field_70161_v);
        // Placed on the surface 8 blocks east of the player; "away" is 3 blocks further south, at
        // its own surface height.
        int[] near = {px + 8, world.func_72825_h(px + 8, pz), pz};
        int[] away = {px + 8, world.func_72825_h(px + 8, pz + 3), pz + 3};
        try {
            // two jukeboxes near the player
            world.func_147449_b(near[0], near[1], near[2], Blocks.field_150421_aI);
            world.func_147449_b(away[0], away[1], away[2], Blocks.field_150421_aI);

            // With sampling unarmed, the disc in the near box must leave the weight at 1.0.
            WikiStatsConfig.backgroundSampling = false;
            play(world, player, near, Items.field_151086_cn);
            double silenced = SampleScheduler.weightForTest(world, player);
            // Ejected before arming so the next play starts a new insert.
            eject(world, near);

            WikiStatsConfig.backgroundSampling = true;
            // another disc in the second box, then track 11 in the first, then taken out
            play(world, player, away, Items.field_151096_cd);
            double remote = SampleScheduler.weightForTest(world, player);
            // Track 11 in the near box, now armed, must give 1.5.
            play(world, player, near, Items.field_151086_cn);
            double inRange = SampleScheduler.weightForTest(world, player);
            eject(world, near);
            // Once ejected, the weight must go back to 1.0.
            double out1 = SampleScheduler.weightForTest(world, player);
            // back in, then the clock turned partway and then past the window
            play(world, player, near, Items.field_151086_cn);
            AcousticReferences.ageForTest(1_620L); // 81 s
            double stillFresh = SampleScheduler.weightForTest(world, player);
            // Ages by the window length the class reports itself; the expected 1.0 afterwards
            // shows the boost has lapsed.
            AcousticReferences.ageForTest(AcousticReferences.windowTicksForTest());
            double forgotten = SampleScheduler.weightForTest(world, player);
            line(out, "track 11 in a jukebox near the player samples heavier for two minutes from when it goes in (armed only), not another disc, not once out or over",
                    silenced == 1.0 && remote == 1.0 && Math.abs(inRange - 1.5) < 1e-9 && out1 == 1.0
                            && Math.abs(stillFresh - 1.5) < 1e-9 && forgotten == 1.0,
                    String.format(Locale.ROOT, "unarmed %.2f, track 13 %.2f, track 11 %.2f,"
                                    + " taken out %.2f, 81 s in %.2f, after two minutes %.2f",
                            silenced, remote, inRange, out1, stillFresh, forgotten));
        } finally {
            // Both boxes are ejected and then cleared to air, and the flag is restored, whether or
            // not a check threw.
            eject(world, near);
            eject(world, away);
            world.func_147468_f(near[0], near[1], near[2]);
            world.func_147468_f(away[0], away[1], away[2]);
            WikiStatsConfig.backgroundSampling = before;
        }
    }

    private void stormChecks(StringBuilder out, WorldServer world, EntityPlayerMP player) {
        int px = MathHelper.func_76128_c(player.field_70165_t);
        int pz = MathHelper.func_76128_c(player.field_70161_v);
        Chunk chunk = world.func_72938_d(px, pz);
        // Only a copy is kept; the live array is fetched again each time the biome is changed.
        byte[] saved = chunk.func_76605_m().clone();
        // Rain and thunder flags are saved and put back in finally; the strengths are then set to
        // 0 or 1 to match those flags.
        boolean wasRaining = world.func_72912_H().func_76059_o();
        boolean wasThundering = world.func_72912_H().func_76061_m();
        try {
            weather(world, false);
            // Calm weather over the field_76772_c biome must give 1.0.
            java.util.Arrays.fill(chunk.func_76605_m(), (byte) BiomeGenBase.field_76772_c.field_76756_M);
            double calm = SampleScheduler.weightForTest(world, player);

            weather(world, true);
            double plainStorm = SampleScheduler.weightForTest(world, player);
            // The same storm is measured over three biomes; each must give 1.2.
            java.util.Arrays.fill(chunk.func_76605_m(), (byte) BiomeGenBase.field_76769_d.field_76756_M);
            double desert = SampleScheduler.weightForTest(world, player);
            java.util.Arrays.fill(chunk.func_76605_m(), (byte) BiomeGenBase.field_76774_n.field_76756_M);
            double freezing = SampleScheduler.weightForTest(world, player);
            line(out, "a thunderstorm samples heavier for every player in the Overworld,"
                            + " the desert's sandstorm included",
                    calm == 1.0 && Math.abs(plainStorm - 1.2) < 1e-9
                            && Math.abs(desert - 1.2) < 1e-9 && Math.abs(freezing - 1.2) < 1e-9,
                    String.format(Locale.ROOT, "calm plains %.2f, thunder over plains %.2f,"
                                    + " desert %.2f, ice plains %.2f",
                            calm, plainStorm, desert, freezing));
        } finally {
            System.arraycopy(saved, 0, chunk.func_76605_m(), 0, saved.length);
            world.func_72912_H().func_76084_b(wasRaining);
            world.func_72912_H().func_76069_a(wasThundering);
            world.func_72894_k(wasRaining ? 1f : 0f);
            world.func_147442_i(wasThundering ? 1f : 0f);
        }
    }

    private static void weather(WorldServer world, boolean storm) {
        // Both the flags and the visible strengths are set, so a storm counts by either reading.
        world.func_72912_H().func_76084_b(storm);
        world.func_72912_H().func_76069_a(storm);
        world.func_72894_k(storm ? 1f : 0f);
        world.func_147442_i(storm ? 1f : 0f);
    }

    /** Uses a disc on a jukebox the way the player would. */
    private static void play(WorldServer world, EntityPlayerMP player, int[] box, Item disc) {
        // Uses the disc item on the block's top face with the player as user, going through the
        // same item-use path as a click.
        new ItemStack(disc).func_77943_a(player, world, box[0], box[1], box[2], 1, 0.5f, 1, 0.5f);
    }

    private static void eject(WorldServer world, int[] box) {
        // Runs only if the block there is still a jukebox, so calling it after the block is
        // cleared does nothing.
        if (world.func_147439_a(box[0], box[1], box[2]) == Blocks.field_150421_aI)
            ((BlockJukebox) (Object) Blocks.field_150421_aI).func_149925_e(world, box[0], box[1], box[2]);
    }

    /**
     * Builds a reference site on the surface: a 3x3 pad with a netherrack core on top and
     * standing torches on three sides of it, plus the fourth when {@code wholeShell}.
     */
    private static int[] buildReference(WorldServer world, int x, int z, boolean wholeShell) {
        // y is the first block above the surface; the pad replaces it, and the core and torches go
        // one higher.
        int y = world.func_72825_h(x, z);
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++)
            world.func_147449_b(x + dx, y, z + dz, Blocks.field_150340_R);
        world.func_147449_b(x, y + 1, z, Blocks.field_150424_aL);
        // Torches to the east, west and south of the core; the north one is added only for a whole
        // shell.
        world.func_147465_d(x + 1, y + 1, z, Blocks.field_150429_aA, 5, 3);
        world.func_147465_d(x - 1, y + 1, z, Blocks.field_150429_aA, 5, 3);
        world.func_147465_d(x, y + 1, z + 1, Blocks.field_150429_aA, 5, 3);
        if (wholeShell) world.func_147465_d(x, y + 1, z - 1, Blocks.field_150429_aA, 5, 3);
        // The core's coordinates are returned so light() and putOut() can find it.
        return new int[] { x, y + 1, z }; // the netherrack core
    }

    /** Lights the core from above with flint and steel, as a player would. */
    private static void light(WorldServer world, EntityPlayerMP player, int[] lamp) {
        // Uses flint and steel on the core's top face with the player as user, which sets fire on
        // the block above it.
        new ItemStack(Items.field_151033_d).func_77943_a(player, world, lamp[0], lamp[1], lamp[2], 1, 0.5f, 1, 0.5f);
    }

    /** Clears the fire on top of the core. */
    private static void putOut(WorldServer world, int[] lamp) {
        // The fire sits one block above the core, so that block is set to air.
        world.func_147468_f(lamp[0], lamp[1] + 1, lamp[2]);
    }

    private static List<Integer> probeIds(WorldServer world) {
        List<Integer> ids = new ArrayList<>();
        // Ids of every loaded probe, used as the before-placement snapshot in placeCameo.
        for (Object o : world.field_72996_f)
            if (o instanceof EntitySpawnProbe) ids.add(((Entity) o).func_145782_y());
        return ids;
    }

    private static void line(StringBuilder out, String what, boolean ok, String detail) {
        // Server-thread version of check(): it only appends text, and step 8 counts the result
        // from the "PASS " or "FAIL " prefix.
        out.append(ok ? "PASS " : "FAIL ").append(what).append(" (").append(detail).append(")\n");
    }

    /**
     * Client-thread counterpart of line(): it counts the result at once and adds the line to the
     * report.
     */
    private void check(String what, boolean ok, String detail) {
        if (ok) passed++;
        else failed++;
        report.add((ok ? "PASS " : "FAIL ") + what + " (" + detail + ")");
    }

    private void next(int waitTicks) {
        step++;
        // The step changes at once; the new step runs only after waitTicks ticks have been
        // skipped.
        wait = waitTicks;
    }

    private void finish() {
        // Set first, so later ticks do nothing even if the write or the quit below throws.
        step = -1;
        // Inserted at index 0 so the summary is the first line of the report.
        report.add(0, "RESULT: " + passed + " passed, " + failed + " failed");
        try {
            // Written as UTF-8 into the game directory, replacing an earlier report. If writing
            // fails the report is lost, but the marker is still removed and the game still quits.
            PrintWriter out = new PrintWriter(new OutputStreamWriter(
                    new FileOutputStream(new File(mc.field_71412_D, REPORT)), "UTF-8"));
            for (String line : report) out.println(line);
            out.close();
        } catch (Exception ignored) {
        }
        // If the marker cannot be deleted now, the JVM deletes it on exit, so the next launch does
        // not start the test again.
        if (!marker.delete()) marker.deleteOnExit();
        mc.func_71400_g();
    }
}

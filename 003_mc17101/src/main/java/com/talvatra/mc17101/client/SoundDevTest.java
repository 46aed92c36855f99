/*
 * Runs a scripted hearing test of the mod's sounds on the client, only when a marker file is
 * present in the game folder. registerIfRequested puts one instance on both event buses.
 * onClientTick then drives advance one step at a time, while onSound records each final sound into
 * heard, tagged with the current phase. World actions go through server to the server thread. The
 * first of them stores the player's block position in px, py and pz, and later client-side checks
 * measure every expected sound from that position. Every check appends a PASS or FAIL line. finish
 * restores the changed settings, writes the report, deletes the marker and calls mc.func_71400_g.
 */
package com.talvatra.mc17101.client;

import com.talvatra.mc17101.client.sound.BetaSoundHandler;
import com.talvatra.mc17101.client.sound.CaveAmbientMixer;
import com.talvatra.mc17101.core.config.ModConfig;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.gtnewhorizon.gtnhlib.util.ServerThreadUtil;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.eventhandler.EventPriority;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;
import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.block.Block;
import net.minecraft.block.material.Material;
import net.minecraft.client.Minecraft;
import net.minecraft.client.audio.ISound;
import net.minecraft.client.audio.PositionedSoundRecord;
import net.minecraft.client.audio.SoundEventAccessorComposite;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.entity.item.EntityEnderPearl;
import net.minecraft.entity.item.EntityFireworkRocket;
import net.minecraft.entity.monster.EntitySkeleton;
import net.minecraft.entity.monster.EntitySlime;
import net.minecraft.entity.monster.EntityZombie;
import net.minecraft.entity.passive.EntityCow;
import net.minecraft.entity.passive.EntityPig;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.entity.projectile.EntityArrow;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.ItemDoor;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.DamageSource;
import net.minecraft.util.MathHelper;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.Vec3;
import net.minecraft.world.EnumDifficulty;
import net.minecraft.world.WorldServer;
import net.minecraft.world.WorldSettings;
import net.minecraft.world.WorldType;
import net.minecraftforge.client.event.sound.PlaySoundEvent17;
import net.minecraftforge.common.MinecraftForge;

import paulscode.sound.SoundSystemConfig;

/**
 * Automated hearing test for BTB's gameplay sounds.
 * <p>
 * Runs only when btb_sound_devtest.txt exists in the game folder. It creates a
 * test world by itself, records every sound played through PlaySoundEvent17 and
 * checks what plays where around the player, while the server thread performs
 * the real actions: a player shooting, an arrow hitting the ground, an
 * explosion, doors, mobs being hurt.
 * <p>
 * The report is written to btb_sound_report.txt in the game folder.
 */
@SideOnly(Side.CLIENT)
public final class SoundDevTest {

    /**
     * Looked up by registerIfRequested and deleted by finish, so the test runs again only if the
     * file is created again.
     */
    private static final String MARKER = "btb_sound_devtest.txt";
    private static final String REPORT = "btb_sound_report.txt";
    /**
     * Used both as the world's folder name and as its display name when case 0 creates it.
     */
    private static final String WORLD = "btbsoundtest";

    private final Minecraft mc = Minecraft.func_71410_x();
    private final File marker;

    /**
     * Only the client thread touches this list: the exception handler in onClientTick and finish,
     * which moves lines into it and puts the RESULT line first.
     */
    private final List<String> report = new ArrayList<String>();
    /**
     * Copy-on-write, because two threads append to it. server tasks add exception traces,
     * lavaMeetsWater runs check on the server thread, and the client thread runs all other checks.
     */
    private final List<String> lines = new CopyOnWriteArrayList<String>();
    /**
     * onSound appends to this list while the checks iterate over it. Copy-on-write lets each loop
     * walk a fixed snapshot without locking.
     */
    private final List<Heard> heard = new CopyOnWriteArrayList<Heard>();
    /**
     * Volatile because the client thread changes it before scheduling each server action, and
     * onSound stamps every recorded sound with whatever value it holds at that moment. A sound
     * that plays late is therefore filed under the phase that is current when it is heard, so the
     * waits passed to next must cover each action's sounds.
     */
    private volatile String phase = "setup";
    /**
     * Case index for advance. onSound records nothing until this reaches 2, which leaves out menu
     * and world-loading sounds. finish sets it to -1, and onClientTick then ignores every later
     * tick.
     */
    private int step;
    /**
     * Ticks that onClientTick skips before calling advance again; set by next and by the polling
     * cases 3 and 4.
     */
    private int wait;
    /**
     * Counts ticks spent on the main menu; it is never reset, so the 40 ticks need not be
     * consecutive.
     */
    private int menuTicks;
    /**
     * Redstone changes done in case 3. An even count powers the doors and an odd one unpowers
     * them, so four toggles give on, off, on, off.
     */
    private int toggles;
    /**
     * Right-clicks made in case 4: 0 before any, 2 once the door has been opened and closed.
     */
    private int handToggles;
    /**
     * Counted inside the synchronized check, because both threads can pass results.
     */
    private int passed;
    private int failed;

    /** the config values are restored when the test ends */
    private boolean bowBefore, explosionBefore, hurtBefore, footstepsBefore, mobsBefore;
    /**
     * Stays null until case 1 saves it. finish restores the difficulty only when it is set, so a
     * failure before case 1 leaves the difficulty as it was.
     */
    private EnumDifficulty difficultyBefore;

    /** the player's block position, set on the server thread */
    private volatile int px, py, pz;

    /**
     * One recorded sound: the phase when it was heard, the requested event name, the final
     * resource location as "domain:path" text (for example "mc17101:bow.old"), and its position.
     */
    private static final class Heard {

        final String phase, name, location;
        final float x, y, z;

        Heard(String phase, String name, String location, float x, float y, float z) {
            this.phase = phase;
            this.name = name;
            this.location = location;
            this.x = x;
            this.y = y;
            this.z = z;
        }

        /**
         * Compares squared distances, so no square root is needed; the bound is inclusive.
         * Example: a sound at (4.5, 0.5, 4.5) checked against (4.5, 0.5, 5.5) with maxDist 1.5
         * gives 1 ≤ 2.25, which counts as near.
         */
        boolean near(double cx, double cy, double cz, double maxDist) {
            double dx = x - cx, dy = y - cy, dz = z - cz;
            return dx * dx + dy * dy + dz * dz <= maxDist * maxDist;
        }

        @Override
        public String toString() {
            // Floors each coordinate instead of casting, so a sound at x = -0.5 prints as -1 and
            // not 0. phase() uses this text in failure details.
            return location + "@" + (int) Math.floor(x) + "," + (int) Math.floor(y) + "," + (int) Math.floor(z);
        }
    }

    /**
     * Instances are created only by registerIfRequested, once the marker file has been found.
     */
    private SoundDevTest(File marker) {
        this.marker = marker;
    }

    /**
     * Does nothing unless the marker is a regular file in the game folder. The same instance goes
     * on the FML bus, which carries the tick events, and on the Forge bus, which carries the sound
     * events, so both handlers share one state.
     */
    public static void registerIfRequested() {
        File marker = new File(Minecraft.func_71410_x().field_71412_D, MARKER);
        if (!marker.isFile()) {
            return;
        }
        SoundDevTest test = new SoundDevTest(marker);
        FMLCommonHandler.instance().bus().register(test);
        MinecraftForge.EVENT_BUS.register(test);
    }

    /**
     * Lowest priority lets higher-priority handlers replace or silence the sound first, so the
     * recorded location is the final one. A null result, meaning the sound was silenced, is not
     * recorded.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onSound(PlaySoundEvent17 event) {
        if (step < 2 || event.result == null) {
            return;
        }
        ISound sound = event.result;
        // Records the resolved location of the result, so a handler that swapped the sound shows
        // the new location even though event.name still holds the requested name.
        heard.add(new Heard(phase, event.name, String.valueOf(sound.func_147650_b()),
                sound.func_147649_g(), sound.func_147654_h(), sound.func_147651_i()));
    }

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // Acts only at the end of each client tick. A negative step means finish has already run.
        if (event.phase != TickEvent.Phase.END || step < 0) {
            return;
        }
        // With next(20), advance is skipped for 20 ticks and runs again on the 21st.
        if (wait > 0) {
            wait--;
            return;
        }
        // Any throwable from advance, including an error thrown by a check, goes into the report
        // with its stack trace. The test then ends through finish, so the config is still restored
        // and the report is still written.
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

    /**
     * A state machine with one case per step. Polling cases return without calling next and run
     * again on a later tick. Action cases set phase before scheduling the server task, so the
     * sounds the task causes are filed under that phase. They then call next with enough ticks for
     * those sounds to arrive. Step 17 and beyond reach the default case, which ends the test.
     */
    private void advance() {
        switch (step) {
            case 0: {
                // the main menu needs a moment to build
                if (!(mc.field_71462_r instanceof GuiMainMenu) || ++menuTicks < 40) {
                    // Because of the short-circuit, menuTicks only increases while the main menu
                    // is showing.
                    return;
                }
                // A fixed seed and a fixed world type give the same terrain on every run, so
                // blocks placed at offsets from the player find the same ground.
                mc.func_71371_a(WORLD, WORLD, new WorldSettings(7373L, WorldSettings.GameType.CREATIVE,
                        false, false, WorldType.field_77138_c).func_77166_b());
                // next(0) moves to case 1 on the next tick; case 1 then polls until the world has
                // loaded.
                next(0);
                break;
            }
            case 1: {
                // Waits until the world and the player both exist and no screen is open, which
                // means the world is playable.
                if (mc.field_71441_e == null || mc.field_71439_g == null || mc.field_71462_r != null) {
                    return;
                }
                // no mobs, no fire spread, a clear and fixed day
                for (String cmd : new String[] {"/gamerule doMobSpawning false", "/time set 6000",
                        "/weather clear 1000000", "/gamerule doDaylightCycle false", "/gamerule doFireTick false"}) {
                    // Sent through the client player, so each runs as if the player had typed it.
                    mc.field_71439_g.func_71165_d(cmd);
                }
                // remember and force the classic settings so the test passes on default configs
                bowBefore = ModConfig.classicBowSoundsEnabled;
                explosionBefore = ModConfig.classicExplosionSoundEnabled;
                ModConfig.classicBowSoundsEnabled = true;
                ModConfig.classicExplosionSoundEnabled = true;
                hurtBefore = ModConfig.classicHurtSoundEnabled;
                footstepsBefore = ModConfig.classicFootstepsEnabled;
                mobsBefore = ModConfig.classicMobSoundsEnabled;
                // The three Beta values are saved just above; saving them after this call would
                // record true and leave the options on after finish.
                setBeta(true);
                // normal difficulty, restored when the test ends
                difficultyBefore = mc.field_71474_y.field_74318_M;
                mc.field_71474_y.field_74318_M = EnumDifficulty.NORMAL;
                // Runs at once on this tick, before any world action; the 40-tick wait then lets
                // the world and the commands settle.
                staticChecks();
                next(40);
                break;
            }
            case 2: {
                // the Beta sounds are ON: play every sound at the player's position and
                // check it comes back swapped, at the same place
                betaSwaps();
                phase = "doors";
                // Setting "doors" here also covers any sounds from building; checkDoors keeps only
                // names starting with random.door.
                server(this::buildDoors);
                next(20);
                break;
            }
            case 3: {
                // Each pass schedules one toggle and waits 15 ticks, so each door state change has
                // time to sound before the next.
                if (toggles < 4) {
                    final boolean power = toggles % 2 == 0;
                    server(() -> powerDoors(power));
                    toggles++;
                    wait = 15;
                    return;
                }
                // After the fourth toggle and its 15-tick wait, a further 5 ticks pass before case
                // 4.
                next(5);
                break;
            }
            case 4: {
                if (handToggles == 0) {
                    // Runs on the first visit only, while phase is still "doors"; the "hand" phase
                    // set just below would hide these sounds.
                    checkDoors();
                }
                if (handToggles < 2) {
                    // two right-clicks on the door: open, then close
                    phase = "hand";
                    // Right-clicks the door's lower block at px+4, py, pz+4. The hit point lies on
                    // the face at x = px+5, half a block up and centred in z.
                    mc.field_71442_b.func_78760_a(mc.field_71439_g, mc.field_71441_e, mc.field_71439_g.func_70694_bm(),
                            px + 4, py, pz + 4, 5, Vec3.func_72443_a(px + 5.0, py + 0.5, pz + 4.5));
                    handToggles++;
                    wait = 15;
                    return;
                }
                // Runs after the second click's 15-tick wait, so both hand sounds have been
                // recorded.
                checkHandAndFallback();
                phase = "bow";
                // Only the bow phase starts here; the delayed checks for it run in case 16.
                server(this::playerShot);
                next(30);
                break;
            }
            case 5: {
                phase = "snowball";
                server(this::snowball);
                next(20);
                break;
            }
            case 6: {
                phase = "skeleton";
                server(this::skeletonShot);
                next(40);
                break;
            }
            case 7: {
                phase = "explosion";
                server(this::explosion);
                next(20);
                break;
            }
            case 8: {
                phase = "bed";
                server(this::placeBed);
                next(15);
                break;
            }
            case 9: {
                phase = "doorplace";
                server(this::placeDoor);
                next(15);
                break;
            }
            case 10: {
                phase = "pearl";
                server(this::pearl);
                next(30);
                break;
            }
            case 11: {
                phase = "trail";
                // The teleport and the launch run in the same server task, so the player is back
                // at px, py, pz before the rocket is spawned at px-8, pz+8.
                server(() -> {
                    // back to the starting spot before launching
                    player().func_70634_a(px + 0.5, py, pz + 0.5);
                    firework(true, px - 8, pz + 8);
                });
                next(60);
                break;
            }
            case 12: {
                phase = "plain";
                // Launched at px-8, pz-8, a different spot from the trail rocket; the two are told
                // apart by phase, not by position.
                server(() -> firework(false, px - 8, pz - 8));
                next(60);
                break;
            }
            case 13: {
                phase = "lavaair";
                server(this::lavaInAir);
                // The 100-tick wait gives the lava placed in the air time to flow before
                // lavaMeetsWater counts the lava blocks.
                next(100);
                break;
            }
            case 14: {
                phase = "lavamix";
                server(this::lavaMeetsWater);
                next(60);
                break;
            }
            case 15: {
                phase = "betamobs";
                server(this::betaMobs);
                next(30);
                break;
            }
            case 16: {
                phase = "done";
                // All delayed checks read heard at this point; anything heard after phase "done"
                // is not examined.
                checkEverything();
                next(5);
                break;
            }
            default: {
                // Reached at step 17, after case 16's 5-tick wait.
                finish();
            }
        }
    }

    /**
     * Synchronous checks that need no action in the world.
     */
    private void staticChecks() {
        // Compares the anvil's step sound name, then two blocks' sound types by identity against
        // shared Block constants.
        check("anvil footsteps are stone", "step.stone".equals(Blocks.field_150467_bQ.field_149762_H.func_150498_e()), "");
        check("hoppers sound like metal", Blocks.field_150438_bZ.field_149762_H == Block.field_149777_j, "");
        check("beds sound like cloth", Blocks.field_150324_C.field_149762_H == Block.field_149775_l, "");
        // The detail reports the actual channel count, so a failing run shows how far short it
        // was.
        check("at least 12 streaming channels", SoundSystemConfig.getNumberStreamingChannels() >= 12,
                String.valueOf(SoundSystemConfig.getNumberStreamingChannels()));
        caveMix();
        monoFiles();
        betaEvents();
    }

    /**
     * With the Beta sounds ON, every vanilla sound routed to a Beta event must
     * come back swapped, at the same coordinates; with them OFF, nothing changes.
     */
    private void betaSwaps() {
        // Builds every test sound at the player's position, using the bottom of the bounding box
        // as y. The failure detail names the block beneath that point.
        float x = (float) mc.field_71439_g.field_70165_t, y = (float) mc.field_71439_g.field_70121_D.field_72338_b,
                z = (float) mc.field_71439_g.field_70161_v;
        // Each row pairs a vanilla name with the expected result location. "silent" means the
        // handler must set the result to null.
        String[][] cases = {
                {"game.player.hurt", "mc17101:beta.hurt"},
                {"game.player.die", "mc17101:beta.hurt"},
                {"game.player.hurt.fall.big", "silent"},
                {"game.player.hurt.fall.small", "silent"},
                {"step.grass", "mc17101:beta.step.grass"},
                {"step.stone", "mc17101:beta.step.stone"},
                {"step.ladder", "mc17101:beta.step.wood"},
                {"step.cloth", "minecraft:step.cloth"},
                {"step.snow", "minecraft:step.cloth"},
                {"mob.zombie.step", "mc17101:beta.step.grass"},
                {"mob.cow.say", "mc17101:beta.cow.say"},
                {"mob.cow.hurt", "mc17101:beta.cow.hurt"},
                {"mob.skeleton.hurt", "mc17101:beta.skeleton.hurt"},
                {"mob.skeleton.death", "mc17101:beta.skeleton.death"},
                {"mob.slime.big", "minecraft:mob.slime.small"},
                {"mob.pig.say", "minecraft:mob.pig.say"},
                {"random.explode", "minecraft:random.explode"},
        };
        List<String> wrong = new ArrayList<String>();
        // with the swaps OFF, nothing may be touched
        List<String> changedOff = new ArrayList<String>();
        for (String[] c : cases) {
            PositionedSoundRecord sound = new PositionedSoundRecord(new ResourceLocation(c[0]),
                    0.8F, 1.1F, x, y, z);
            // The event has no sound manager and no name. Only the handler under test sees it,
            // since it never goes through the bus.
            PlaySoundEvent17 event = new PlaySoundEvent17(null, sound, null);
            BetaSoundHandler.INSTANCE.onPlaySound(event);
            String got = event.result == null ? "silent" : String.valueOf(event.result.func_147650_b());
            // Exact float equality is intended: the handler must pass the position through
            // unchanged. A silenced result counts as kept.
            boolean kept = event.result == null || (event.result.func_147649_g() == x
                    && event.result.func_147654_h() == y && event.result.func_147651_i() == z);
            // the Beta sound keeps the vanilla volume and pitch, except zombie steps,
            // which come back at volume 0.15 and pitch 1
            boolean level = event.result == null || (c[0].equals("mob.zombie.step")
                    ? Math.abs(event.result.func_147653_e() - 0.15F) < 1.0e-4F
                            && event.result.func_147655_f() == 1.0F
                    : event.result.func_147653_e() == 0.8F && event.result.func_147655_f() == 1.1F);
            // A case fails if its location, position or level differs. The entry records the
            // vanilla name and what came back.
            if (!c[1].equals(got) || !kept || !level) {
                wrong.add(c[0] + " -> " + got);
            }
        }
        // the block under the player's feet, for the failure detail
        int underfootX = MathHelper.func_76141_d(x);
        // Looks 0.2 below the feet, so the lookup lands in the supporting block and not in the air
        // the feet stand in.
        int underfootY = MathHelper.func_76128_c(y - 0.2);
        int underfootZ = MathHelper.func_76141_d(z);
        check("with the Beta sounds on, each sound becomes Beta's in place", wrong.isEmpty(),
                wrong + ", underfoot " + mc.field_71441_e.func_147439_a(underfootX, underfootY, underfootZ).func_149739_a());
        // With the options off, the handler must return the very same instance. Any rebuilt copy
        // counts as changed, even one with identical fields.
        setBeta(false);
        for (String[] c : cases) {
            PositionedSoundRecord sound = new PositionedSoundRecord(new ResourceLocation(c[0]),
                    0.8F, 1.1F, x, y, z);
            PlaySoundEvent17 event = new PlaySoundEvent17(null, sound, null);
            BetaSoundHandler.INSTANCE.onPlaySound(event);
            if (event.result != sound) {
                changedOff.add(c[0]);
            }
        }
        // Switched back on, because later phases such as betamobs and the fence step in
        // checkEverything expect the swaps.
        setBeta(true);
        check("with them off, nothing is touched", changedOff.isEmpty(), String.valueOf(changedOff));
    }

    /**
     * Every Beta sound event must find the expected number of files.
     */
    private void betaEvents() {
        String[] events = {"beta.hurt", "beta.step.grass", "beta.step.gravel", "beta.step.sand",
                "beta.step.stone", "beta.step.wood", "beta.cow.say", "beta.cow.hurt",
                "beta.skeleton.hurt", "beta.skeleton.death"};
        // Parallel to events: each entry is the file count expected for the event at the same
        // index. A missing event gives -1 and so always fails.
        int[] files = {1, 4, 4, 4, 4, 4, 4, 3, 4, 1};
        List<String> short_ = new ArrayList<String>();
        for (int i = 0; i < events.length; i++) {
            SoundEventAccessorComposite event = mc.func_147118_V()
                    .func_147680_a(new ResourceLocation("mc17101", events[i]));
            int found = event == null ? -1 : event.func_148721_a();
            if (found != files[i]) {
                short_.add(events[i] + " " + found + "/" + files[i]);
            }
        }
        check("every Beta sound event finds all its files", short_.isEmpty(), String.valueOf(short_));
    }

    /** switches the three Beta sound options together */
    private static void setBeta(boolean on) {
        ModConfig.classicHurtSoundEnabled = on;
        ModConfig.classicFootstepsEnabled = on;
        ModConfig.classicMobSoundsEnabled = on;
    }

    private void caveMix() {
        int swapped = 0;
        boolean kept = true;
        // Assuming the 2-in-15 rate named in the check, 15000 trials give a mean of 2000 swaps and
        // a standard deviation of about 42. The accepted range of 1791 to 2209 is about five
        // standard deviations each side.
        for (int i = 0; i < 15000; i++) {
            PositionedSoundRecord cave = new PositionedSoundRecord(
                    new ResourceLocation("ambient.cave.cave"), 0.7F, 0.9F, 10.5F, 20.5F, 30.5F);
            PlaySoundEvent17 event = new PlaySoundEvent17(null, cave, null);
            CaveAmbientMixer.INSTANCE.onPlaySound(event);
            // A swap is detected by identity: any result other than the original record counts.
            if (event.result != cave) {
                swapped++;
                ISound out = event.result;
                // A swapped sound must come from this mod's domain and keep the exact position,
                // volume and pitch of the original.
                if (!"mc17101".equals(out.func_147650_b().func_110624_b())
                        || out.func_147649_g() != 10.5F || out.func_147654_h() != 20.5F || out.func_147651_i() != 30.5F
                        || out.func_147653_e() != 0.7F || out.func_147655_f() != 0.9F) {
                    kept = false;
                }
            }
        }
        check("about 2 in 15 cave sounds are the LCE ones", swapped > 1790 && swapped < 2210, swapped + " of 15000");
        check("a mixed-in cave sound keeps position, volume and pitch", kept, "");
        // A single record is reused for all 200 events, so any result that is not that same object
        // means it was swapped.
        PositionedSoundRecord other = new PositionedSoundRecord(
                new ResourceLocation("random.click"), 1.0F, 1.0F, 0.0F, 0.0F, 0.0F);
        boolean untouched = true;
        for (int i = 0; i < 200; i++) {
            PlaySoundEvent17 event = new PlaySoundEvent17(null, other, null);
            CaveAmbientMixer.INSTANCE.onPlaySound(event);
            if (event.result != other) {
                untouched = false;
            }
        }
        check("other sounds are never swapped", untouched, "");
    }

    /** reads every ogg's channel count: positional BTB sounds must be mono */
    private void monoFiles() {
        List<String> stereo = new ArrayList<String>();
        List<String> unreadable = new ArrayList<String>();
        int files = 0;
        // Reads this mod's sounds.json. Each top-level entry is an event whose "sounds" array
        // holds plain names or objects with a "name" field.
        try (InputStream in = mc.func_110442_L()
                .func_110536_a(new ResourceLocation("mc17101", "sounds.json")).func_110527_b()) {
            JsonObject root = new JsonParser().parse(
                    new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
                for (JsonElement element : entry.getValue().getAsJsonObject().getAsJsonArray("sounds")) {
                    String name = element.isJsonPrimitive()
                            ? element.getAsString() : element.getAsJsonObject().get("name").getAsString();
                    // Drops any domain prefix: "minecraft:step/wood" becomes
                    // "sounds/step/wood.ogg". A name without a colon gives indexOf -1, so
                    // substring(0) keeps the whole name.
                    String path = "sounds/" + name.substring(name.indexOf(':') + 1) + ".ogg";
                    // Only an explicit "minecraft:" prefix loads from the vanilla domain; every
                    // other name resolves in this mod's domain.
                    String domain = name.startsWith("minecraft:") ? "minecraft" : "mc17101";
                    int channels = channels(new ResourceLocation(domain, path));
                    files++;
                    if (channels < 0) {
                        unreadable.add(path);
                    } else if (channels != 1 && !"rain.patter".equals(entry.getKey())) {
                        stereo.add(entry.getKey() + " " + path);
                    }
                }
            }
        } catch (Exception e) {
            // A parse or format error stops the whole scan. It is recorded as unreadable, which
            // fails the first check.
            unreadable.add("sounds.json: " + e);
        }
        // Also requires files > 0, so an empty sounds.json fails instead of passing with nothing
        // checked.
        check("every sound file loads with its exact name", unreadable.isEmpty() && files > 0,
                files + " files, " + unreadable);
        check("every positional BTB sound is mono", stereo.isEmpty(), String.valueOf(stereo));
    }

    /** channel count from the vorbis identification header, -1 if unreadable */
    private int channels(ResourceLocation location) {
        try (InputStream in = mc.func_110442_L().func_110536_a(location).func_110527_b()) {
            // Only the first 200 bytes are read, enough to reach the identification header near
            // the start of an Ogg file.
            byte[] head = new byte[200];
            int read = 0;
            int n;
            // read may return fewer bytes than asked for, so this loops until the buffer is full
            // or the stream ends.
            while (read < head.length && (n = in.read(head, read, head.length - read)) >= 0) {
                read += n;
            }
            // Looks for packet type 1 followed by "vorbis". In the Vorbis identification header, a
            // 4-byte version follows, and the channel count is the byte at offset 11. The bound i
            // + 11 < read keeps that byte in range.
            for (int i = 0; i + 11 < read; i++) {
                if (head[i] == 0x01 && head[i + 1] == 'v' && head[i + 2] == 'o' && head[i + 3] == 'r'
                        && head[i + 4] == 'b' && head[i + 5] == 'i' && head[i + 6] == 's') {
                    return head[i + 11];
                }
            }
            // No header within the bytes read means the channel count is unknown, which monoFiles
            // reports as unreadable.
            return -1;
        } catch (Exception e) {
            return -1;
        }
    }

    private void checkDoors() {
        String[] expected = {"random.door_open", "random.door_close", "random.door_open", "random.door_close"};
        String[] labels = {"door", "trapdoor", "fence gate"};
        // Same positions as buildDoors: door at pz+4, trapdoor at pz+8, fence gate at pz+12, all
        // at x = px+4.
        int[][] spots = {{px + 4, py, pz + 4}, {px + 4, py, pz + 8}, {px + 4, py, pz + 12}};
        for (int i = 0; i < 3; i++) {
            List<String> sequence = new ArrayList<String>();
            for (Heard sound : heard) {
                // Matches within 1.5 of each block's centre. The 4-block spacing keeps the three
                // sequences apart.
                if ("doors".equals(sound.phase) && sound.name.startsWith("random.door")
                        && sound.near(spots[i][0] + 0.5, spots[i][1] + 0.5, spots[i][2] + 0.5, 1.5)) {
                    sequence.add(sound.name);
                }
            }
            // Order and count must match exactly, so a missing, extra or out-of-order sound fails
            // that door.
            check("a redstone-driven " + labels[i] + " sounds open when it opens and closed when it closes",
                    sequence.equals(Arrays.asList(expected)), String.valueOf(sequence));
        }
    }

    /**
     * A door opened and closed by hand, then the door sound effect (1003) played
     * locally with different data values.
     */
    private void checkHandAndFallback() {
        List<String> hand = new ArrayList<String>();
        for (Heard sound : heard) {
            if ("hand".equals(sound.phase) && sound.name.startsWith("random.door")
                    // around the door
                    && sound.near(px + 4.5, py + 0.5, pz + 4.5, 1.5)) {
                hand.add(sound.name);
            }
        }
        check("a door opened and closed by hand sounds right to the player who did it",
                hand.equals(Arrays.asList("random.door_open", "random.door_close")), String.valueOf(hand));

        String[] expected = {"random.door_close", "random.door_open", "random.door_open"};
        // Parallel to expected and labels: data 1 should sound closed, 2 open, and 0 open.
        int[] data = {1, 2, 0};
        String[] labels = {"a BTB server's \"closed\"", "a BTB server's \"open\"",
                "a server without BTB (door not caught up yet)"};
        for (int i = 0; i < 3; i++) {
            // Each call gets its own phase, so the loop below only sees sounds caused by this
            // call.
            phase = "fallback" + i;
            mc.field_71438_f.func_72706_a(null, 1003, px + 4, py, pz + 4, data[i]);
            // Holds the last sound recorded under this phase, or null if none. It is read straight
            // after the call, so the check passes only if the sound was recorded during that call.
            String got = null;
            for (Heard sound : heard) {
                if (phase.equals(sound.phase)) {
                    got = sound.name;
                }
            }
            check("a closed door plays " + expected[i] + " for " + labels[i],
                    expected[i].equals(got), String.valueOf(got));
        }
    }

    /**
     * Most checks count sounds by phase, location and a radius around where the server action took
     * place. Arrow hits and explosions are checked across every phase, so a stray modern sound
     * anywhere fails them.
     */
    private void checkEverything() {
        // ONE shot from a bow = exactly ONE old bow sound, no duplicate
        check("a player's bow shot plays the Beta bow sound",
                count("bow", "mc17101:bow.old", px, py, pz, 3) == 1
                        && count("bow", "minecraft:random.bow", px, py, pz, 3) == 0, phase("bow"));

        // a snowball is not a bow shot
        check("a thrown snowball keeps the plain throw sound",
                count("snowball", "minecraft:random.bow", px, py, pz, 3) == 1
                        && count("snowball", "mc17101:bow.old", px, py, pz, 3) == 0, phase("snowball"));

        // px+6 matches the skeleton's spawn at px+6.5, since count adds half a block.
        check("a skeleton's shot plays the Beta bow sound too",
                count("skeleton", "mc17101:bow.old", px + 6, py, pz, 3) == 1
                        && count("skeleton", "minecraft:random.bow", px + 6, py, pz, 3) == 0, phase("skeleton"));

        // Explosions are matched by requested name. Any random.explode that did not end up as the
        // classic location counts as modern.
        boolean modernHit = false, oldHit = false, modernBlast = false;
        int oldBlast = 0;
        for (Heard sound : heard) {
            if ("minecraft:random.bowhit".equals(sound.location)) {
                modernHit = true;
            }
            if ("mc17101:arrow.old".equals(sound.location)) {
                oldHit = true;
            }
            if ("random.explode".equals(sound.name)) {
                if ("mc17101:explosion.old".equals(sound.location)) {
                    oldBlast++;
                } else {
                    modernBlast = true;
                }
            }
        }
        check("arrow hits play the old hit sound", oldHit && !modernHit, "");
        check("explosions play the classic explosion", oldBlast > 0 && !modernBlast, oldBlast + " classic");

        check("placing a bed plays one cloth sound", count("bed", "minecraft:step.cloth", px - 4, py, pz + 4, 2.5) == 1, phase("bed"));
        check("placing a door plays its wood sound once", count("doorplace", "minecraft:dig.wood", px - 4, py, pz - 4, 2.5) == 1, phase("doorplace"));

        // count adds 0.5 to each coordinate, so the centre is px+11. That is half a block from the
        // pearl's px+10.5.
        check("an Ender Pearl landing plays the portal sound where it lands",
                count("pearl", "minecraft:mob.endermen.portal", px + 10.5, py, pz + 0.5, 3) == 1, phase("pearl"));

        int trail = 0, plainBlast = 0, trailInPlain = 0;
        for (Heard sound : heard) {
            if ("trail".equals(sound.phase) && sound.location.startsWith("mc17101:fireworks.trail")) {
                trail++;
            }
            if ("plain".equals(sound.phase) && sound.location.startsWith("minecraft:fireworks.blast")) {
                plainBlast++;
            }
            if ("plain".equals(sound.phase) && sound.location.startsWith("mc17101:fireworks.trail")) {
                trailInPlain++;
            }
        }
        // Exactly one trail burst must be heard in the trail phase; two would fail too.
        check("a firework with a trail bursts with the trail sound", trail == 1, phase("trail"));
        check("a plain firework keeps the plain burst", plainBlast == 1 && trailInPlain == 0, phase("plain"));

        check("lava flowing through air makes no hiss",
                count("lavaair", "minecraft:random.fizz", px - 8, py, pz + 8, 8) == 0, phase("lavaair"));
        // px+9 lies midway between the lava at px+8 and the water at px+10, both at pz-10.
        check("lava meeting water hisses", count("lavamix", "minecraft:random.fizz", px + 9, py, pz - 10, 6) >= 1, phase("lavamix"));

        // BTB's own mob sounds at a real mob, at its position
        check("a real cow moos and is hurt with Beta's sounds",
                count("betamobs", "mc17101:beta.cow.say", px + 3, py, pz - 7, 2.5) >= 1
                        && count("betamobs", "mc17101:beta.cow.hurt", px + 3, py, pz - 7, 2.5) >= 1
                        && count("betamobs", "minecraft:mob.cow.say", px + 3, py, pz - 7, 2.5) == 0
                        && count("betamobs", "minecraft:mob.cow.hurt", px + 3, py, pz - 7, 2.5) == 0, phase("betamobs"));
        check("a real skeleton is hurt with Beta's sound",
                count("betamobs", "mc17101:beta.skeleton.hurt", px - 4, py, pz - 7, 2.5) >= 1
                        && count("betamobs", "minecraft:mob.skeleton.hurt", px - 4, py, pz - 7, 2.5) == 0, "");
        check("a real big slime sounds like a small one",
                count("betamobs", "minecraft:mob.slime.small", px, py, pz - 10, 3) >= 1
                        && count("betamobs", "minecraft:mob.slime.big", px, py, pz - 10, 3) == 0, "");
        // a zombie step just above the fence placed in betaMobs
        PositionedSoundRecord onFence = new PositionedSoundRecord(
                new ResourceLocation("mob.zombie.step"), 0.15F, 1.0F, px + 10.5F, py + 1.5F, pz - 2.5F);
        PlaySoundEvent17 fenceEvent = new PlaySoundEvent17(null, onFence, null);
        BetaSoundHandler.INSTANCE.onPlaySound(fenceEvent);
        String fenceStep = fenceEvent.result == null ? "silent" : String.valueOf(fenceEvent.result.func_147650_b());
        check("a mob stepping along a fence top steps with the fence's wood",
                "mc17101:beta.step.wood".equals(fenceStep), fenceStep);

        // The centre px+6.5, pz+4.5 is where the zombie ends after four 0.5 moves from pz+2.5.
        check("a real zombie walking on grass steps with Beta's grass sound",
                count("betamobs", "mc17101:beta.step.grass", px + 6, py, pz + 4, 3) >= 1
                        && count("betamobs", "minecraft:mob.zombie.step", px + 6, py, pz + 4, 3) == 0, "");
        check("the player hurt for real says Beta's oof",
                count("betamobs", "mc17101:beta.hurt", px, py, pz, 3) >= 1
                        && count("betamobs", "minecraft:game.player.hurt", px, py, pz, 3) == 0, "");
    }

    /**
     * Callers pass block coordinates; 0.5 is added to each to reach the block's centre. Example:
     * count("bow", ..., px, py, pz, 3) measures from px+0.5, py+0.5, pz+0.5.
     */
    private int count(String inPhase, String location, double x, double y, double z, double dist) {
        int n = 0;
        for (Heard sound : heard) {
            if (inPhase.equals(sound.phase) && location.equals(sound.location)
                    && sound.near(x + 0.5, y + 0.5, z + 0.5, dist)) {
                n++;
            }
        }
        return n;
    }

    /**
     * Lists every sound of one phase in Heard.toString form, for example
     * "[mc17101:bow.old@10,64,3]", as failure detail.
     */
    private String phase(String inPhase) {
        List<Heard> list = new ArrayList<Heard>();
        for (Heard sound : heard) {
            if (inPhase.equals(sound.phase)) {
                list.add(sound);
            }
        }
        return list.toString();
    }

    // ---------------------------------------------------------------------------------
    // actions run on the server thread
    // ---------------------------------------------------------------------------------

    private static EntityPlayerMP player() {
        // Returns the first player in the server's list. It assumes the local player has already
        // joined, which case 1 waits for.
        return (EntityPlayerMP) MinecraftServer.func_71276_C().func_71203_ab().field_72404_b.get(0);
    }

    /** runs a task on the server thread and records any exception in the report */
    private void server(final Runnable task) {
        // The task runs later on the server thread. A throwable there is only logged into lines
        // and does not stop the client's steps.
        ServerThreadUtil.addScheduledTask(() -> {
            try {
                task.run();
            } catch (Throwable t) {
                lines.add("EXCEPTION on the server thread: " + t);
                for (StackTraceElement frame : t.getStackTrace()) {
                    lines.add("    at " + frame);
                }
            }
        });
    }

    private void buildDoors() {
        EntityPlayerMP player = player();
        WorldServer world = (WorldServer) player.field_70170_p;
        // Floors the server player's position, including the bounding box bottom for y, so all
        // later offsets refer to whole blocks.
        px = MathHelper.func_76128_c(player.field_70165_t);
        py = MathHelper.func_76128_c(player.field_70121_D.field_72338_b);
        pz = MathHelper.func_76128_c(player.field_70161_v);

        // door, trapdoor and fence gate along the z axis
        ItemDoor.func_150924_a(world, px + 4, py, pz + 4, 0, Blocks.field_150466_ao);
        // A stone block next to the trapdoor's spot; it is placed before the trapdoor.
        world.func_147449_b(px + 4, py, pz + 9, Blocks.field_150348_b);
        world.func_147465_d(px + 4, py, pz + 8, Blocks.field_150415_aT, 0, 3);
        world.func_147465_d(px + 4, py, pz + 12, Blocks.field_150396_be, 0, 3);
    }

    /** a redstone block beside each door when powered, air otherwise */
    private void powerDoors(boolean power) {
        WorldServer world = (WorldServer) player().field_70170_p;
        // One block type is used for all three spots, so the three doors switch together on every
        // toggle.
        Block wire = power ? Blocks.field_150451_bX : Blocks.field_150350_a;
        world.func_147449_b(px + 5, py, pz + 4, wire);
        world.func_147449_b(px + 5, py, pz + 8, wire);
        world.func_147449_b(px + 5, py, pz + 12, wire);
    }

    /** a real player shot: a bow in the first slot, released after a long draw */
    private void playerShot() {
        EntityPlayerMP player = player();
        ItemStack bow = new ItemStack(Items.field_151031_f);
        // Selects slot 0 before filling it, so the stack read back below is the bow just placed.
        player.field_71071_by.field_70461_c = 0;
        player.field_71071_by.func_70299_a(0, bow);
        Items.field_151031_f.func_77615_a(player.field_71071_by.func_70448_g(),
                player.field_70170_p, player, 71980);
    }

    private void snowball() {
        EntityPlayerMP player = player();
        player.field_71071_by.func_70299_a(0, new ItemStack(Items.field_151126_ay));
        Items.field_151126_ay.func_77659_a(player.field_71071_by.func_70448_g(),
                player.field_70170_p, player);
        // Empties the slot so the snowball stack does not remain after the throw.
        player.field_71071_by.func_70299_a(0, null);
    }

    /**
     * A skeleton shoots once at a pig and is removed; then an arrow is dropped
     * straight down so it hits the ground.
     */
    private void skeletonShot() {
        WorldServer world = (WorldServer) player().field_70170_p;

        EntityPig pig = new EntityPig(world);
        // The pig is the target at px+12.5, in line with the skeleton six blocks nearer the
        // player.
        pig.func_70012_b(px + 12.5, py, pz + 0.5, 0, 0);
        world.func_72838_d(pig);

        EntitySkeleton skeleton = new EntitySkeleton(world);
        skeleton.func_70012_b(px + 6.5, py, pz + 0.5, 270, 0);
        skeleton.func_70062_b(0, new ItemStack(Items.field_151031_f));
        world.func_72838_d(skeleton);
        // The skeleton is removed straight after this single shot, so exactly one skeleton shot
        // can be heard.
        skeleton.func_82196_d(pig, 1.0F);
        skeleton.func_70106_y();

        EntityArrow dropped = new EntityArrow(world, player(), 1.0F);
        // Starts 2.5 blocks up at px+3.5, pz-3.5 with only downward speed, so it hits the ground
        // below.
        dropped.func_70012_b(px + 3.5, py + 2.5, pz - 3.5, 0, 90);
        dropped.field_70159_w = 0;
        dropped.field_70181_x = -1.5;
        dropped.field_70179_y = 0;
        world.func_72838_d(dropped);
    }

    private void explosion() {
        WorldServer world = (WorldServer) player().field_70170_p;
        // a small explosion without fire or block damage
        world.func_72885_a(null, px + 8.5, py + 2, pz - 8.5, 1.0F, false, false);
    }

    private void placeBed() {
        EntityPlayerMP player = player();
        // a fixed yaw, so the bed is placed the same way each run
        player.field_70177_z = 0.0F;
        player.field_71071_by.func_70299_a(0, new ItemStack(Items.field_151104_aV));
        // Clicks the top of the block below px-4, pz+4, so the bed lands at py where
        // checkEverything listens.
        player.field_71134_c.func_73078_a(player, player.field_70170_p, player.field_71071_by.func_70448_g(),
                px - 4, py - 1, pz + 4, 1, 0.5F, 1.0F, 0.5F);
    }

    private void placeDoor() {
        EntityPlayerMP player = player();
        player.field_71071_by.func_70299_a(0, new ItemStack(Items.field_151135_aq));
        // Same kind of click as placeBed, at px-4, pz-4, matching the doorplace check's centre.
        player.field_71134_c.func_73078_a(player, player.field_70170_p, player.field_71071_by.func_70448_g(),
                px - 4, py - 1, pz - 4, 1, 0.5F, 1.0F, 0.5F);
        player.field_71071_by.func_70299_a(0, null);
    }

    /** an Ender Pearl dropped straight down just above the ground */
    private void pearl() {
        EntityPlayerMP player = player();
        EntityEnderPearl pearl = new EntityEnderPearl(player.field_70170_p, player);
        // Starts 1.5 blocks above the player's level and falls straight down, so it lands near
        // px+10.5, pz+0.5.
        pearl.func_70012_b(px + 10.5, py + 1.5, pz + 0.5, 0.0F, 0.0F);
        pearl.field_70159_w = 0.0;
        pearl.field_70181_x = -1.0;
        pearl.field_70179_y = 0.0;
        player.field_70170_p.func_72838_d(pearl);
    }

    /**
     * Launches a firework with flight 0 and one burst, with or without a trail.
     */
    private void firework(boolean trail, int x, int z) {
        WorldServer world = (WorldServer) player().field_70170_p;
        NBTTagCompound shell = new NBTTagCompound();
        // A single explosion entry with a colour. Trail is the only field that differs between the
        // two rockets.
        shell.func_74774_a("Type", (byte) 0);
        shell.func_74757_a("Trail", trail);
        shell.func_74783_a("Colors", new int[] {0xFF4040});
        NBTTagList shells = new NBTTagList();
        shells.func_74742_a(shell);
        NBTTagCompound fireworks = new NBTTagCompound();
        fireworks.func_74774_a("Flight", (byte) 0);
        fireworks.func_74782_a("Explosions", shells);
        NBTTagCompound tag = new NBTTagCompound();
        tag.func_74782_a("Fireworks", fireworks);
        ItemStack rocket = new ItemStack(Items.field_151152_bP);
        rocket.func_77982_d(tag);
        // Spawned at block centre at the player's height; Flight 0 keeps the burst close to the
        // launch spot.
        world.func_72838_d(new EntityFireworkRocket(world, x + 0.5, py, z + 0.5, rocket));
    }

    /** a lava source placed in the air, free to flow */
    private void lavaInAir() {
        WorldServer world = (WorldServer) player().field_70170_p;
        // Three blocks above the player's level at px-8, pz+8, the column lavaMeetsWater counts
        // later.
        world.func_147449_b(px - 8, py + 3, pz + 8, Blocks.field_150356_k);
    }

    /**
     * Real mobs at real positions, hurt through Minecraft's own damage path.
     */
    private void betaMobs() {
        EntityPlayerMP player = player();
        WorldServer world = (WorldServer) player.field_70170_p;

        EntityCow cow = new EntityCow(world);
        // Each mob's spawn point equals the corresponding check centre plus half a block, for
        // example px+3.5, pz-6.5 for the cow.
        cow.func_70012_b(px + 3.5, py, pz - 6.5, 0, 0);
        world.func_72838_d(cow);
        cow.func_70642_aH();
        cow.func_70097_a(DamageSource.field_76377_j, 1.0F);

        EntitySkeleton skeleton = new EntitySkeleton(world);
        skeleton.func_70012_b(px - 3.5, py, pz - 6.5, 0, 0);
        world.func_72838_d(skeleton);
        skeleton.func_70097_a(DamageSource.field_76377_j, 1.0F);

        // the Size tag makes it a big slime
        EntitySlime slime = new EntitySlime(world);
        NBTTagCompound size = new NBTTagCompound();
        // Writes the slime's own NBT first, so reading it back changes only Size and keeps every
        // other field.
        slime.func_70014_b(size);
        size.func_74768_a("Size", 3);
        slime.func_70037_a(size);
        slime.func_70012_b(px + 0.5, py, pz - 9.5, 0, 0);
        world.func_72838_d(slime);
        slime.func_70097_a(DamageSource.field_76377_j, 1.0F);

        // the player hurt for real
        player.func_70097_a(DamageSource.field_76380_i, 1.0F);

        // The fence at px+10, pz-3 is the one the fence-step check in checkEverything sounds
        // above.
        world.func_147449_b(px + 10, py, pz - 3, Blocks.field_150422_aJ);
        EntityZombie zombie = new EntityZombie(world);
        zombie.func_70012_b(px + 6.5, py, pz + 2.5, 0, 0);
        world.func_72838_d(zombie);
        zombie.field_70122_E = true;
        // walk the zombie two blocks along z
        for (int i = 0; i < 4; i++) {
            // Four moves of 0.5 carry the zombie from pz+2.5 to pz+4.5 along z.
            zombie.func_70091_d(0.0, 0.0, 0.5);
        }
    }

    /** checks the earlier lava flowed, then places lava next to water */
    private void lavaMeetsWater() {
        WorldServer world = (WorldServer) player().field_70170_p;

        // counts the lava blocks around the source, not counting the source itself
        int flowed = -1;
        // Scans a 7×4×7 box from py to py+3 around the source's column. The box includes the
        // source, which the -1 start offsets.
        for (int dx = -3; dx <= 3; dx++) {
            for (int dy = 0; dy <= 3; dy++) {
                for (int dz = -3; dz <= 3; dz++) {
                    if (world.func_147439_a(px - 8 + dx, py + dy, pz + 8 + dz)
                            .func_149688_o() == Material.field_151587_i) {
                        flowed++;
                    }
                }
            }
        }
        // Runs on the server thread, which is why check is synchronized and lines is
        // copy-on-write.
        check("the lava in the air flowed into at least three air blocks", flowed >= 3, flowed + " blocks");

        // Lava and water two blocks apart at pz-10, so the lava can flow into the water.
        world.func_147449_b(px + 8, py, pz - 10, Blocks.field_150356_k);
        world.func_147449_b(px + 10, py, pz - 10, Blocks.field_150358_i);
    }

    // ---------------------------------------------------------------------------------

    /** thread-safe: the client thread checks while the server thread is acting */
    private synchronized void check(String what, boolean ok, String detail) {
        if (ok) {
            passed++;
        } else {
            failed++;
        }
        // The detail always appears in parentheses, empty when the check has nothing to show.
        lines.add((ok ? "PASS " : "FAIL ") + what + " (" + detail + ")");
    }

    private void next(int ticks) {
        // Moves to the next case and sets how many ticks to skip before advance runs it.
        step++;
        wait = ticks;
    }

    private void finish() {
        // Set first, so no later tick can call advance again while the test is closing.
        step = -1;
        ModConfig.classicBowSoundsEnabled = bowBefore;
        ModConfig.classicExplosionSoundEnabled = explosionBefore;
        ModConfig.classicHurtSoundEnabled = hurtBefore;
        ModConfig.classicFootstepsEnabled = footstepsBefore;
        ModConfig.classicMobSoundsEnabled = mobsBefore;
        if (difficultyBefore != null) {
            mc.field_71474_y.field_74318_M = difficultyBefore;
        }
        // Check lines go after any exception trace already in report, then RESULT is inserted at
        // the front.
        report.addAll(lines);
        lines.clear();
        report.add(0, "RESULT: " + passed + " passed, " + failed + " failed");
        // Write errors are ignored, so the marker is still removed and mc.func_71400_g is still
        // called.
        try {
            PrintWriter out = new PrintWriter(new OutputStreamWriter(
                    new FileOutputStream(new File(mc.field_71412_D, REPORT)), "UTF-8"));
            for (String line : report) {
                out.println(line);
            }
            out.close();
        } catch (Exception ignored) {
        }
        // If the marker cannot be deleted now, it is marked for deletion when the JVM exits.
        if (!marker.delete()) {
            marker.deleteOnExit();
        }
        mc.func_71400_g();
    }
}

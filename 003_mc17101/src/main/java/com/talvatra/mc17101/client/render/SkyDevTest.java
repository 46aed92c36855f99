/*
 * Runs as a tick-driven state machine: each client tick at END phase either counts down wait or
 * calls advance, which acts on step and usually moves to the next step with a delay. The order is:
 * create the world, wait for it to load, freeze the world, then for each pass pick a night, and
 * alternate aiming and recording for every target. A summary step follows, and finish writes the
 * collected report lines, deletes the marker and calls mc.func_71400_g. Any throwable is added to
 * the report and ends the run through finish, so the report is still written.
 */
package com.talvatra.mc17101.client.render;

import com.talvatra.mc17101.achievement.ModAchievements;
import com.talvatra.mc17101.handler.achievement.ClientSkyCache;
import com.talvatra.mc17101.handler.achievement.SkyAchievements;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;
import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.client.settings.KeyBinding;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.server.MinecraftServer;
import net.minecraft.stats.Achievement;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.world.WorldSettings;
import net.minecraft.world.WorldType;

/**
 * Single-use in-process test of the Cartographer part IV sky work: aims at every part IV target
 * star, records what was charted, the XP awards, the part IV tooltip and the Eta Aquilae
 * brightness curve, and writes btb_sky_report.txt. Registered only while the marker file exists;
 * it creates a throwaway creative world and turns the player's view.
 */
@SideOnly(Side.CLIENT)
public final class SkyDevTest {

  /**
   * Looked up in the game directory; if its text contains "locked", part III is not granted before
   * charting.
   */
  private static final String MARKER = "btb_sky_devtest.txt";

  /** Star keys aimed at in each pass; every pass gets its own night. */
  private static final String[][] PASSES = {
    {"altair", "aquila:0", "aquila:1", "aquila:2", "aquila:3", "aquila:4", "aquila:5", "aquila:6", "aquila:7", "zubeneschamali", "unukalhai"},
    {"spica", "virgo:0", "virgo:1", "virgo:2", "virgo:3", "virgo:4", "virgo:5", "virgo:6", "virgo:7", "virgo:8", "virgo:9", "virgo:10"},
    {"lambda_orionis:2", "lambda_orionis:1", "lambda_orionis:0"},
    {"eltanin", "draco:0", "draco:1", "draco:2", "draco:3", "draco:4", "draco:5", "draco:6", "draco:7", "draco:8", "draco:9", "draco:10", "draco:11", "draco:12", "draco:13"}
  };
  private static final String[] PASS_NAMES = {"aquila", "virgo", "lambda orionis", "draco"};

  private final Minecraft mc = Minecraft.func_71410_x();
  private final File marker;
  private final List<String> report = new ArrayList<String>();
  /**
   * Case index for advance; -1 means the run is over and ticks are ignored.
   */
  private int step;
  /**
   * Ticks still to skip before advance runs again.
   */
  private int wait;
  private int pass;
  private int target;
  private final boolean locked;
  /**
   * 16 degrees becomes a dot-product threshold of cos 16° ≈ 0.961 in bestNight.
   */
  private static final double MOON_CLEARANCE_DEG = 16.0;

  private SkyDevTest(File marker) {
    this.marker = marker;
    String mode = "";
    try {
      // An unreadable marker leaves mode empty, which gives an unlocked run.
      mode = new String(Files.readAllBytes(marker.toPath()), "UTF-8");
    } catch (Exception ignored) {
    }
    this.locked = mode.contains("locked");
  }

  public static void registerIfRequested() {
    File marker = new File(Minecraft.func_71410_x().field_71412_D, MARKER);
    // Registers nothing unless the marker is a regular file, so a normal launch is unaffected.
    if (!marker.isFile()) return;
    FMLCommonHandler.instance().bus().register(new SkyDevTest(marker));
  }

  @SubscribeEvent
  public void onClientTick(TickEvent.ClientTickEvent event) {
    // After finish sets step to -1, the handler stays registered but returns at once.
    if (event.phase != TickEvent.Phase.END || step < 0) return;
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

  private void advance() {
    switch (step) {
      case 0:
        // Main menu: create a throwaway creative world configured for observation. If the game
        // is still loading this step simply waits for the title screen to appear.
        if (!(mc.field_71462_r instanceof GuiMainMenu)) return;
        mc.func_71371_a("btbskytest", "btbskytest",
            new WorldSettings(4242L, WorldSettings.GameType.CREATIVE, false, false,
                WorldType.field_77138_c).func_77166_b());
        // A zero wait makes step 1 run on the very next tick.
        next(0);
        return;
      case 1:
        // Polls until a world and player exist and no screen is open, then lets the world settle
        // for 60 ticks.
        if (mc.field_71441_e == null || mc.field_71439_g == null || mc.field_71462_r != null) return;
        next(60);
        return;
      case 2:
        // Freeze everything that could move: peaceful, fixed time set next step, no weather.
        for (String command : new String[] {
            "/difficulty 0", "/gamerule doDaylightCycle false", "/gamerule doMobSpawning false",
            "/weather clear"}) {
          mc.field_71439_g.func_71165_d(command);
        }
        // Unless the marker asks for a locked run, grant part III first.
        if (!locked) {
          mc.field_71439_g.func_71165_d("/achievement give achievement.sky_cartographer_part_three");
        }
        mc.field_71474_y.field_74319_N = true;
        // Holds this key binding down for every pass; step 6 releases it, and each aim line
        // reports the player's sneaking state.
        KeyBinding.func_74510_a(mc.field_71474_y.field_74311_E.func_151463_i(), true);
        pass = 0;
        next(40);
        return;
      case 3:
        if (pass == 0) {
          // Record which parent achievements are held before charting starts.
          report.add("parents given: I=" + has(ModAchievements.SKY_CARTOGRAPHER)
              + " II=" + has(ModAchievements.SKY_CARTOGRAPHER_PART_TWO)
              + " III=" + has(ModAchievements.SKY_CARTOGRAPHER_PART_THREE)
              + " IV=" + has(ModAchievements.SKY_CARTOGRAPHER_PART_FOUR));
        }
        // Jump to the night that keeps this pass's targets highest while clear of the moon.
        mc.field_71439_g.func_71165_d("/time set " + bestNight(PASSES[pass], PASS_NAMES[pass]));
        // Each pass restarts at its first target and waits 100 ticks after the time change.
        target = 0;
        next(100);
        return;
      case 4:
        { // Point the view straight at the current target.
          float[] dir = ShootingStarManager.partFourDirectionForTest(
              PASSES[pass][target], mc.field_71441_e.func_72820_D());
          // Element 3 of the direction array is an elevation in degrees, and elements 0 to 2 form
          // a vector. Yaw is atan2(-x, z): (0,0,1) gives 0 and (-1,0,0) gives 90. Pitch negates
          // asin(y), so y = 1 gives -90, straight up.
          float yaw = (float) Math.toDegrees(Math.atan2(-dir[0], dir[2]));
          float pitch = (float) -Math.toDegrees(Math.asin(dir[1]));
          // Previous and current angles are both set, so the view does not interpolate from the
          // old direction.
          mc.field_71439_g.field_70126_B = yaw;
          mc.field_71439_g.field_70177_z = yaw;
          mc.field_71439_g.field_70127_C = pitch;
          mc.field_71439_g.field_70125_A = pitch;
        }
        // Gives identification 30 ticks to react before step 5 reads the result.
        next(30);
        return;
      case 5:
        {
          String key = PASSES[pass][target];
          float[] dir = ShootingStarManager.partFourDirectionForTest(
              key, mc.field_71441_e.func_72820_D());
          report.add(String.format("aim %-17s el %5.1f sneaking %s -> %s",
              key, dir[3], mc.field_71439_g.func_70093_af(),
              ShootingStarManager.lastIdentifiedForTest()));
          if ("altair".equals(key)) {
            groups("  after Altair alone", "aquila", "summer_triangle");
          }
          if ("spica".equals(key)) {
            groups("  after Spica alone", "virgo");
          }
          if ("lambda_orionis:2".equals(key)) {
            groups("  after foreground Phi-2 alone", "lambda_orionis");
          }
          if ("lambda_orionis:1".equals(key)) {
            groups("  after Meissa", "lambda_orionis", "orion");
          }
          if ("eltanin".equals(key)) {
            groups("  after Eltanin alone", "draco");
          }
          if ("draco:2".equals(key)) {
            shot("sky04_thuban_tag");
          }
          if ("aquila:4".equals(key)) {
            shot("sky01_tarazed_tag");
          }
          if ("virgo:2".equals(key)) {
            shot("sky02_porrima_tag");
          }
          if ("lambda_orionis:1".equals(key)) {
            shot("sky03_meissa_tag");
          }
          // Returning to step 4 without a wait aims at the next target on the following tick.
          // After the last target the pass index moves on, and after the last pass step 6 runs 60
          // ticks later.
          if (++target < PASSES[pass].length) {
            step = 4;
            return;
          }
          if (++pass < PASSES.length) {
            step = 3;
            return;
          }
          next(60);
          return;
        }
      case 6:
        {
          KeyBinding.func_74510_a(mc.field_71474_y.field_74311_E.func_151463_i(), false);
          report.add("charted part IV: " + ClientSkyCache.cartographedPartFour.size()
              + "/" + SkyAchievements.PART_FOUR_STAR_KEYS.size()
              + " " + new TreeSet<String>(ClientSkyCache.cartographedPartFour));
          // Copies the expected keys before removing the charted ones, so the constant set is not
          // modified.
          TreeSet<String> missing = new TreeSet<String>(SkyAchievements.PART_FOUR_STAR_KEYS);
          missing.removeAll(ClientSkyCache.cartographedPartFour);
          report.add("not charted: " + missing);
          groups("stargazer", "aquila", "summer_triangle", "virgo", "lambda_orionis", "orion", "draco");
          report.add("part IV unlocked: " + has(ModAchievements.SKY_CARTOGRAPHER_PART_FOUR));
          report.add("xp paid for: " + xpAwards());
          report.add("part IV tooltip: " + ModAchievements.SKY_CARTOGRAPHER_PART_FOUR
              .func_75989_e().replace('\n', '|'));
          etaCurve();
          finish();
          return;
        }
      default:
        finish();
        return;
    }
  }

  /** Unit direction to the moon at the given world time. */
  private float[] moonDirection(long time) {
    // Scales the provider's angle to radians: 0 gives (0,-1,0) and 0.5 gives (0,1,0), both on the
    // X-Y plane.
    double angle = mc.field_71441_e.field_73011_w.func_76563_a(time, 0.0f) * 2.0 * Math.PI;
    return new float[] {(float) Math.sin(angle), (float) -Math.cos(angle), 0.0f};
  }

  private void groups(String label, String... keys) {
    StringBuilder line = new StringBuilder(label).append(':');
    for (String key : keys) {
      line.append(' ').append(key).append(' ').append(ClientSkyCache.discovered.contains(key));
    }
    report.add(line.toString());
  }

  private long bestNight(String[] keys, String name) {
    long best = 0L;
    float bestLow = -90.0f;
    // Moon-separation clear zone, in dot-product terms.
    double clear = Math.cos(Math.toRadians(MOON_CLEARANCE_DEG));
    // Scans 46 days (4, 12, …, 364) by 33 night ticks (14000 to 22000 in steps of 250). Every day
    // sampled is 4 mod 8, so the reported moon phase is always 4 unless best stays 0.
    for (int day = 4; day <= 364; day += 8) {
      for (int tod = 14000; tod <= 22000; tod += 250) {
        long time = day * 24000L + tod;
        float[] moon = moonDirection(time);
        float low = 90.0f;
        boolean moonClose = false;
        for (String key : keys) {
          float[] target = ShootingStarManager.partFourDirectionForTest(key, time);
          low = Math.min(low, target[3]);
          // A target counts as too close when its dot product with the moon exceeds cos 16°,
          // meaning it lies within 16 degrees of the moon.
          moonClose |= target[0] * moon[0] + target[1] * moon[1] + target[2] * moon[2] > clear;
        }
        // Keeps the time whose lowest target is highest; the strict comparison keeps the earliest
        // time on ties. If no sample qualifies, best stays 0 and bestLow stays -90.
        if (!moonClose && low > bestLow) {
          bestLow = low;
          best = time;
        }
      }
    }
    float[] moon = moonDirection(best);
    double nearest = 180.0;
    for (String key : keys) {
      float[] target = ShootingStarManager.partFourDirectionForTest(key, best);
      double dot = target[0] * moon[0] + target[1] * moon[1] + target[2] * moon[2];
      // The dot product is clamped to [-1, 1] because float rounding can push it past acos's
      // domain, which would give NaN.
      nearest = Math.min(nearest, Math.toDegrees(Math.acos(Math.max(-1.0, Math.min(1.0, dot)))));
    }
    report.add(String.format(
        "%s night: world time %d (day %d, tick %d, moon phase %d), lowest target at %.1f deg,"
            + " nearest to the moon %.1f deg",
        name, best, best / 24000L, best % 24000L, (best / 24000L) % 8L, bestLow, nearest));
    return best;
  }

  /** Samples Eta Aquilae's magnitude every quarter day over sixteen days. */
  private void etaCurve() {
    long start = mc.field_71441_e.func_72820_D();
    float min = 99.0f;
    float max = -99.0f;
    double minDay = 0.0;
    double maxDay = 0.0;
    StringBuilder line = new StringBuilder("eta aql:");
    // Takes 65 samples, 6000 ticks (a quarter day) apart, covering days 0 to 16 inclusive; only
    // whole-day samples are printed.
    for (int quarter = 0; quarter <= 64; quarter++) {
      float mag = ShootingStarManager.etaAquilaeMagnitudeForTest(start + quarter * 6000L);
      if (quarter % 4 == 0) {
        line.append(String.format(" d%d=%.2f", quarter / 4, mag));
      }
      // Lower magnitude means brighter, so min is the brightest sample; ties keep the first
      // occurrence.
      if (mag < min) {
        min = mag;
        minDay = quarter / 4.0;
      }
      if (mag > max) {
        max = mag;
        maxDay = quarter / 4.0;
      }
    }
    report.add(line.toString());
    report.add(String.format("eta aql brightest %.2f at +%.2f d, faintest %.2f at +%.2f d",
        min, minDay, max, maxDay));
  }

  private String xpAwards() {
    MinecraftServer server = MinecraftServer.func_71276_C();
    // Reads the first entry of the integrated server's player list, and returns a placeholder when
    // there is no server or no player.
    if (server == null || server.func_71203_ab().field_72404_b.isEmpty()) {
      return "no server player";
    }
    EntityPlayerMP player = (EntityPlayerMP) server.func_71203_ab().field_72404_b.get(0);
    NBTTagCompound awards = player.getEntityData().func_74775_l("PlayerPersisted")
        .func_74775_l("AchXPAwards_v2");
    // Award keys are sorted through a TreeSet so the report order is stable, and field_71068_ca is
    // appended after them.
    return new TreeSet<String>(awards.func_150296_c()) + " level " + player.field_71068_ca;
  }

  private boolean has(Achievement achievement) {
    return mc.field_71439_g.func_146107_m().func_77443_a(achievement);
  }

  private void shot(String name) {
    // Saves name.png under the game directory at the current display size.
    ScreenShotHelper.func_148259_a(mc.field_71412_D, name + ".png", mc.field_71443_c, mc.field_71440_d,
        mc.func_147110_a());
    report.add("screenshot " + name);
  }

  private void next(int ticks) {
    // With wait = n, n ticks are skipped and the next step runs on tick n + 1.
    step++;
    wait = ticks;
  }

  private void finish() {
    // step is set to -1 first, so no further tick can re-enter advance even if the cleanup below
    // fails.
    step = -1;
    mc.field_71474_y.field_74319_N = false;
    try {
      PrintWriter out = new PrintWriter(new OutputStreamWriter(
          new FileOutputStream(new File(mc.field_71412_D, "btb_sky_report.txt")), "UTF-8"));
      for (String line : report) {
        out.println(line);
      }
      out.close();
    } catch (Exception ignored) {
    }
    // Deleting the marker keeps the test from registering on the next launch; if deletion fails,
    // it is retried when the JVM exits.
    if (!marker.delete()) {
      marker.deleteOnExit();
    }
    mc.func_71400_g();
  }

}

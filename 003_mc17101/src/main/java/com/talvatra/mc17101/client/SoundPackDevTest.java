/*
 * Runs a one-off sound check only when a marker file is present, driven by client ticks through a
 * small state machine. Once the main menu has shown for 40 ticks, it enables the last pack whose
 * name matches the prefix and reloads resources. After a 20-tick wait, it samples three music
 * events and checks their track lists, volumes, two removed event names and that each sampled file
 * opens. Every check appends a PASS or FAIL line. finish then writes the report, deletes the
 * marker and stops the handler by setting step to -1.
 */
package com.talvatra.mc17101.client;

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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.audio.SoundEventAccessorComposite;
import net.minecraft.client.audio.SoundPoolEntry;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.client.resources.ResourcePackRepository;
import net.minecraft.util.ResourceLocation;

/**
 * Enables the 3.0 pack and checks its music events, their volumes and files.
 */
@SideOnly(Side.CLIENT)
public final class SoundPackDevTest {

 /**
  * Registration depends only on this file existing in mc.field_71412_D; finish deletes it, so each
  * creation of the file gives one run.
  */
 private static final String MARKER = "btb_soundpack_devtest.txt";
 /**
  * Written into the same directory as the marker and overwritten on every run.
  */
 private static final String REPORT = "btb_soundpack_report.txt";

 // Matched as a prefix of the pack's name.
 private static final String PACK_PREFIX = "OnePointSevenTexturePack3";

 // What music.game has to hold once the 3.0 pack is loaded.
 private static final List<String> CUSTOM_GAME = Arrays.asList(
 "door", "equinoxe", "chris", "droopy_ricochet", "ki", "flake", "kyoto",
 "moog_city", "dragon_fish", "shuniji", "axolotl");

 /**
  * These must be absent from music.game but present in both music.game.creative and
  * music.game.nether.
  */
 private static final List<String> CUSTOM_NETHER = Arrays.asList(
 "excuse", "halloween_nether_2", "halloween_nether_3");

 // Leveling volumes of the louder tracks; every other track plays at 1.0.
 private static final Map<String, Double> VOLUMES = new LinkedHashMap<String, Double>();

 static {
 // Keyed by the bare file name after the last slash, so a track of the same name in any folder
 // gets the same expected volume.
 VOLUMES.put("axolotl", 0.68D);
 VOLUMES.put("dragon_fish", 0.67D);
 VOLUMES.put("droopy_ricochet", 0.75D);
 VOLUMES.put("ki", 0.79D);
 VOLUMES.put("kyoto", 0.80D);
 VOLUMES.put("chris", 0.82D);
 VOLUMES.put("door", 0.95D);
 VOLUMES.put("shuniji", 0.97D);
 }

 private final Minecraft mc = Minecraft.func_71410_x();
 private final File marker;
 private final List<String> report = new ArrayList<String>();

 /**
  * Index of the next state in advance; -1 makes onClientTick ignore every later tick.
  */
 private int step;
 /**
  * Ticks still to skip before advance runs again; onClientTick lowers it by one per tick.
  */
 private int wait;
 /**
  * Counts only ticks spent on the main menu, because the && below skips the increment otherwise.
  */
 private int menuTicks;
 private int passed;
 private int failed;

 private SoundPackDevTest(File marker) {
 this.marker = marker;
 }

 /**
  * Without the marker, no handler is registered and the test costs nothing.
  */
 public static void registerIfRequested() {
 File marker = new File(Minecraft.func_71410_x().field_71412_D, MARKER);
 if (!marker.isFile()) {
 return;
 }

 FMLCommonHandler.instance().bus().register(new SoundPackDevTest(marker));
 }

 @SuppressWarnings("unused")
 @SubscribeEvent
 public void onClientTick(TickEvent.ClientTickEvent event) {
 // Acting only on the END phase keeps it to one step per tick.
 if (event.phase != TickEvent.Phase.END || step < 0) {
 return;
 }

 if (wait > 0) {
 wait--;
 return;
 }

 try {
 advance();
 } catch (Throwable failure) {
 // Any Throwable, errors included, is logged with its stack and still reaches finish, so the
 // report is written and the marker removed.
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
 // Enable the 3.0 pack. This runs the sound reload.
 if (mc.field_71462_r instanceof GuiMainMenu && ++menuTicks >= 40) {
 ResourcePackRepository repository = mc.func_110438_M();
 repository.func_110611_a();

 ResourcePackRepository.Entry pack = null;
 // The loop does not break, so when several entries match the prefix, the last one wins.
 for (Object entry : repository.func_110609_b()) {
 ResourcePackRepository.Entry candidate = (ResourcePackRepository.Entry) entry;
 if (candidate.func_110515_d().startsWith(PACK_PREFIX)) {
 pack = candidate;
 }
 }

 check("the 3.0 pack is in resourcepacks", pack != null,
 pack == null ? "missing" : pack.func_110515_d());
 if (pack == null) {
 finish();
 return;
 }

 List<ResourcePackRepository.Entry> active = new ArrayList<ResourcePackRepository.Entry>();
 active.add(pack);
 // The new list holds only this pack, so any other enabled packs are dropped.
 repository.func_148527_a(active);
 mc.func_110436_a();
 // Gives the reload 20 ticks before step 1 samples the events.
 next(20);
 }
 break;

 case 1:
 checkEvents();
 // Moves to step 2, which falls into default and finishes.
 next(1);
 break;

 default:
 finish();
 break;
 }
 }

 private void checkEvents() {
 Map<String, Double> game = sample("music.game");
 Map<String, Double> creative = sample("music.game.creative");
 Map<String, Double> nether = sample("music.game.nether");

 // Survival: every pack track, and no nether track.
 List<String> missingGame = missing(game, CUSTOM_GAME, "music/game/");
 // Every nether name missing from music.game means none is present.
 check("survival music holds all 11 pack tracks and no nether track",
 missingGame.isEmpty()
 && missing(game, CUSTOM_NETHER, "music/nether/").size() == CUSTOM_NETHER.size(),
 game.size() + " tracks, missing " + missingGame);

 // Creative: every pack track, the nether ones included.
 List<String> missingCreative = missing(creative, CUSTOM_GAME, "music/game/");
 missingCreative.addAll(missing(creative, CUSTOM_NETHER, "music/nether/"));
 check("creative music (music.game.creative) holds all 14 pack tracks",
 missingCreative.isEmpty(),
 creative.size() + " tracks, missing " + missingCreative);

 // The Nether is its own event, the pack's plus vanilla's originals.
 List<String> missingNether = missing(nether, CUSTOM_NETHER, "music/nether/");
 missingNether.addAll(missing(nether,
 Arrays.asList("nether1", "nether2", "nether3", "nether4"), "music/game/nether/"));
 // Requiring exactly 7 entries also fails if any extra track shows up.
 check("Nether music (music.game.nether) holds the 3 pack tracks and vanilla's 4, all found",
 missingNether.isEmpty() && nether.size() == 7,
 nether.size() + " tracks, missing " + missingNether);

 // Every track plays at its leveling volume, or at 1.0.
 List<String> wrongVolume = new ArrayList<String>();
 for (Map<String, Double> event : Arrays.asList(game, creative, nether)) {
 for (Map.Entry<String, Double> track : event.entrySet()) {
 // For example, "music/game/kyoto" gives "kyoto", which is expected at 0.80; an unlisted name
 // expects 1.0.
 String name = track.getKey().substring(track.getKey().lastIndexOf('/') + 1);
 Double expected = VOLUMES.get(name);
 double want = expected == null ? 1.0D : expected.doubleValue();
 if (Math.abs(track.getValue().doubleValue() - want) > 0.001D) {
 wrongVolume.add(name + "=" + track.getValue());
 }
 }
 }
 check("the louder tracks carry their leveling volume, the rest play at 1.0",
 wrongVolume.isEmpty(), "wrong: " + wrongVolume);

 // The unplayed events must be gone.
 SoundEventAccessorComposite oldTest = mc.func_147118_V()
 .func_147680_a(new ResourceLocation("minecraft", "music.test.door"));
 SoundEventAccessorComposite oldNether = mc.func_147118_V()
 .func_147680_a(new ResourceLocation("minecraft", "music.nether"));
 check("the unplayed event names are gone (music.test.door, music.nether)",
 oldTest == null && oldNether == null,
 "music.test.door " + (oldTest != null) + ", music.nether " + (oldNether != null));

 // Every sampled track must open too.
 List<String> unreadable = new ArrayList<String>();
 for (Map<String, Double> event : Arrays.asList(game, creative, nether)) {
 for (String path : event.keySet()) {
 try {
 // "music/game/kyoto" is opened as minecraft:sounds/music/game/kyoto.ogg; any exception while
 // opening or closing marks the track unreadable.
 mc.func_110442_L()
 .func_110536_a(new ResourceLocation("minecraft", "sounds/" + path + ".ogg"))
 .func_110527_b().close();
 } catch (Exception failure) {
 unreadable.add(path);
 }
 }
 }
 check("every listed track opens", unreadable.isEmpty(), "unreadable " + unreadable);
 }

 /** Draws the event 5000 times and records each drawn track's volume. */
 private Map<String, Double> sample(String event) {
 // Insertion order follows the first draw of each track; repeat draws overwrite, so the last drawn
 // volume is kept.
 Map<String, Double> tracks = new LinkedHashMap<String, Double>();
 SoundEventAccessorComposite accessor = mc.func_147118_V()
 .func_147680_a(new ResourceLocation("minecraft", event));
 if (accessor == null) {
 report.add(String.format(Locale.ROOT, "  %s: no such event", event));
 return tracks;
 }

 // A track that is never drawn in these 5000 draws is absent from the map and is then reported
 // missing.
 for (int draw = 0; draw < 5000; draw++) {
 SoundPoolEntry entry = accessor.func_148720_g();
 if (entry == null) {
 continue;
 }

 // The stored key drops "sounds/" and ".ogg", matching the folder+name keys that missing looks up.
 String path = entry.func_148652_a().func_110623_a();
 if (path.startsWith("sounds/")) {
 path = path.substring("sounds/".length());
 }
 if (path.endsWith(".ogg")) {
 path = path.substring(0, path.length() - ".ogg".length());
 }
 tracks.put(path, Double.valueOf(entry.func_148649_c()));
 }
 return tracks;
 }

 private static List<String> missing(Map<String, Double> tracks, List<String> names,
 String folder) {
 // Returns a new list in the order of names, so callers can addAll onto it.
 List<String> gone = new ArrayList<String>();
 for (String name : names) {
 if (!tracks.containsKey(folder + name)) {
 gone.add(name);
 }
 }
 return gone;
 }

 private void check(String what, boolean ok, String detail) {
 if (ok) {
 passed++;
 } else {
 failed++;
 }
 report.add((ok ? "PASS " : "FAIL ") + what + " (" + detail + ")");
 }

 /**
  * With ticks 0, the next step runs on the following tick.
  */
 private void next(int ticks) {
 step++;
 wait = ticks;
 }

 private void finish() {
 step = -1;
 // Inserted at index 0 so the totals head the report; no later check can change them, since step
 // is already -1.
 report.add(0, "RESULT: " + passed + " passed, " + failed + " failed");

 try {
 PrintWriter out = new PrintWriter(
 new OutputStreamWriter(new FileOutputStream(new File(mc.field_71412_D, REPORT)), "UTF-8"));
 for (String line : report) {
 out.println(line);
 }
 // A write failure loses the report, but the marker is still deleted below.
 out.close();
 } catch (Exception e) {
 // Nowhere to write.
 }

 // If immediate deletion fails, the file is removed at JVM exit instead.
 if (!marker.delete()) {
 marker.deleteOnExit();
 }
 mc.func_71400_g();
 }
}

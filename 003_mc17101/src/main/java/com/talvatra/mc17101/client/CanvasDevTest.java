/*
 * Runs a scripted canvas test inside the client, one step per client tick, and ends by writing a
 * report and shutting the game down. advance() is a switch on step. Each case either acts as the
 * player (commands, teleports, clicks, painter calls) or hands a check to the integrated server
 * through onServer. The server stages write into serverLines, and flush() moves those lines into
 * report on a later client step, after the tick delay that next() set. Several volatile fields
 * carry entity ids, canvas ids and the moved canvas's data between the two threads. The steps
 * depend on each other's results, so their order is fixed.
 */
package com.talvatra.mc17101.client;

import com.talvatra.mc17101.canvas.CanvasColors;
import com.talvatra.mc17101.canvas.CanvasImage;
import com.talvatra.mc17101.canvas.CanvasItem;
import com.talvatra.mc17101.canvas.CanvasOp;
import com.talvatra.mc17101.canvas.CanvasShapes;
import com.talvatra.mc17101.client.canvas.ClientCanvas;
import com.talvatra.mc17101.client.canvas.ClientCanvasManager;
import com.talvatra.mc17101.client.gui.GuiCanvasPainter;
import com.talvatra.mc17101.core.ServerCanvasManager;
import com.talvatra.mc17101.core.config.ModConfig;
import com.talvatra.mc17101.entity.item.EntityCanvas;
import com.gtnewhorizon.gtnhlib.util.ServerThreadUtil;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;
import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.entity.Entity;
import net.minecraft.entity.item.EntityPainting;
import net.minecraft.item.ItemStack;
import net.minecraft.util.MathHelper;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.world.WorldSettings;
import net.minecraft.world.WorldType;
import net.minecraftforge.client.event.ClientChatReceivedEvent;
import net.minecraftforge.common.MinecraftForge;

/**
 * In-game canvas test run.
 *
 * Does nothing unless a file named {@value #MARKER} exists in the game directory. With it, the
 * client creates a test world, hangs paintings, turns them into canvases with dye, drives the
 * painter, takes canvases down and hangs them again, takes screenshots and writes what it saw to
 * btb_canvas_report.txt. At the end it deletes the marker file and shuts the game down.
 */
@SideOnly(Side.CLIENT)
public final class CanvasDevTest {

  /**
   * registerIfRequested looks for this file in the game directory, and finish deletes it, so one
   * marker file gives one run.
   */
  private static final String MARKER = "btb_canvas_devtest.txt";

  // dye damage values, for countDye()
  private static final int BLUE = 4;
  /**
   * Only 3 red are given, so converting the 2x2 painting B, which the reports expect to cost 4,
   * falls short.
   */
  private static final int RED = 1;
  /**
   * 8 yellow covers B's cost of 4 and leaves 4, the count that both afterBudgetOnC and
   * afterYellowOnA expect.
   */
  private static final int YELLOW = 11;

  // colours for the strokes
  private static final int FILL_COLOR = 0xA0D890; // background fill
  /**
   * This stroke runs from (40,60) to (300,60), so the point (170,60) sampled by pixels() and by
   * pickForTest lies on it.
   */
  private static final int LINE_COLOR = 0xFF3030; // first stroke
  /**
   * This stroke runs from (64,200) to (400,200) with the first flag set, and pixels() samples it
   * at (200,200).
   */
  private static final int CELL_COLOR = 0x3050FF; // stroke with the first flag set
  /**
   * This stroke runs from (100,300) to (420,420). At x 260 the line is at y 300 + 160*120/320 =
   * 360, the point pixels() samples and the point afterUndo expects to be back at FILL_COLOR.
   */
  private static final int HALF_COLOR = 0xF0D020; // half-opacity stroke
  /**
   * Used for the rename and then the signature. It contains a non-ASCII letter, which reaches the
   * report file intact because finish writes it as UTF-8.
   */
  private static final String TITLE = "Solnedgång";

  private final Minecraft mc = Minecraft.func_71410_x();
  private final File marker;
  /**
   * Lines for btb_canvas_report.txt. Only methods that run on the client thread add to this list,
   * so it is a plain list.
   */
  private final List<String> report = new ArrayList<>();
  /**
   * Server stages add to this list on the server thread and flush drains it on the client thread,
   * hence a copy-on-write list.
   */
  private final List<String> serverLines = new CopyOnWriteArrayList<>();
  /**
   * Message text collected by onChat. chatTo copies it into the report under a label and then
   * clears it.
   */
  private final List<String> chat = new CopyOnWriteArrayList<>();

  /**
   * Selects which case of advance runs next. next() increments it and -1 stops the tick handler.
   * 98 and 99 have no case, so they fall to default, which calls finish.
   */
  private int step;
  /**
   * Client ticks still to skip before advance runs again, set by next(). The delay gives scheduled
   * server stages, commands and packets time to take effect.
   */
  private int wait;
  /**
   * Counts ticks spent on the main menu in step 0; the world is created once it reaches 40.
   */
  private int menuTicks;
  /**
   * Block position of the player when step 2 ran; gy is one below the floored feet height, the
   * floor block. Every scene position and every relative coordinate in the report is measured from
   * these.
   */
  private int px, gy, pz;
  /**
   * While set, the tick handler writes lookYaw and lookPitch into the player's angles every tick,
   * so a screenshot or click taken later faces where view() pointed.
   */
  private boolean holdLook;
  private float lookYaw, lookPitch;

  /**
   * Entity ids of the three paintings, -1 until buildScene spawns them. They are written on the
   * server thread and read on the client thread, hence volatile.
   */
  private volatile int paintingA = -1;
  private volatile int paintingB = -1;
  private volatile int paintingC = -1;
  /**
   * canvasA and canvasA2 are the entity ids of canvas A before and after it is taken down and hung
   * again. idA is its canvas id, which the checks expect to stay the same across that.
   */
  private volatile int canvasA = -1, canvasA2 = -1;
  private volatile long idA;
  /**
   * Budget setting before afterYellowOnB lowers it to 20; afterBudgetOnC writes it back.
   */
  private volatile int savedBudget;
  private int savedGuiScale; // the real setting while screenshots are taken at GUI scale 1

  private CanvasDevTest(File marker) {
    this.marker = marker;
  }

  /**
   * Without the marker file nothing is registered and the class stays inert. The same instance
   * goes on the FML bus for client ticks and on the Forge bus for chat events.
   */
  public static void registerIfRequested() {
    File marker = new File(Minecraft.func_71410_x().field_71412_D, MARKER);
    if (!marker.isFile()) return;
    CanvasDevTest t = new CanvasDevTest(marker);
    FMLCommonHandler.instance().bus().register(t);
    MinecraftForge.EVENT_BUS.register(t);
  }

  @SubscribeEvent
  public void onChat(ClientChatReceivedEvent event) {
    // Keeps only the message text. It goes into a copy-on-write list that the step methods read
    // and clear.
    if (event.message != null) chat.add(event.message.func_150260_c());
  }

  @SubscribeEvent
  public void onClientTick(TickEvent.ClientTickEvent event) {
    // Acts once per tick, in the END phase. After finish sets step to -1, the handler stays
    // registered but returns here.
    if (event.phase != TickEvent.Phase.END || step < 0) return;
    // The angles are pinned on waiting ticks too, so nothing turns the view between a teleport and
    // the screenshot or click that follows it.
    if (holdLook && mc.field_71439_g != null) {
      mc.field_71439_g.field_70177_z = mc.field_71439_g.field_70126_B = lookYaw;
      mc.field_71439_g.field_70125_A = mc.field_71439_g.field_70127_C = lookPitch;
    }
    // A delay set by next() counts down by one per tick, and advance runs only when it has reached
    // 0.
    if (wait > 0) {
      wait--;
      return;
    }
    // Any Throwable, including assertion errors, goes into the report with its stack trace. Step
    // 99 then sends the next advance to default, so the run still ends with a report and a
    // shutdown.
    try {
      advance();
    } catch (Throwable t) {
      report.add("EXCEPTION at step " + step + ": " + t);
      for (StackTraceElement e : t.getStackTrace()) report.add("    at " + e);
      step = 99;
    }
  }

  // ==================================================================
  // step machine
  // ==================================================================

  private void advance() {
    // Each case does one client action or schedules one server stage and then calls next with a
    // delay. The usual sequence is: act, wait, onServer(check), wait 5, flush the lines into the
    // report.
    switch (step) {

      // ----- world -----
      case 0:
        // Until the main menu has been on screen for 40 ticks, step stays 0 and this case returns
        // without advancing.
        if (mc.field_71462_r instanceof GuiMainMenu) {
          if (++menuTicks < 40) return;
          // Starts a survival world with a fixed seed. next(0) lets step 1 poll on the very next
          // tick until the world is loaded.
          mc.func_71371_a(
              "btbcanvastest",
              "btbcanvastest",
              new WorldSettings(
                      4545L, WorldSettings.GameType.SURVIVAL, false, false, WorldType.field_77138_c)
                  .func_77166_b());
          next(0);
        }
        return;
      case 1:
        // Polls until the world and player both exist and no screen is open, then waits 60 more
        // ticks before reading the position.
        if (mc.field_71441_e == null || mc.field_71439_g == null || mc.field_71462_r != null)
          return;
        next(60);
        return;
      case 2:
        // The anchor is taken once here; walls, paintings, teleports and clicks in every later
        // step are offsets from px, gy and pz.
        px = MathHelper.func_76128_c(mc.field_71439_g.field_70165_t);
        gy = MathHelper.func_76128_c(mc.field_71439_g.field_70121_D.field_72338_b) - 1;
        pz = MathHelper.func_76128_c(mc.field_71439_g.field_70161_v);
        // The commands are sent as chat from the client player. The dye counts set up the three
        // conversions that follow: 64 blue for A, 3 red that should fall short on B, 8 yellow that
        // should cover B.
        for (String cmd :
            new String[] {
              "/difficulty 0",
              "/time set 6000",
              "/weather clear",
              "/gamerule doDaylightCycle false",
              "/clear",
              "/give @p minecraft:dye 64 4", // A: convert with 64 blue
              "/give @p minecraft:dye 3 1", // B: 3 red
              "/give @p minecraft:dye 8 11" // B: 8 yellow
            }) mc.field_71439_g.func_71165_d(cmd);
        // buildScene runs later on the server thread. The 40-tick wait gives it and the commands
        // time to run before step 3 flushes its lines.
        onServer(this::buildScene);
        next(40);
        return;

      // ----- A: convert with 64 blue -----
      case 3:
        // Moves buildScene's lines into the report. Chat from the setup commands is then dropped,
        // so chatTo in step 6 reports only the messages that follow the conversion.
        flush();
        chat.clear();
        // Stands 3.5 blocks in front of the wall at pz-4, facing it with yaw 180, and selects blue
        // before the click in step 4.
        view(px + 0.5, gy + 1, pz - 0.5, 180f, -10f);
        hold(slotOfDye(BLUE));
        next(15);
        return;
      case 4:
        // Right-clicks painting A by its entity id on the client. If the client has no such
        // entity, interact only adds a line and the run goes on.
        interact(paintingA);
        next(20);
        return;
      case 5:
        // afterConvertA sets canvasA and idA, which every later step on canvas A depends on.
        onServer(this::afterConvertA);
        next(5);
        return;
      case 6:
        {
          flush();
          chatTo("converting A with 64 blue");
          // The same entity id is looked up on the client to see whether the canvas reached it. If
          // something else is there, name(e) reports that object's class, or "none".
          Entity e = mc.field_71441_e.func_73045_a(canvasA);
          report.add(
              "client sees canvas A: "
                  + (e instanceof EntityCanvas
                      ? ((EntityCanvas) e).blocksWide()
                          + "x"
                          + ((EntityCanvas) e).blocksHigh()
                          + " id "
                          + ((EntityCanvas) e).canvasId()
                          + " painted "
                          + ((EntityCanvas) e).isPainted()
                      : name(e)));
          // This flag is set for world screenshots and cleared again before painter screenshots
          // (step 21, step 38) and in finish.
          mc.field_71474_y.field_74319_N = true;
          // Moves back to pz+2.5 and a little to the right, looking down 14 degrees, to frame the
          // 4x4 canvas for cv01.
          view(px + 1.0, gy + 1, pz + 2.5, 180f, -14f);
          next(30);
          return;
        }
      case 7:
        shot("cv01_blank_canvas");
        view(px + 7.5, gy + 1, pz - 0.5, 180f, -5f);
        // Turns to painting B at px+7 and selects red, so step 8 only needs to click.
        hold(slotOfDye(RED));
        next(15);
        return;

      // ----- B: 3 red (needs 4) -----
      case 8:
        // With 3 red against a cost of 4, the conversion should fail: afterRedOnB expects painting
        // B still present, red unchanged and only one canvas.
        interact(paintingB);
        next(20);
        return;
      case 9:
        onServer(this::afterRedOnB);
        next(5);
        return;
      case 10:
        flush();
        chatTo("3 red on B (needs 4)");
        // Yellow is selected for a second click on the same painting B, which should now convert
        // it.
        hold(slotOfDye(YELLOW));
        next(10);
        return;

      // ----- B: 8 yellow -----
      case 11:
        interact(paintingB);
        next(20);
        return;
      case 12:
        // afterYellowOnB also lowers the budget to 20 before C is tried.
        onServer(this::afterYellowOnB);
        next(5);
        return;
      case 13:
        flush();
        chatTo("8 yellow on B");
        // Turns to painting C at px-8 while yellow stays selected.
        view(px - 7.5, gy + 1, pz - 0.5, 180f, -5f);
        next(15);
        return;

      // ----- C: budget now reached -----
      case 14:
        // C is 1x1. With A (16) and B (4) placed, the area is already 20, so converting C would go
        // over the budget of 20 and should be refused.
        interact(paintingC);
        next(20);
        return;
      case 15:
        onServer(this::afterBudgetOnC);
        next(5);
        return;
      case 16:
        flush();
        chatTo("C with the budget at 20");
        view(px + 0.5, gy + 1, pz - 0.5, 180f, -10f);
        next(15);
        return;

      // ----- a canvas that is done: dye on it does nothing -----
      case 17:
        // Yellow is still selected. Clicking the finished canvas A should neither use up the dye
        // nor add yellow to its palette.
        interact(canvasA);
        next(20);
        return;
      case 18:
        onServer(this::afterYellowOnA);
        next(5);
        return;
      case 19:
        flush();
        chatTo("yellow on canvas A");
        // The last empty hotbar slot is selected, so the click in step 20 is made with nothing
        // held.
        hold(emptySlot());
        next(10);
        return;

      // ----- open the painter -----
      case 20:
        interact(canvasA);
        next(30);
        return;
      case 21:
        {
          // painter() is null unless the current screen is a GuiCanvasPainter. On null the run
          // jumps to 98 and ends on the next tick, because wait is still 0.
          GuiCanvasPainter gui = painter();
          report.add(
              "painter open: "
                  + (gui != null)
                  + (gui != null ? " (" + gui.describeForTest() + ")" : ", screen " + name(mc.field_71462_r)));
          if (gui == null) {
            step = 98;
            return;
          }
          // Cleared so the cv02 screenshot shows the painter screen.
          mc.field_71474_y.field_74319_N = false;
          // the palette is all five shades of every dye, from the very first stroke
          String shades = gui.paletteForTest();
          // Each call returns the colour selected by clicking that dye, which is compared with
          // CanvasColors.dye for the same damage value.
          int red = gui.clickDyeForTest(RED);
          int yellow = gui.clickDyeForTest(YELLOW);
          String redShades = gui.shadesForTest(RED);
          // The expected 80 swatches are five shades for each of the 16 dyes, with nothing picked
          // yet.
          boolean shadesOk =
              shades.equals("80 swatches, 0 picked")
                  && red == CanvasColors.dye(RED)
                  && yellow == CanvasColors.dye(YELLOW);
          report.add(
              (shadesOk ? "PASS" : "FAIL")
                  + " every dye can be picked in five shades from the start ("
                  + shades
                  + "; red "
                  + (red == CanvasColors.dye(RED))
                  + ", yellow "
                  + (yellow == CanvasColors.dye(YELLOW))
                  + "; red's shades "
                  + redShades
                  + ")");
          shot("cv02_painter");
          // a fill, then three strokes
          gui.fillForTest(FILL_COLOR, 5, 5);
          gui.strokeForTest(false, LINE_COLOR, 12, 100, 40, 60, 300, 60);
          gui.strokeForTest(true, CELL_COLOR, 16, 100, 64, 200, 400, 200);
          gui.strokeForTest(false, HALF_COLOR, 24, 50, 100, 300, 420, 420);
          // Gives the strokes 40 ticks to reach the server before afterStrokes reads its image.
          next(40);
          return;
        }
      case 22:
        onServer(this::afterStrokes);
        next(5);
        return;
      case 23:
        {
          flush();
          // Reads the client's copy of the image by canvas id and reports the same sample points
          // as afterStrokes, so the two lines can be compared in the report.
          ClientCanvas cc = ClientCanvasManager.canvasForTest(idA);
          report.add(
              "client image after strokes: "
                  + pixels(cc == null ? null : cc.image)
                  + (cc != null ? ", seq " + cc.seq() + ", ready " + cc.isReady() : ""));
          GuiCanvasPainter gui = painter();
          if (gui != null) {
            // the colour at the point the player clicked joins the row of recents below the palette
            String first = gui.pickForTest(170, 60);
            String second = gui.pickForTest(170, 60);
            boolean recentOk =
                first.equals("80 -> 81, colour FF3030") && second.equals("81 -> 81, colour FF3030");
            report.add(
                (recentOk ? "PASS" : "FAIL")
                    + " a picked colour joins the swatches below, once ("
                    + first
                    + "; again "
                    + second
                    + ")");
          }
          shot("cv03_painted");
          // the next screenshot is taken at GUI scale 1, zoomed in
          savedGuiScale = mc.field_71474_y.field_74335_Z;
          mc.field_71474_y.field_74335_Z = 1;
          if (gui != null) {
            // The painter is set up again with a width and height from a ScaledResolution built
            // after the change, so its layout matches scale 1 before it zooms.
            net.minecraft.client.gui.ScaledResolution sr =
                new net.minecraft.client.gui.ScaledResolution(
                    mc, mc.field_71443_c, mc.field_71440_d);
            gui.func_146280_a(mc, sr.func_78326_a(), sr.func_78328_b());
            String zoom = gui.zoomForTest(3, true);
            // "zoom 300%, x,y -> x,y": the point under the middle before and after zooming
            String[] parts = zoom.split(", ");
            boolean zoomOk = false;
            if (parts.length == 2 && parts[0].equals("zoom 300%")) {
              String[] before = parts[1].split(" -> ")[0].split(",");
              String[] after = parts[1].split(" -> ")[1].split(",");
              zoomOk =
                  Math.abs(Integer.parseInt(before[0]) - Integer.parseInt(after[0])) <= 1
                      && Math.abs(Integer.parseInt(before[1]) - Integer.parseInt(after[1])) <= 1;
            }
            report.add(
                (zoomOk ? "PASS" : "FAIL")
                    + " zooming in keeps the point under the middle where it was (" + zoom + ")");
            // Renames to TITLE and then runs action 5; afterUnlock reports the title and lock
            // state that result.
            gui.nameForTest(TITLE);
            gui.actionForTest(5, "");
          }
          next(20);
          return;
        }
      case 24:
        {
          shot("cv03b_painter_scale1_zoom_grid"); // zoomed in at GUI scale 1
          // The real GUI scale is restored right after the screenshot. The painter is then zoomed
          // back out and set up again for that scale.
          mc.field_71474_y.field_74335_Z = savedGuiScale;
          GuiCanvasPainter gui = painter();
          if (gui != null) {
            gui.zoomForTest(0, false); // zoom back out
            net.minecraft.client.gui.ScaledResolution sr =
                new net.minecraft.client.gui.ScaledResolution(
                    mc, mc.field_71443_c, mc.field_71440_d);
            gui.func_146280_a(mc, sr.func_78326_a(), sr.func_78328_b());
          }
          onServer(this::afterUnlock);
          next(5);
          return;
        }
      case 25:
        {
          flush();
          // lock, then undo
          GuiCanvasPainter gui = painter();
          if (gui != null) {
            // Action 4 and then action 2 run in this order. afterUndo expects the canvas to be
            // locked and (260,360) to be back at the fill colour, which means the last stroke was
            // removed.
            gui.actionForTest(4, "");
            gui.actionForTest(2, "");
          }
          next(20);
          return;
        }
      case 26:
        // 140 ticks: the autosave is checked after 7 s
        onServer(this::afterUndo);
        next(140);
        return;
      case 27:
        // afterAutosave reports whether a file exists, the entity's saved seq and the session seq,
        // once the 140-tick wait has passed.
        onServer(this::afterAutosave);
        next(5);
        return;
      case 28:
        {
          flush();
          // sign with the title
          GuiCanvasPainter gui = painter();
          if (gui != null) {
            // Action 7 with TITLE signs the canvas; afterSign reports the entity and the name its
            // item would carry.
            gui.actionForTest(7, TITLE);
          }
          next(20);
          return;
        }
      case 29:
        onServer(this::afterSign);
        next(5);
        return;
      case 30:
        flush();
        if (mc.field_71462_r != null) mc.field_71439_g.func_71053_j(); // close the painter
        mc.field_71474_y.field_74319_N = true;
        // Uses the same position and angles as cv01, so the signed canvas can be compared with the
        // blank one.
        view(px + 1.0, gy + 1, pz + 2.5, 180f, -14f);
        next(30);
        return;
      case 31:
        shot("cv04_signed_on_wall");
        // breakA takes canvas A down on the server, reports the drop and puts a copy of the item
        // into the inventory, which step 32 then looks for.
        onServer(this::breakA);
        next(20);
        return;
      case 32:
        {
          flush();
          // Only the nine hotbar slots are searched. With no canvas item, the line says "none" and
          // hold logs that there was nothing to hold.
          int slot = slotOfCanvasItem();
          ItemStack hand = slot < 0 ? null : mc.field_71439_g.field_71071_by.func_70301_a(slot);
          report.add(
              "canvas item on the client: "
                  + (hand == null ? "none" : hand.func_82833_r() + " " + hand.func_77978_p()));
          hold(slot);
          view(px + 0.5, gy + 1, pz - 0.5, 180f, -10f);
          next(15);
          return;
        }
      case 33:
        // Right-clicks the +z face of the wall block where painting A hung, the face turned toward
        // the player, with the canvas item selected.
        rightClickBlock(px, gy + 3, pz - 4, 3);
        next(20);
        return;
      case 34:
        onServer(this::afterReplace);
        next(5);
        return;
      case 35:
        flush();
        chatTo("hanging the signed item again");
        hold(emptySlot());
        next(10);
        return;
      case 36:
        // The re-hung canvas is clicked with an empty hand; step 37 reports what the painter shows
        // for a signed canvas.
        interact(canvasA2);
        next(40);
        return;
      case 37:
        {
          GuiCanvasPainter gui = painter();
          report.add(
              "painter on the re-hung signed canvas: "
                  + (gui != null ? gui.describeForTest() : "not open"));
          onServer(this::afterReopen);
          next(5);
          return;
        }
      case 38:
        {
          flush();
          ClientCanvas cc = ClientCanvasManager.canvasForTest(idA);
          report.add(
              "client image after re-hanging: "
                  + pixels(cc == null ? null : cc.image)
                  + (cc != null ? ", seq " + cc.seq() + ", ready " + cc.isReady() : ""));
          mc.field_71474_y.field_74319_N = false;
          shot("cv05_reopened_view_only");
          if (mc.field_71462_r != null)
            mc.field_71439_g.func_71053_j(); // close the painter

          // ----- a copy of the signed canvas, hung on the floor -----
          onServer(this::giveCopy);
          next(20);
          return;
        }
      case 39:
        hold(slotOfCanvasItem());
        // Stands at px+8.5 facing away from the wall, with pitch 60 looking down at the floor
        // ahead.
        view(px + 8.5, gy + 1, pz + 2.5, 0f, 60f); // looking down at the floor
        next(15);
        return;
      case 40:
        // Side 1 is the top face of the floor block at gy, six blocks in front of the anchor;
        // rightClickBlock puts the hit point at y+1.
        rightClickBlock(px + 8, gy, pz + 6, 1); // on the floor
        next(30);
        return;
      case 41:
        onServer(this::afterFloor);
        next(5);
        return;
      case 42:
        flush();
        chatTo("hanging the copy on the floor");
        mc.field_71474_y.field_74319_N = true;
        // Steps back one block with a shallower pitch to frame the floor copy for cv06.
        view(px + 8.5, gy + 1, pz + 1.5, 0f, 40f);
        next(30);
        return;
      case 43:
        shot("cv06_floor_copy");
        // ----- player commands -----
        view(px + 0.5, gy + 1, pz - 0.5, 180f, -14f);
        next(15);
        return;
      case 44:
        chat.clear();
        // Chat was cleared first, so chatTo in step 45 reports only the replies to these two
        // commands.
        mc.field_71439_g.func_71165_d("/canvas info");
        mc.field_71439_g.func_71165_d(
            "/canvas budget " + mc.field_71439_g.func_70005_c_());
        next(20);
        return;
      case 45:
        // take the blank canvas B down and hang it again
        chatTo("commands");
        // blankCanvasRoundTrip runs during the 10-tick wait, and its lines reach the report at the
        // flush in step 46.
        onServer(this::blankCanvasRoundTrip);
        next(10);
        return;
      case 46:
        // canvas B taken down in the middle of a stroke
        flush();
        // flush reports the round trip first. paintThenTakeDown then sets movedId, movedAt,
        // movedPixels and movedItem, which steps 47 to 53 use.
        onServer(this::paintThenTakeDown);
        next(40);
        return;
      case 47:
        // forgetAndHangAgain evicts the canvas and hangs the dropped item at movedAt; the 40 ticks
        // give the re-hung canvas time to settle before the comparison.
        onServer(this::forgetAndHangAgain);
        next(40);
        return;
      case 48:
        onServer(this::compareAfterReload);
        next(5);
        return;
      case 49:
        flush();
        // Faces the spot where B hung, from one block further back than in the earlier visits.
        view(px + 7.5, gy + 1, pz - 1.5, 180f, 0f);
        next(20);
        return;
      case 50:
        // The painter is opened from the server on the moved canvas. Thirty ticks later,
        // toolChecks expects that painter to be the client's screen.
        onServer(this::openPainterOnMoved);
        next(30);
        return;
      case 51:
        // Runs on the client, then waits 40 ticks so the strokes, erasing and shapes reach the
        // server before checkToolsOnServer reads them.
        toolChecks();
        next(40);
        return;
      case 52:
        onServer(this::checkToolsOnServer);
        next(20);
        return;
      case 53:
        {
          flush();
          GuiCanvasPainter gui = painter();
          boolean brush =
              gui != null && gui.showsBrushForTest(FAKE_PAINTER);
          report.add(
              (brush ? "PASS" : "FAIL")
                  + " another painter's brush shows in the painter (fake painter "
                  + FAKE_PAINTER
                  + " shown "
                  + brush
                  + ")");
          shot("cv07_new_tools");
          // next(0) moves to step 54, which has no case, so the following tick ends in finish.
          next(0);
          return;
        }
      default:
        // Reached after the last step, and also from 98 when no painter opened and from 99 after
        // an exception.
        finish();
    }
  }

  // ==================================================================
  // server-side stages
  // ==================================================================

  private static final int FAKE_PAINTER = 999_999;

  /** Within 40 in each colour channel. */
  private static boolean near(int actual, int expected) {
    // Compares the three 8-bit channels separately and ignores the top byte. Example: 0x00A000
    // against 0x00AA00 differs by 10 in green and passes, but 0x3050FF against 0x00AA00 differs by
    // 48 in red and fails.
    return Math.abs((actual >> 16 & 0xff) - (expected >> 16 & 0xff)) <= 40
        && Math.abs((actual >> 8 & 0xff) - (expected >> 8 & 0xff)) <= 40
        && Math.abs((actual & 0xff) - (expected & 0xff)) <= 40;
  }

  /** Canvas B as it was taken down mid-stroke, for the steps after it is hung again. */
  private volatile long movedId;
  /**
   * movedPixels is the server picture right after the unfinished stroke, movedItem is a copy of
   * the dropped item, and movedAt holds the three hanging-position ints read from canvas B.
   */
  private volatile int[] movedPixels;
  private volatile net.minecraft.item.ItemStack movedItem;
  private volatile int[] movedAt;

  /**
   * Calls open for every live canvas carrying movedId; after forgetAndHangAgain there should be
   * exactly one.
   */
  private void openPainterOnMoved() {
    for (EntityCanvas c : canvases()) {
      if (c.canvasId() == movedId && !c.field_70128_L) {
        com.talvatra.mc17101.core.ServerCanvasManager.open(player(), c);
      }
    }
  }

  /**
   * The painter's tools on the moved canvas, driven from the client: the slider ranges, mirrored
   * strokes, the eraser, shapes and saving a PNG.
   */
  private void toolChecks() {
    // Runs on the client thread against whatever screen is open, so its verdicts go straight into
    // report rather than through serverLines.
    GuiCanvasPainter gui = painter();
    if (gui == null) {
      report.add("FAIL the tools: no painter open on the moved canvas (screen " + name(mc.field_71462_r) + ")");
      return;
    }
    // "1,8,64 5,100" reads as the size minimum, middle and maximum, followed by the opacity
    // minimum and maximum in percent.
    String sizes = gui.slidersForTest();
    report.add(
        (sizes.equals("1,8,64 5,100") ? "PASS" : "FAIL")
            + " the size slider runs 1 to 64 with 8 in the middle, opacity 5 to 100 % ("
            + sizes
            + ")");
    // With mirroring on, the strokes at x 20 to 60 on rows 150 and 170 should also appear at 255 -
    // x on the other half; the server checks x 40 and its mirror 215.
    gui.setMirrorForTest(true);
    gui.strokeForTest(false, 0x00AA00, 6, 100, 20, 150, 60, 150); // green, one side
    gui.strokeForTest(false, 0x00AA00, 6, 100, 20, 170, 60, 170); // another, a little lower
    // Erases x 30 to 50 on row 170 while mirroring is still on, so both copies of the lower stroke
    // should show the bottom colour at x 40 and at 215.
    gui.eraseForTest(10, 30, 170, 50, 170); // eraser: puts back the canvas's own colour
    gui.setMirrorForTest(false);
    // Shape 2 spans (30,190) to (90,240). Shape 3 spans (150,180) to (230,240), whose centre is
    // (190,210) and whose left end is (150,210), the points checked on the server.
    gui.shapeForTest(2, 0xFF00FF, 4, 30, 190, 90, 240); // rectangle outline
    gui.shapeForTest(3, 0x00FFFF, 4, 150, 180, 230, 240); // ellipse outline

    // The saved file is read back with ImageIO and must be 256x256. It is deleted afterwards
    // whether or not it could be read.
    java.io.File png = gui.savePngForTest();
    String pngReport = "no file";
    boolean pngOk = false;
    if (png != null && png.isFile()) {
      try {
        java.awt.image.BufferedImage img = javax.imageio.ImageIO.read(png);
        pngReport = png.getName() + " " + img.getWidth() + "x" + img.getHeight();
        pngOk = img.getWidth() == 256 && img.getHeight() == 256;
      } catch (Exception e) {
        pngReport = png.getName() + " unreadable: " + e;
      }
      png.delete();
    }
    report.add(
        (pngOk ? "PASS" : "FAIL")
            + " PNG saves the painting at its own size (" + pngReport + ")");
  }

  /** The tools' results as the server's picture has them. */
  private void checkToolsOnServer() {
    // The last live canvas carrying movedId is used. Its bottom colour is what the eraser and the
    // shape interiors should hold.
    EntityCanvas moved = null;
    for (EntityCanvas c : canvases()) {
      if (c.canvasId() == movedId && !c.field_70128_L) moved = c;
    }
    CanvasImage image = ServerCanvasManager.imageForTest(movedId);
    if (moved == null || image == null) {
      serverLines.add("FAIL the tools: the moved canvas or its picture is gone");
      return;
    }
    // All comparisons are on 24-bit RGB: the top byte is masked off the bottom colour and off
    // every sample.
    int paper = moved.bottomColor() & 0xFFFFFF;

    // the mirrored strokes for the two sides, then the eraser
    int left = image.get(40, 150) & 0xFFFFFF;
    int right = image.get(215, 150) & 0xFFFFFF;
    serverLines.add(
        (near(left, 0x00AA00) && near(right, 0x00AA00) ? "PASS" : "FAIL")
            + " mirror mode paints the other half too (" + hex(left) + " at 40,150 and "
            + hex(right) + " at its mirror 215,150)");

    int erased = image.get(40, 170) & 0xFFFFFF;
    int erasedRight = image.get(215, 170) & 0xFFFFFF;
    serverLines.add(
        (erased == paper && erasedRight == paper ? "PASS" : "FAIL")
            + " the eraser paints the canvas's own bottom colour, mirrored too ("
            + hex(erased) + ", " + hex(erasedRight) + ", bottom " + hex(paper) + ")");

    // the rectangle: the edge is painted, the middle is not
    int edge = image.get(60, 190) & 0xFFFFFF;
    int inside = image.get(60, 215) & 0xFFFFFF;
    serverLines.add(
        (near(edge, 0xFF00FF) && inside == paper ? "PASS" : "FAIL")
            + " a rectangle is its outline (" + hex(edge) + " on the edge, "
            + hex(inside) + " inside)");

    // the ellipse: the rim is painted, the middle is not
    int ellipseRim = image.get(150, 210) & 0xFFFFFF; // leftmost point of the ellipse
    int ellipseIn = image.get(190, 210) & 0xFFFFFF;
    serverLines.add(
        (near(ellipseRim, 0x00FFFF) && ellipseIn == paper ? "PASS" : "FAIL")
            + " an ellipse is its outline (" + hex(ellipseRim) + " at its left end, "
            + hex(ellipseIn) + " in the middle)");

    // a stroke from a second painter
    CanvasOp op = new CanvasOp();
    op.reset(0, 0xFF8800, 8, 255);
    op.begin = true;
    op.addPoint(100, 120);
    op.addPoint(110, 125);
    boolean painted =
        ServerCanvasManager.paintAsForTest(java.util.UUID.randomUUID(), FAKE_PAINTER, moved, op);
    serverLines.add("  a second painter painted: " + painted);

    // a dropped canvas and a plain painting side by side, then an explosion between them
    net.minecraft.world.World w = world();
    // The drops sit at px-12.5, clear of the walls, which span px-8 to px+8.
    double bx = px - 12.5; // away from the walls
    double by = gy + 1.2, bz = pz + 6.5;
    net.minecraft.entity.item.EntityItem canvasDrop = new net.minecraft.entity.item.EntityItem(
        w, bx, by, bz, CanvasItem.of(moved));
    net.minecraft.entity.item.EntityItem plainDrop =
        new net.minecraft.entity.item.EntityItem(
            w, bx + 1.0, by, bz, new net.minecraft.item.ItemStack(net.minecraft.init.Items.field_151159_an));
    canvasDrop.field_145804_b = 200; // no pickup while the test runs
    plainDrop.field_145804_b = 200;
    w.func_72838_d(canvasDrop);
    w.func_72838_d(plainDrop);
    // An explosion of strength 3 half a block from each drop at the same height. The canvas drop
    // must survive, while the plain painting beside it is expected to die.
    w.func_72876_a(null, bx + 0.5, by, bz, 3.0F, false);
    boolean blownKept = !canvasDrop.field_70128_L && plainDrop.field_70128_L;
    serverLines.add(
        (blownKept ? "PASS" : "FAIL")
            + " a dropped canvas is not blown up (canvas item gone "
            + canvasDrop.field_70128_L
            + ", plain painting beside it gone "
            + plainDrop.field_70128_L
            + ")");
    // The surviving canvas drop is removed, so it does not stay in the world after the check.
    canvasDrop.func_70106_y();
  }

  /**
   * Paint canvas B (unsigned) with a stroke left unfinished, take it down and read back what it
   * dropped.
   */
  private void paintThenTakeDown() {
    // Picks an unsigned 2-wide canvas that is not A; the floor copy is 4 wide, so it cannot match.
    // If several match, the last one wins.
    EntityCanvas b = null;
    for (EntityCanvas c : canvases()) {
      if (c.canvasId() != idA && c.blocksWide() == 2 && !c.isSigned()) b = c;
    }
    if (b == null) {
      serverLines.add("FAIL taken down mid-stroke: no unsigned canvas B");
      return;
    }
    net.minecraft.entity.player.EntityPlayerMP player = player();
    movedId = b.canvasId();
    movedAt = new int[] {b.field_146063_b, b.field_146064_c, b.field_146062_d};
    movedPixels = ServerCanvasManager.paintUnfinishedForTest(player, b);
    // seq is read after the unfinished stroke and before the canvas is taken down; the dropped
    // item's Seq tag must equal it.
    int seq = ServerCanvasManager.seqForTest(movedId);

    // take it down
    b.func_70097_a(net.minecraft.util.DamageSource.func_76365_a(player), 1f);

    // Scans the loaded entities for a live item whose tag carries movedId, keeps a copy of its
    // stack and removes the drop from the world.
    for (Object o : world().field_72996_f) {
      if (!(o instanceof net.minecraft.entity.item.EntityItem) || ((net.minecraft.entity.item.EntityItem) o).field_70128_L)
        continue;
      net.minecraft.item.ItemStack s = ((net.minecraft.entity.item.EntityItem) o).func_92059_d();
      if (CanvasItem.tag(s) == null || CanvasItem.id(CanvasItem.tag(s)) != movedId) continue;
      movedItem = s.func_77946_l(); // keep a copy before clearing it
      ((net.minecraft.entity.item.EntityItem) o).func_70106_y(); // take it out of the world
    }
    // Bit 4 of Flags marks the item as painted. The item must also carry the session seq and must
    // not be signed.
    boolean ok =
        movedPixels != null
            && movedItem != null
            && (CanvasItem.tag(movedItem).func_74771_c("Flags") & 4) != 0 // painted
            && CanvasItem.tag(movedItem).func_74762_e("Seq") == seq
            && !CanvasItem.isSigned(CanvasItem.tag(movedItem));
    serverLines.add(
        (ok ? "PASS" : "FAIL")
            + " taken down mid-stroke, the canvas drops as painted with the picture's number ("
            + (movedItem == null ? "no canvas item dropped" : CanvasItem.tag(movedItem))
            + ", session seq "
            + seq
            + ")");
  }

  /**
   * Save and forget the moved canvas, then hang its item again where it hung, as after a restart.
   */
  private void forgetAndHangAgain() {
    // Does nothing if paintThenTakeDown found no drop, in which case compareAfterReload also
    // reports from stale or missing data.
    if (movedItem == null || movedAt == null) return;
    boolean forgotten = com.talvatra.mc17101.core.ServerCanvasManager.evictForTest(movedId);
    boolean file = com.talvatra.mc17101.core.ServerCanvasManager.hasFile(movedId);

    net.minecraft.entity.player.EntityPlayerMP player = player();
    // The selected slot's stack is swapped for a copy of the item, which is used as from a click
    // on face 3 at movedAt, and then put back, so the inventory ends as it was.
    int slot = player.field_71071_by.field_70461_c; // the selected hotbar slot
    net.minecraft.item.ItemStack held = player.field_71071_by.func_70301_a(slot);
    // a copy of the dropped item goes into the hand
    net.minecraft.item.ItemStack item = movedItem.func_77946_l();
    player.field_71071_by.func_70299_a(slot, item);
    boolean hung =
        com.talvatra.mc17101.handler.gameplay.CanvasHandler.useCanvasItem(
            item, player, world(), movedAt[0], movedAt[1], movedAt[2], 3);
    player.field_71071_by.func_70299_a(slot, held);

    EntityCanvas again = null;
    for (EntityCanvas c : canvases()) {
      if (c.canvasId() == movedId && !c.field_70128_L) again = c;
    }
    // load the picture of the re-hung canvas
    if (again != null) com.talvatra.mc17101.core.ServerCanvasManager.loadForTest(again);
    serverLines.add(
        "  saved and forgotten "
            + forgotten
            + ", file "
            + file
            + ", hung again "
            + hung
            + ", "
            + (again == null ? "no canvas with the old id" : describe(again)));
  }

  /** Compare the hung-again canvas with what was taken down: every stroke, nothing invented. */
  private void compareAfterReload() {
    if (movedPixels == null) return;
    int[] now = com.talvatra.mc17101.core.ServerCanvasManager.pixelsForTest(movedId);
    // Arrays.equals gives the verdict. differ is counted only when both lengths match, so a length
    // mismatch shows as 0 differing pixels next to FAIL.
    boolean same = now != null && java.util.Arrays.equals(now, movedPixels);
    int differ = 0;
    if (now != null && now.length == movedPixels.length) {
      for (int i = 0; i < now.length; i++) {
        if (now[i] != movedPixels[i]) differ++;
      }
    }
    serverLines.add(
        (same ? "PASS" : "FAIL")
            + " hung again after a restart, the unsigned canvas has every stroke, the unfinished one too ("
            + (now == null ? "picture not loaded" : differ + " of " + now.length + " pixels differ")
            + ")");
  }

  /**
   * Finds the server player by the client player's name through the integrated server. Called from
   * server stages, from describe and from placedArea.
   */
  private net.minecraft.entity.player.EntityPlayerMP player() {
    return net.minecraft.server.MinecraftServer.func_71276_C()
        .func_71203_ab()
        .func_152612_a(mc.field_71439_g.func_70005_c_());
  }

  private net.minecraft.world.World world() {
    // World of dimension 0 on the integrated server, used by every server stage.
    return net.minecraft.server.MinecraftServer.func_71276_C().func_71218_a(0);
  }

  private void buildScene() {
    net.minecraft.world.World w = world();
    // Three walls in the plane z = pz-4: 9 by 6 behind A, 2 by 2 behind B at px+7, and a single
    // block behind C at px-8, each filled with flag 3.
    wall(w, px - 4, px + 4, gy + 1, gy + 6, pz - 4);
    wall(w, px + 7, px + 8, gy + 2, gy + 3, pz - 4);
    wall(w, px - 8, px - 8, gy + 2, gy + 2, pz - 4);

    // each painting size must map to a canvas of the same size
    checkShapes(w);

    paintingA = spawnPainting(w, px, gy + 3, pz - 4, EntityPainting.EnumArt.Pointer); // 64x64
    paintingB = spawnPainting(w, px + 7, gy + 2, pz - 4, EntityPainting.EnumArt.Bust); // 32x32
    paintingC = spawnPainting(w, px - 8, gy + 2, pz - 4, EntityPainting.EnumArt.Kebab); // 16x16
    // Remembered before any change so afterBudgetOnC can restore it.
    savedBudget = ModConfig.canvasAreaBudget;
    serverLines.add(
        "budget setting "
            + savedBudget
            + ", storage accepting "
            + ServerCanvasManager.acceptingNew());
  }

  /**
   * Fills the inclusive range x0..x1 by y0..y1 at a single z.
   */
  private static void wall(net.minecraft.world.World w, int x0, int x1, int y0, int y1, int z) {
    for (int x = x0; x <= x1; x++)
      for (int y = y0; y <= y1; y++)
        w.func_147465_d(x, y, z, net.minecraft.init.Blocks.field_150348_b, 0, 3);
  }

  /**
   * Check that CanvasShapes.forPainting, fed an EntityPainting of each art, answers with the size
   * of the painting's art in blocks.
   */
  private void checkShapes(net.minecraft.world.World w) {
    EntityPainting.EnumArt[] all =
        new EntityPainting.EnumArt[] {
          EntityPainting.EnumArt.Kebab, // 16x16
          EntityPainting.EnumArt.Pool, // 32x16
          EntityPainting.EnumArt.Wanderer, // 16x32
          EntityPainting.EnumArt.Bust, // 32x32
          EntityPainting.EnumArt.Fighters, // 64x32
          EntityPainting.EnumArt.Skeleton, // 64x48
          EntityPainting.EnumArt.Pointer // 64x64
        };
    StringBuilder seen = new StringBuilder();
    boolean ok = true;
    for (EntityPainting.EnumArt art : all) {
      // The probe is built for each art but never added to the world; only
      // CanvasShapes.forPainting sees it.
      EntityPainting probe = new EntityPainting(w, px, gy + 3, pz - 4, 0);
      probe.field_70522_e = art;
      probe.func_82328_a(0);
      int[] size = CanvasShapes.forPainting(w, probe);
      // Art sizes are in pixels, 16 to a block, so Skeleton at 64x48 is expected as "4x3". A null
      // answer is shown as "none" and fails.
      String expected = art.field_75703_B / 16 + "x" + art.field_75704_C / 16;
      String got = size == null ? "none" : size[0] + "x" + size[1];
      if (!expected.equals(got)) ok = false;
      if (seen.length() > 0) seen.append(", ");
      seen.append(expected).append(" -> ").append(got);
    }
    serverLines.add(
        (ok ? "PASS" : "FAIL")
            + " each painting size makes a canvas of its own size ("
            + seen
            + ")");
  }

  private int spawnPainting(
      net.minecraft.world.World w, int x, int y, int z, EntityPainting.EnumArt art) {
    // The report line gives the position relative to the anchor, the art's size in blocks and its
    // validity. The return value is the entity id the client steps click.
    EntityPainting p = new EntityPainting(w, x, y, z, 0);
    p.field_70522_e = art;
    p.func_82328_a(0);
    w.func_72838_d(p);
    serverLines.add(
        "painting at "
            + (x - px)
            + ","
            + (y - gy)
            + ","
            + (z - pz)
            + " (relative): art "
            + p.field_70522_e.field_75702_A
            + " "
            + p.field_70522_e.field_75703_B / 16
            + "x"
            + p.field_70522_e.field_75704_C / 16
            + ", valid "
            + p.func_70518_d());
    return p.func_145782_y();
  }

  /**
   * Null when the id is unknown or belongs to another kind of entity, for example after the canvas
   * was taken down.
   */
  private EntityCanvas canvasEntity(int entityId) {
    Entity e = world().func_73045_a(entityId);
    return e instanceof EntityCanvas ? (EntityCanvas) e : null;
  }

  /**
   * Lists canvases including dead ones still in the entity list; callers filter them with
   * field_70128_L where it matters.
   */
  private List<EntityCanvas> canvases() {
    List<EntityCanvas> out = new ArrayList<>();
    for (Object o : world().field_72996_f) if (o instanceof EntityCanvas) out.add((EntityCanvas) o);
    return out;
  }

  /**
   * Must run on the server thread, because it calls player() for the owner check.
   */
  private String describe(EntityCanvas c) {
    return c.blocksWide()
        + "x"
        + c.blocksHigh()
        + " id "
        + c.canvasId()
        + " dir "
        + c.field_82332_a
        + " palette "
        + Integer.toBinaryString(c.paletteMask())
        + " locked "
        + c.isLocked()
        + " signed "
        + c.isSigned()
        + " painted "
        + c.isPainted()
        + " title '"
        + c.title()
        + "' artist "
        + c.artistName()
        + " ownerIsPlayer "
        + c.isOwner(player())
        + " savedSeq "
        + c.savedSeq();
  }

  /**
   * -1 when CanvasRegistry.get() returns null; otherwise the registry's placed area for the server
   * player's id.
   */
  private int placedArea() {
    com.talvatra.mc17101.canvas.CanvasRegistry r = com.talvatra.mc17101.canvas.CanvasRegistry.get();
    return r == null ? -1 : r.placedArea(player().func_110124_au());
  }

  /**
   * A blank canvas B keeps its palette, bottom colour and size when it is taken down and hung
   * again.
   */
  private void blankCanvasRoundTrip() {
    // canvas B, still blank
    EntityCanvas b = null;
    // The last blank 2x2 canvas that is not A wins.
    for (EntityCanvas c : canvases()) {
      if (c.canvasId() != idA && !c.isPainted() && c.blocksWide() == 2 && c.blocksHigh() == 2)
        b = c;
    }
    if (b == null) {
      serverLines.add("FAIL a blank canvas keeps its colours when taken down: no blank canvas B found");
      return;
    }
    long id = b.canvasId();
    int palette = b.paletteMask();
    int bottom = b.bottomColor();
    int x = b.field_146063_b, y = b.field_146064_c, z = b.field_146062_d;
    net.minecraft.entity.player.EntityPlayerMP player = player();
    // The canvas is taken down with the player as damage source; its position is kept so it can be
    // hung again at the same place.
    b.func_70097_a(net.minecraft.util.DamageSource.func_76365_a(player), 1f);

    // find this canvas among the drops
    net.minecraft.entity.item.EntityItem drop = null;
    String others = "nothing";
    for (Object o : world().field_72996_f) {
      if (!(o instanceof net.minecraft.entity.item.EntityItem)
          || ((net.minecraft.entity.item.EntityItem) o).field_70128_L) continue;
      net.minecraft.item.ItemStack s = ((net.minecraft.entity.item.EntityItem) o).func_92059_d();
      // Only stacks of the painting item are considered. One with this id is the drop, and one
      // with no tag means the canvas came off as a plain painting, which the failure line reports.
      if (s == null || s.func_77973_b() != net.minecraft.init.Items.field_151159_an) continue;
      if (CanvasItem.tag(s) != null && CanvasItem.id(CanvasItem.tag(s)) == id) drop = (net.minecraft.entity.item.EntityItem) o;
      else if (CanvasItem.tag(s) == null) others = "a plain painting";
    }
    if (drop == null) {
      serverLines.add("FAIL a blank canvas keeps its colours when taken down: it dropped " + others);
      return;
    }
    net.minecraft.item.ItemStack item = drop.func_92059_d().func_77946_l();
    drop.func_70106_y();

    // hang it again from the selected slot, the way a right click on the block would
    int slot = player.field_71071_by.field_70461_c;
    net.minecraft.item.ItemStack held = player.field_71071_by.func_70301_a(slot);
    player.field_71071_by.func_70299_a(slot, item);
    boolean hung =
        com.talvatra.mc17101.handler.gameplay.CanvasHandler.useCanvasItem(
            item, player, world(), x, y, z, 3);
    player.field_71071_by.func_70299_a(slot, held);

    EntityCanvas again = null;
    for (EntityCanvas c : canvases()) {
      if (c.canvasId() == id && !c.field_70128_L) again = c;
    }
    // Passes only if the canvas hung again under its old id, with the same palette, bottom colour
    // and 2x2 size.
    boolean kept =
        hung
            && again != null
            && again.paletteMask() == palette
            && again.bottomColor() == bottom
            && again.blocksWide() == 2
            && again.blocksHigh() == 2;
    serverLines.add(
        (kept ? "PASS" : "FAIL")
            + " a blank canvas keeps its colours when taken down and hung again (drop "
            + Integer.toBinaryString(
                CanvasItem.tag(item).func_74762_e("Palette"))
            + ", hung "
            + hung
            + ", "
            + (again == null ? "no canvas with the old id" : describe(again))
            + "; palette "
            + Integer.toBinaryString(palette)
            + ", bottom "
            + hex(bottom)
            + " before)");
    // The manager's undo checks are appended for the re-hung canvas while it is still blank.
    if (again != null) serverLines.addAll(com.talvatra.mc17101.core.ServerCanvasManager.undoChecksForTest(player, again));
  }

  private void afterConvertA() {
    List<EntityCanvas> cs = canvases();
    Entity painting = world().func_73045_a(paintingA);
    serverLines.add(
        "painting A after dye: "
            + (painting == null ? "gone" : "still there, dead " + painting.field_70128_L));
    // One canvas is expected at this point; if there were more, the last in the entity list would
    // set canvasA and idA.
    for (EntityCanvas c : cs) {
      canvasA = c.func_145782_y();
      idA = c.canvasId();
      serverLines.add("canvas A: " + describe(c) + ", bottom " + hex(c.bottomColor()));
    }
    if (cs.isEmpty()) serverLines.add("NO canvas after dye on A");
    // 48 = 64 - 16 is the blue left after paying for A's 4x4 area, which should also be the placed
    // area.
    serverLines.add(
        "blue dye left " + countDye(BLUE) + " (64 - 16 = 48 expected), placed area " + placedArea() + " (16 expected)");
  }

  private void afterRedOnB() {
    Entity painting = world().func_73045_a(paintingB);
    serverLines.add(
        "painting B after 3 red: "
            + (painting == null ? "gone" : "still there")
            + ", red left "
            + countDye(RED)
            + " (3 expected), canvases "
            + canvases().size()
            + " (1 expected)");
  }

  private void afterYellowOnB() {
    for (EntityCanvas c : canvases()) {
      if (c.canvasId() != idA) serverLines.add("canvas B: " + describe(c));
    }
    serverLines.add(
        "yellow left "
            + countDye(YELLOW)
            + " (8 - 4 = 4 expected), placed area "
            + placedArea()
            + " (20 expected)");
    // With A and B placed the area is 20, so a budget of 20 leaves no room for C's single block.
    ModConfig.canvasAreaBudget = 20;
  }

  private void afterBudgetOnC() {
    Entity painting = world().func_73045_a(paintingC);
    serverLines.add(
        "painting C with the budget at 20: "
            + (painting == null ? "gone" : "still there")
            + ", canvases "
            + canvases().size()
            + " (2 expected)"
            + ", yellow left "
            + countDye(YELLOW)
            + " (4 expected)");
    // Restored right after C is checked, so only that conversion runs under the lowered budget.
    ModConfig.canvasAreaBudget = savedBudget;
  }

  private void afterYellowOnA() {
    EntityCanvas c = canvasEntity(canvasA);
    int left = countDye(YELLOW);
    // Passes only with 4 yellow left, as after B, and with no yellow in A's palette.
    boolean ok = c != null && left == 4 && !CanvasColors.has(c.paletteMask(), YELLOW);
    serverLines.add(
        (ok ? "PASS" : "FAIL")
            + " a dye on a canvas is not used up (yellow left "
            + left
            + ", 4 expected; palette "
            + (c == null ? "?" : Integer.toBinaryString(c.paletteMask()))
            + ")");
  }

  private void afterStrokes() {
    serverLines.add(
        "server image after strokes: "
            + pixels(ServerCanvasManager.imageForTest(idA))
            + ", seq "
            + ServerCanvasManager.seqForTest(idA)
            + ", session "
            + ServerCanvasManager.describeSession(idA));
    EntityCanvas c = canvasEntity(canvasA);
    if (c != null) serverLines.add("canvas A painted flag " + c.isPainted());
  }

  private void afterUnlock() {
    EntityCanvas c = canvasEntity(canvasA);
    serverLines.add(
        "after rename + unlock: "
            + (c == null ? "no canvas" : "title '" + c.title() + "', locked " + c.isLocked()));
  }

  private void afterUndo() {
    EntityCanvas c = canvasEntity(canvasA);
    serverLines.add(
        "after lock + undo: locked "
            + (c == null ? "?" : c.isLocked())
            + ", server image "
            + pixels(ServerCanvasManager.imageForTest(idA))
            + " ((260,360) back to "
            + hex(FILL_COLOR)
            + " expected), seq "
            + ServerCanvasManager.seqForTest(idA));
  }

  private void afterAutosave() {
    EntityCanvas c = canvasEntity(canvasA);
    serverLines.add(
        "after 7 s: file "
            + ServerCanvasManager.hasFile(idA)
            + ", entity savedSeq "
            + (c == null ? "?" : c.savedSeq())
            + ", session seq "
            + ServerCanvasManager.seqForTest(idA)
            + ", "
            + ServerCanvasManager.describeSession(idA));
  }

  private void afterSign() {
    EntityCanvas c = canvasEntity(canvasA);
    if (c == null) {
      serverLines.add("after sign: no canvas");
      return;
    }
    net.minecraft.item.ItemStack out = CanvasItem.of(c);
    serverLines.add(
        "after sign: "
            + describe(c)
            + ", item name '"
            + out.func_82833_r()
            + "', file "
            + ServerCanvasManager.hasFile(idA));
  }

  private void breakA() {
    EntityCanvas c = canvasEntity(canvasA);
    if (c == null) {
      serverLines.add("break: no canvas");
      return;
    }
    // Taking the canvas down this way should drop its item. The last live or dead item of the
    // painting kind in the list is taken as that drop.
    c.func_70097_a(net.minecraft.util.DamageSource.func_76365_a(player()), 1f);
    // find the dropped item
    net.minecraft.entity.item.EntityItem drop = null;
    for (Object o : world().field_72996_f)
      if (o instanceof net.minecraft.entity.item.EntityItem
          && ((net.minecraft.entity.item.EntityItem) o).func_92059_d() != null
          && ((net.minecraft.entity.item.EntityItem) o).func_92059_d().func_77973_b()
              == net.minecraft.init.Items.field_151159_an)
        drop = (net.minecraft.entity.item.EntityItem) o;
    com.talvatra.mc17101.canvas.CanvasRegistry r = com.talvatra.mc17101.canvas.CanvasRegistry.get();
    serverLines.add(
        "broken: canvas dead "
            + c.field_70128_L
            + ", drop "
            + (drop == null
                ? "none"
                : "'" + drop.func_92059_d().func_82833_r() + "' " + drop.func_92059_d().func_77978_p())
            + ", registry placed "
            + (r != null && r.isPlaced(idA))
            + " (false expected)"
            + ", session "
            + ServerCanvasManager.describeSession(idA));
    // give the item back for the next actions
    if (drop != null) {
      // A copy goes into the inventory and the drop entity is removed, so the hotbar search in
      // step 32 finds the item.
      player().field_71071_by.func_70441_a(drop.func_92059_d().func_77946_l());
      drop.func_70106_y();
    }
  }

  private void afterReplace() {
    com.talvatra.mc17101.canvas.CanvasRegistry r = com.talvatra.mc17101.canvas.CanvasRegistry.get();
    boolean itemLeft = false;
    // Scans the whole main inventory: hanging the item should have used it up.
    for (net.minecraft.item.ItemStack s : player().field_71071_by.field_70462_a)
      if (CanvasItem.isCanvas(s)) itemLeft = true;
    for (EntityCanvas c : canvases()) {
      if (c.canvasId() == idA) {
        canvasA2 = c.func_145782_y();
        serverLines.add("re-hung: " + describe(c) + " (same id expected)");
      }
    }
    // canvasA2 stays -1 when no canvas carries idA, and step 36 then logs that no such client
    // entity exists.
    if (canvasA2 < 0)
      serverLines.add(
          "re-hung: NO canvas with id " + idA + "; canvases " + canvases().size());
    serverLines.add(
        "re-hung: item left in inventory "
            + itemLeft
            + " (false expected), registry placed "
            + (r != null && r.isPlaced(idA))
            + " (true expected), placed area "
            + placedArea()
            + " (20 expected)");
  }

  private void afterReopen() {
    serverLines.add(
        "server image after re-hanging: "
            + pixels(ServerCanvasManager.imageForTest(idA))
            + ", seq "
            + ServerCanvasManager.seqForTest(idA)
            + ", "
            + ServerCanvasManager.describeSession(idA));
  }

  private void giveCopy() {
    EntityCanvas c = canvasEntity(canvasA2);
    if (c == null) {
      serverLines.add("copy: no canvas");
      return;
    }
    // A new item is made from the hanging canvas and added to the inventory; step 39 selects it
    // from the hotbar.
    player().field_71071_by.func_70441_a(CanvasItem.of(c));
    serverLines.add("gave a copy of the hanging canvas " + c.canvasId());
  }

  private void afterFloor() {
    boolean itemLeft = false;
    for (net.minecraft.item.ItemStack s : player().field_71071_by.field_70462_a)
      if (CanvasItem.isCanvas(s)) itemLeft = true;
    boolean found = false;
    for (EntityCanvas c : canvases()) {
      // The floor copy is recognised as a 4-wide canvas whose id is not idA. 36 = 20 + 16 is the
      // expected area with a second 4x4 placed.
      if (c.blocksWide() == 4 && c.canvasId() != idA) {
        found = true;
        serverLines.add(
            "floor copy: "
                + describe(c)
                + ", floor "
                + com.talvatra.mc17101.util.HangingDirections.isFloor(c.field_82332_a)
                + ", own file "
                + ServerCanvasManager.hasFile(c.canvasId())
                + " (new id and true expected)"
                + ", pos "
                + fmt(c.field_70165_t - px)
                + " "
                + fmt(c.field_70163_u - gy)
                + " "
                + fmt(c.field_70161_v - pz));
      }
    }
    if (!found)
      serverLines.add("floor copy: NOT hung; canvases " + canvases().size());
    serverLines.add(
        "floor copy: item left "
            + itemLeft
            + " (false expected), placed area "
            + placedArea()
            + " (36 expected)");
  }

  // ==================================================================
  // helpers
  // ==================================================================

  private int countDye(int damage) {
    // Sums stack sizes of dye with this damage value over the server player's whole main
    // inventory.
    int total = 0;
    for (net.minecraft.item.ItemStack s : player().field_71071_by.field_70462_a)
      if (s != null
          && s.func_77973_b() == net.minecraft.init.Items.field_151100_aR
          && s.func_77960_j() == damage) total += s.field_77994_a;
    return total;
  }

  /**
   * Searches only hotbar slots 0 to 8 of the client player; -1 when none holds that dye.
   */
  private int slotOfDye(int damage) {
    for (int i = 0; i < 9; i++) {
      net.minecraft.item.ItemStack s = mc.field_71439_g.field_71071_by.func_70301_a(i);
      if (s != null
          && s.func_77973_b() == net.minecraft.init.Items.field_151100_aR
          && s.func_77960_j() == damage) return i;
    }
    return -1;
  }

  private int slotOfCanvasItem() {
    for (int i = 0; i < 9; i++) {
      if (CanvasItem.isCanvas(mc.field_71439_g.field_71071_by.func_70301_a(i))) return i;
    }
    return -1;
  }

  /**
   * Searches from slot 8 down and falls back to 8 when every hotbar slot is full.
   */
  private int emptySlot() {
    for (int i = 8; i >= 0; i--)
      if (mc.field_71439_g.field_71071_by.func_70301_a(i) == null) return i;
    return 8;
  }

  /**
   * A negative slot leaves the selection unchanged and only logs the step.
   */
  private void hold(int slot) {
    if (slot < 0) {
      report.add("step " + step + ": nothing to hold");
      return;
    }
    mc.field_71439_g.field_71071_by.field_70461_c = slot;
  }

  /**
   * Clicks the entity through the client's controller, as a player would. A missing client entity
   * adds a line instead of throwing.
   */
  private void interact(int entityId) {
    Entity e = mc.field_71441_e.func_73045_a(entityId);
    if (e == null) {
      report.add("step " + step + ": no client entity " + entityId);
      return;
    }
    mc.field_71442_b.func_78768_b(mc.field_71439_g, e);
  }

  private void rightClickBlock(int x, int y, int z, int side) {
    net.minecraft.item.ItemStack held = mc.field_71439_g.func_71045_bC();
    net.minecraft.util.Vec3 hit =
        net.minecraft.util.Vec3.func_72443_a(x + 0.5, y + (side == 1 ? 1.0 : 0.5), z + (side == 3 ? 1.0 : 0.5));
    boolean r = mc.field_71442_b.func_78760_a(mc.field_71439_g, mc.field_71441_e, held, x, y, z, side, hit);
    report.add(
        "right-click "
            + (x - px)
            + ","
            + (y - gy)
            + ","
            + (z - pz)
            + " side "
            + side
            + " holding "
            + describe(held)
            + ": client returned "
            + r);
  }

  private GuiCanvasPainter painter() {
    // Null for any other screen, including no screen.
    return mc.field_71462_r instanceof GuiCanvasPainter ? (GuiCanvasPainter) mc.field_71462_r : null;
  }

  private void chatTo(String context) {
    // Labels every collected message with the step's context and clears the list, so the next
    // chatTo starts empty.
    for (String s : chat) report.add("  chat after " + context + ": " + s);
    chat.clear();
  }

  private static String pixels(CanvasImage cimg) {
    // Samples the four points the strokes were aimed at: the line, the flagged stroke, the last
    // stroke and the fill. The image size is added in brackets.
    if (cimg == null) return "no image";
    return "(170,60)="
        + hex(cimg.get(170, 60))
        + " (200,200)="
        + hex(cimg.get(200, 200))
        + " (260,360)="
        + hex(cimg.get(260, 360))
        + " (5,5)="
        + hex(cimg.get(5, 5))
        + " ["
        + cimg.width
        + "x"
        + cimg.height
        + "]";
  }

  private static String hex(int rgb) {
    // Formats the low 24 bits as six uppercase hex digits, so 0x80FF3030 gives "FF3030".
    return String.format(java.util.Locale.ROOT, "%06X", rgb & 0xFFFFFF);
  }

  private static String describe(net.minecraft.item.ItemStack s) {
    // "empty" for null, otherwise the count and the display name, e.g. "1xCanvas".
    return s == null ? "empty" : s.field_77994_a + "x" + s.func_82833_r();
  }

  private static String fmt(double v) {
    // Two decimals with the root locale, so the decimal separator is always a dot.
    return String.format(java.util.Locale.ROOT, "%.2f", v);
  }

  private static String name(Object o) {
    // "none" for null, otherwise the simple class name.
    return o == null ? "none" : o.getClass().getSimpleName();
  }

  private void onServer(Runnable task) {
    // The task runs later on the server thread; its result reaches the report only through
    // serverLines and a later flush.
    ServerThreadUtil.addScheduledTask(task);
  }

  private void flush() {
    while (!serverLines.isEmpty()) report.add(serverLines.remove(0));
  }

  private void view(double x, double y, double z, float yaw, float pitch) {
    // The teleport goes through a command, so it only takes effect after the tick delay that the
    // caller's next() provides. The angles stay pinned from then on.
    mc.field_71439_g.func_71165_d("/tp @p " + x + " " + y + " " + z);
    lookYaw = yaw;
    lookPitch = pitch;
    holdLook = true;
  }

  private void shot(String id) {
    // Saves id.png through ScreenShotHelper, using the game directory and the current display
    // size.
    ScreenShotHelper.func_148259_a(mc.field_71412_D, id + ".png", mc.field_71443_c, mc.field_71440_d, mc.func_147110_a());
    report.add("screenshot " + id);
  }

  private void next(int delayTicks) {
    // Does not run anything itself; the next case runs once delayTicks ticks have passed.
    step++;
    wait = delayTicks;
  }

  private void finish() {
    // Step -1 is set first, so the tick handler never runs another step, even if writing the
    // report fails.
    step = -1;
    flush();
    chatTo("the end");
    mc.field_71474_y.field_74319_N = false;
    // The report is written as UTF-8. Any exception is swallowed, so the marker is still deleted
    // and the game still shuts down.
    try {
      java.io.PrintWriter out =
          new java.io.PrintWriter(
              new java.io.OutputStreamWriter(
                  new java.io.FileOutputStream(new File(mc.field_71412_D, "btb_canvas_report.txt")), "UTF-8"));
      for (String l : report) out.println(l);
      out.close();
    } catch (Exception ignored) {
    }
    // Deleting the marker means the next launch registers nothing and the test does not run again.
    marker.delete();
    mc.func_71400_g();
  }
}

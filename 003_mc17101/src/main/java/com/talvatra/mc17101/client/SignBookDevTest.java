/*
 * Runs a scripted sign and book check on the dev client, and only when a marker file is present.
 * Each client tick at END phase advances a small step machine: it waits at the main menu, creates
 * a creative world, hands the sign packet and NBT checks to the server thread, then runs the sign
 * editor and book screen checks on the client. Both threads append PASS/FAIL lines and counters to
 * the same shared report, so these are a CopyOnWriteArrayList and AtomicIntegers. A per-step
 * watchdog or any exception ends the run early, and finish writes the report file, deletes the
 * marker, leaves the world and quits.
 */
package com.talvatra.mc17101.client;

import com.talvatra.mc17101.client.gui.ImprovedBookGui;
import com.talvatra.mc17101.core.config.ModConfig;
import com.gtnewhorizon.gtnhlib.util.ServerThreadUtil;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.Loader;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;
import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import io.netty.buffer.Unpooled;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.client.gui.inventory.GuiEditSign;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.nbt.NBTTagString;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.play.client.C12PacketUpdateSign;
import net.minecraft.network.play.server.S33PacketUpdateSign;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.tileentity.TileEntitySign;
import net.minecraft.util.MathHelper;
import net.minecraft.world.WorldServer;
import net.minecraft.world.WorldSettings;
import net.minecraft.world.WorldType;

/**
 * Scripted dev-client check of sign line lengths and the book screen. It
 * creates a creative world, saves sign lines through the server's sign packet
 * path, types into a real GuiEditSign, round-trips sign NBT and
 * S33PacketUpdateSign, and writes the results to a report file before quitting.
 *
 * Only runs when the marker file sits in the game directory, so normal play
 * does not notice it.
 */
@SideOnly(Side.CLIENT)
public final class SignBookDevTest {

    /**
     * The test is only registered when this file exists, and finish deletes it so the next launch
     * runs normally.
     */
    private static final String MARKER = "btb_signbook_devtest.txt";
    private static final String REPORT = "btb_signbook_report.txt";
    private static final String WORLD = "btbsignbook";
    /**
     * 2400 ticks, or two minutes at 20 ticks a second, is the longest a single step may last
     * before the run is abandoned.
     */
    private static final int WATCHDOG_TICKS = 20 * 120;

    private final Minecraft mc = Minecraft.func_71410_x();
    private final File marker;
    /**
     * The server task and the client tick both append here, and finish inserts the summary line at
     * index 0 before writing.
     */
    private final List<String> report = new CopyOnWriteArrayList<>();
    private final AtomicInteger passed = new AtomicInteger();
    private final AtomicInteger failed = new AtomicInteger();
    /**
     * Index into the switch in advance; -1 marks the run as finished and makes every later tick
     * return at once.
     */
    private int step;
    /**
     * Ticks to skip before the next advance call, set by next.
     */
    private int wait;
    private int lastStep = -1;
    /**
     * Counts ticks spent on one step, including wait ticks and ticks where advance returns early
     * while waiting for a condition.
     */
    private int sameStepTicks;
    /**
     * Counts ticks at the main menu only; world creation starts on the 40th.
     */
    private int menuTicks;

    private SignBookDevTest(File marker) {
        this.marker = marker;
    }

    public static void registerIfRequested() {
        // The marker is looked up in the same directory field that finish writes the report into.
        File marker = new File(Minecraft.func_71410_x().field_71412_D, MARKER);
        if (!marker.isFile()) {
            return;
        }
        // Without this registration no tick handler exists, so nothing else in the class ever
        // runs.
        FMLCommonHandler.instance().bus().register(new SignBookDevTest(marker));
    }

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // The handler stays registered after finish, so the step < 0 guard is what keeps it idle.
        if (event.phase != TickEvent.Phase.END || step < 0) {
            return;
        }
        // Stuck detection: if step 1 never sees the world loaded with no screen open, the run ends
        // after WATCHDOG_TICKS with a WATCHDOG line rather than hanging.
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
        if (wait > 0) {
            wait--;
            return;
        }
        // Any Throwable, including reflection failures, is logged with its stack trace and ends
        // the run, so no half-finished step repeats.
        try {
            advance();
        } catch (Throwable t) {
            report.add("EXCEPTION at step " + step + ": " + t);
            for (StackTraceElement e : t.getStackTrace()) {
                report.add("    at " + e);
            }
            finish();
        }
    }

    private void advance() throws ReflectiveOperationException {
        switch (step) {
            case 0:
                // Waits until the main menu is showing and has been up for 40 of its ticks, then
                // creates the world with a fixed seed in creative mode.
                if (!(mc.field_71462_r instanceof GuiMainMenu) || ++menuTicks < 40) return;
                mc.func_71371_a(WORLD, WORLD,
                        new WorldSettings(7373L, WorldSettings.GameType.CREATIVE,
                                false, false, WorldType.field_77138_c)
                                .func_77166_b());
                next(0);
                break;
            case 1:
                // Treats the world as ready once both world and player exist and no screen is
                // open, then waits 40 more ticks.
                if (mc.field_71441_e == null || mc.field_71439_g == null || mc.field_71462_r != null) return;
                next(40);
                break;
            case 2:
                report.add("hodgepodge loaded: " + Loader.isModLoaded("hodgepodge")
                        + ", visible('&cab')=" + visible("&cab")
                        + ", visible('&FF0000ab')=" + visible("&FF0000ab"));
                // The server checks run as a scheduled task. The only ordering with step 3 is the
                // 20-tick wait given to next, so they usually finish before the client checks.
                onServer(this::serverSignChecks);
                next(20);
                break;
            case 3:
                // After the 10-tick wait, step 4 falls to default and finishes.
                clientSignEditorChecks();
                bookChecks();
                next(10);
                break;
            default:
                finish();
                break;
        }
    }

    /** Saves sign text of every length through the same packet decoder the server uses. */
    private void serverSignChecks() {
        // Uses the first player in the server's player list, which in single player is the local
        // player.
        EntityPlayerMP player = (EntityPlayerMP)
                MinecraftServer.func_71276_C().func_71203_ab().field_72404_b.get(0);
        WorldServer world = (WorldServer) player.field_70170_p;
        // The sign goes two blocks along x from the player's position at foot height.
        int x = MathHelper.func_76128_c(player.field_70165_t) + 2;
        int y = MathHelper.func_76128_c(player.field_70121_D.field_72338_b);
        int z = MathHelper.func_76128_c(player.field_70161_v);
        world.func_147449_b(x, y, z, Blocks.field_150472_an);
        TileEntity te = world.func_147438_o(x, y, z);
        // If no sign tile entity appears, one FAIL is recorded and all the remaining server checks
        // are skipped.
        if (!(te instanceof TileEntitySign)) {
            check(false, "a sign tile entity exists at the test spot");
            return;
        }
        TileEntitySign sign = (TileEntitySign) te;

        String l30 = "abcdefghijklmnopqrstuvwxyz0123"; // 30
        String l31 = l30 + "4";                       // 31
        String colored35 = coloredLine(35);
        String colored90 = denseLine(90);
        report.add("coloured lines: " + colored35.length() + " raw / " + visible(colored35)
                + " visible, " + colored90.length() + " raw / " + visible(colored90) + " visible");

        String[] sent = {l30, l31, colored35, colored90};
        // The result is false only if the reflection or the packet decoding fails. A line the
        // server refuses still returns true and shows up in the sign's text.
        boolean decoded = saveThroughServer(player, sign, x, y, z, sent);
        check(decoded, "the server decodes lines of up to 90 raw characters");
        check(l30.equals(sign.field_145915_a[0]), "a plain 30-character line is kept");
        // The checks expect each refused line to be replaced by "!?".
        check("!?".equals(sign.field_145915_a[1]),
                "a plain 31-character line is still refused: '" + sign.field_145915_a[1] + "'");
        // Coloured lines are kept only when the server counts visible characters
        // and the visible width fits.
        for (int i = 2; i < 4; i++) {
            // A coloured line is expected to survive only when hodgepodge is loaded and its
            // visible count fits in 30. Otherwise the raw length counts, and 35 or 90 raw is
            // refused.
            boolean shouldKeep = visible(sent[i]) <= 30
                    && serverCountsVisibleOnly();
            String got = sign.field_145915_a[i];
            check(shouldKeep ? sent[i].equals(got) : "!?".equals(got),
                    "coloured line " + i + " (" + sent[i].length() + " raw) is "
                    + (shouldKeep ? "kept" : "refused") + ": '" + got + "'");
        }

        // Past 90 raw characters the decoder refuses the packet.
        boolean tooLong = saveThroughServer(player, sign, x, y, z,
                new String[]{coloredLine(91), "", "", ""});
        // coloredLine(91) is one raw character past the decoder limit, so decoding should throw
        // and this call should return false.
        check(!tooLong, "the server decoder refuses 91 raw characters");

        // Chunk write and re-read, the on-disk format has to hold the lengths.
        String[] preserved = {colored35, colored90, l30, ""};
        // Writes the lines straight into the sign, bypassing the packet, then saves to NBT and
        // loads into a fresh TileEntitySign to compare.
        System.arraycopy(preserved, 0, sign.field_145915_a, 0, 4);
        NBTTagCompound save = new NBTTagCompound();
        sign.func_145841_b(save);
        TileEntitySign reloaded = new TileEntitySign();
        reloaded.func_145839_a(save);
        check(Arrays.equals(preserved, reloaded.field_145915_a),
                "a chunk reload keeps 35- and 90-character raw lines: "
                        + Arrays.toString(reloaded.field_145915_a));

        // The wire, read back through the client's own packet.
        boolean wireWas = ModConfig.signFullLengthWireEnabled;
        // The config flag is static and shared with the running game, so the original value is
        // restored in finally even when a check throws.
        try {
            ModConfig.signFullLengthWireEnabled = true;
            String[] back = throughS33(x, y, z, preserved);
            check(back != null && Arrays.equals(preserved, back),
                    "full-length wire: the client decodes 90 raw characters: "
                            + Arrays.toString(back));
            ModConfig.signFullLengthWireEnabled = false;
            back = throughS33(x, y, z, preserved);
            boolean trimmed = back != null;
            if (back != null) {
                // trimmed holds only if the round trip succeeded and every returned line is at
                // most 15 characters; a null result counts as a failure.
                for (String line : back) trimmed &= line.length() <= 15;
            }
            check(trimmed, "default wire: lines still go out cut to 15: "
                    + Arrays.toString(back));
        } finally {
            ModConfig.signFullLengthWireEnabled = wireWas;
        }
    }

    /** Runs the bytes the client sends through the server's decoder. */
    private boolean saveThroughServer(EntityPlayerMP player, TileEntitySign sign,
                                      int x, int y, int z, String[] lines) {
        try {
            // Sets the sign's editable flag through reflection, using the field's runtime name,
            // before the player is passed to func_145912_a and the packet is handled.
            Field editable = TileEntitySign.class.getDeclaredField("field_145916_j"); // isEditable
            editable.setAccessible(true);
            editable.setBoolean(sign, true);
        } catch (ReflectiveOperationException e) {
            report.add("  cannot reach the editable flag: " + e);
            return false;
        }
        sign.func_145912_a(player);
        PacketBuffer buf = new PacketBuffer(Unpooled.buffer());
        C12PacketUpdateSign packet = new C12PacketUpdateSign();
        try {
            // The buffer holds int x, short y, int z and then the four strings, the layout the
            // packet's decoder reads back. Decoding is where an over-long string raises
            // IOException.
            buf.writeInt(x);
            buf.writeShort(y);
            buf.writeInt(z);
            for (String line : lines) buf.func_150785_a(line);
            packet.func_148837_a(buf);
        } catch (IOException ioe) {
            report.add("  decoder: " + ioe.getMessage());
            return false;
        }
        // Handing the decoded packet to the player's net handler applies the server's own
        // acceptance rules to each line.
        player.field_71135_a.func_147343_a(packet);
        return true;
    }

    /** Writes a sign update the way the server does and reads it back. */
    private String[] throughS33(int x, int y, int z, String[] lines) {
        try {
            PacketBuffer buf = new PacketBuffer(Unpooled.buffer());
            // Encodes and decodes in the same buffer, giving back the lines as the client would
            // receive them, or null if decoding throws.
            new S33PacketUpdateSign(x, y, z, lines).func_148840_b(buf);
            S33PacketUpdateSign back = new S33PacketUpdateSign();
            back.func_148837_a(buf);
            return back.func_149347_f();
        } catch (IOException ioe) {
            report.add("  client decoder: " + ioe.getMessage());
            return null;
        }
    }

    /** Colour codes throughout, the way an author writes them. */
    private static String coloredLine(int rawLength) {
        // Appends four-character units, a colour code plus "ab", while they fit, cycling through
        // five codes, then pads with 'x'. For 35 that is 8 units (32 chars) plus "xxx"; for 91 it
        // is 22 units plus "xxx".
        StringBuilder sb = new StringBuilder();
        String[] codes = {"&c", "&a", "&9", "&e", "&d"};
        int i = 0;
        while (sb.length() + 4 <= rawLength) sb.append(codes[i++ % codes.length]).append("ab");
        while (sb.length() < rawLength) sb.append('x');
        return sb.toString();
    }

    /** As dense as it gets, two colour codes and one character each turn. */
    private static String denseLine(int rawLength) {
        // Appends "&c&ca" units, then "&c", then 'x'. For 90 that is exactly 18 units; for 88 it
        // is 17 units (85), one "&c" (87) and one 'x'.
        StringBuilder sb = new StringBuilder();
        while (sb.length() + 5 <= rawLength) sb.append("&c&ca");
        while (sb.length() + 2 <= rawLength) sb.append("&c");
        while (sb.length() < rawLength) sb.append('x');
        return sb.toString();
    }

    /**
     * The tests assume the server counts only visible characters exactly when hodgepodge is
     * loaded.
     */
    private static boolean serverCountsVisibleOnly() {
        return Loader.isModLoaded("hodgepodge");
    }

    private static int visible(String s) {
        // Falls back to the raw length when hodgepodge is absent or the reflective call to the
        // font helper fails in any way.
        if (!serverCountsVisibleOnly()) return s.length();
        try {
            Class<?> fr = Class.forName("com.gtnewhorizon.gtnhlib.util.font.FontRendering");
            return (Integer) fr.getMethod("countVisibleChars", String.class).invoke(null, s);
        } catch (Throwable t) {
            return s.length();
        }
    }

    /** Types into a real editor screen, through every path that reaches it. */
    private void clientSignEditorChecks() throws ReflectiveOperationException {
        // Tries the development name first, then the runtime name, as findMethod does everywhere.
        Method keyTyped = findMethod(GuiEditSign.class, new String[]{"keyTyped", "func_73869_a"},
                char.class, int.class);
        TileEntitySign sign = new TileEntitySign();
        GuiEditSign screen = new GuiEditSign(sign);

        String full = denseLine(90);
        sign.field_145915_a[0] = full;
        // Types 'x' with key code 0 into a line that already holds 90 raw characters; the line
        // must stay unchanged.
        keyTyped.invoke(screen, 'x', 0);
        check(full.equals(sign.field_145915_a[0]),
                "the editor takes no character once the raw line holds 90 (visible "
                        + visible(full) + ")");

        Method textEvent = lwjgl3ifyTextEvent();
        String almost = denseLine(88);
        sign.field_145915_a[0] = almost;
        keyTyped.invoke(screen, 'x', 0);
        boolean keyTypedCountedVisible = sign.field_145915_a[0].length() == almost.length() + 1;
        // The expected outcome is to accept the character only with visible counting, a visible
        // width under 30 and no lwjgl3ify text path. The check passes when the actual growth by
        // one matches that expectation.
        boolean shouldAdd = visible(almost) < 30 && serverCountsVisibleOnly() && textEvent == null;
        check(keyTypedCountedVisible == shouldAdd,
                "at 88 raw the editor " + (shouldAdd ? "still takes" : "refuses")
                        + " a character (visible " + visible(almost) + ")");

        sign.field_145915_a[0] = "abc";
        // Key code 14 with '\b' is sent as backspace, and it must still remove one character.
        keyTyped.invoke(screen, '\b', 14);
        check("ab".equals(sign.field_145915_a[0]), "backspace still works");

        if (textEvent == null) {
            report.add("  no lwjgl3ify text input here; its sign typing path is not in play");
            return;
        }
        sign.field_145915_a[0] = "";
        // 25 characters on an empty line should all be taken; then 20 plus 15 should stop at 30,
        // keeping only 10 of the 15.
        textEvent.invoke(screen, textEventOf("abcdefghijklmnopqrstuvwxy")); // 25
        check(sign.field_145915_a[0].length() == 25,
                "lwjgl3ify typing takes 25 characters on an empty line: "
                        + sign.field_145915_a[0].length());
        sign.field_145915_a[0] = "abcdefghijklmnopqrst"; // 20
        textEvent.invoke(screen, textEventOf("ABCDEFGHIJKLMNO")); // 15
        check(sign.field_145915_a[0].length() == 30,
                "lwjgl3ify typing stops at 30: " + sign.field_145915_a[0].length());
    }

    /**
     * Returns null when lwjgl3ify's TextEvent class is missing or GuiEditSign has no public
     * onTextEvent for it, because getMethod only finds public methods.
     */
    private static Method lwjgl3ifyTextEvent() {
        try {
            Class<?> te = Class.forName("me.eigenraven.lwjgl3ify.api.InputEvents$TextEvent");
            Method m = GuiEditSign.class.getMethod("onTextEvent", te);
            m.setAccessible(true);
            return m;
        } catch (Throwable t) {
            return null;
        }
    }

    private static Object textEventOf(String text) throws ReflectiveOperationException {
        return Class.forName("me.eigenraven.lwjgl3ify.api.InputEvents$TextEvent")
                .getConstructor(String.class).newInstance(text);
    }

    /** Checks the book screen's Import button, a click under a photo, and dash cleanup. */
    private void bookChecks() throws ReflectiveOperationException {
        // The stack in the chosen slot is saved here and put back in the outer finally, whatever
        // the checks do.
        int inventorySlot = mc.field_71439_g.field_71071_by.field_70461_c;
        ItemStack before = mc.field_71439_g.field_71071_by.func_70301_a(inventorySlot);
        try {
            ItemStack book = book("Line one\nLine two\nLine three", true);
            mc.field_71439_g.field_71071_by.func_70299_a(inventorySlot, book);
            ImprovedBookGui gui = new ImprovedBookGui(mc.field_71439_g, book);
            // The screen is initialised at a fixed 427 by 240 size so the click coordinates below
            // are repeatable.
            gui.func_146280_a(mc, 427, 240);
            try {
                check(!button(gui, "buttonImport").field_146125_m,
                        "Import is hidden while a photograph is pinned");
                // Centres a 192-wide book in the screen width and clicks one pixel past left + 36
                // at y 132. The check expects the cursor at 9, the length of "Line one\n", which
                // is the start of the second line.
                int left = (gui.field_146294_l - 192) / 2;
                int rowY = 132;
                findMethod(ImprovedBookGui.class, new String[]{"mouseClicked", "func_73864_a"},
                        int.class, int.class, int.class)
                        .invoke(gui, left + 36 + 1, rowY, 0);
                int cursor = intField(gui, "cursorPosition");
                check(cursor == "Line one\n".length(),
                        "a click on the second line under a photo lands there: " + cursor);
            } finally {
                // Each screen is closed in its own finally, even when a check throws.
                gui.func_146281_b();
            }

            ItemStack plain = book("Plain page", false);
            mc.field_71439_g.field_71071_by.func_70299_a(inventorySlot, plain);
            ImprovedBookGui gui2 = new ImprovedBookGui(mc.field_71439_g, plain);
            gui2.func_146280_a(mc, 427, 240);
            try {
                check(button(gui2, "buttonImport").field_146125_m,
                        "Import shows on a book without photographs");
            } finally {
                gui2.func_146281_b();
            }

            // sanitizeForBook is invoked with a null receiver, so it has to be static.
            Method sanitize = ImprovedBookGui.class.getDeclaredMethod("sanitizeForBook", String.class);
            sanitize.setAccessible(true);
            String out = (String) sanitize.invoke(null, "a—b–c");
            check("a-b-c".equals(out), "pasted en and em dashes become '-': '" + out + "'");
        } finally {
            mc.field_71439_g.field_71071_by.func_70299_a(inventorySlot, before);
        }
    }

    /**
     * Builds a one-page book and, when asked, a BTBPhotos entry pinning a photo to page 0 with a
     * fixed ID.
     */
    private static ItemStack book(String page, boolean withPhoto) {
        ItemStack stack = new ItemStack(Items.field_151099_bA);
        NBTTagCompound tag = new NBTTagCompound();
        NBTTagList pages = new NBTTagList();
        pages.func_74742_a(new NBTTagString(page));
        tag.func_74782_a("pages", pages);
        if (withPhoto) {
            NBTTagList photos = new NBTTagList();
            NBTTagCompound photo = new NBTTagCompound();
            photo.func_74768_a("Page", 0);
            photo.func_74772_a("ID", 424242L);
            photos.func_74742_a(photo);
            tag.func_74782_a("BTBPhotos", photos);
        }
        stack.func_77982_d(tag);
        return stack;
    }

    private static GuiButton button(ImprovedBookGui gui, String name)
            throws ReflectiveOperationException {
        Field field = ImprovedBookGui.class.getDeclaredField(name);
        field.setAccessible(true);
        return (GuiButton) field.get(gui);
    }

    private static int intField(ImprovedBookGui gui, String name)
            throws ReflectiveOperationException {
        Field field = ImprovedBookGui.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.getInt(gui);
    }

    private static Method findMethod(Class<?> cls, String[] names, Class<?>... params)
            throws NoSuchMethodException {
        // Returns the first declared method that matches and throws only after every name has
        // failed, naming them all.
        for (String name : names) {
            try {
                Method m = cls.getDeclaredMethod(name, params);
                m.setAccessible(true);
                return m;
            } catch (NoSuchMethodException e) {
                // next name
            }
        }
        throw new NoSuchMethodException(cls.getName() + "." + Arrays.toString(names));
    }

    private void onServer(Runnable task) {
        // Errors on the server thread are logged but do not end the run; the client steps carry on
        // and finish later.
        ServerThreadUtil.addScheduledTask(() -> {
            try {
                task.run();
            } catch (Throwable t) {
                report.add("EXCEPTION on the server thread: " + t);
                for (StackTraceElement e : t.getStackTrace()) report.add("    at " + e);
            }
        });
    }

    private void check(boolean ok, String description) {
        (ok ? passed : failed).incrementAndGet();
        report.add((ok ? "PASS " : "FAIL ") + description);
    }

    /**
     * Moves to the next step and sets how many ticks to skip before it runs.
     */
    private void next(int ticks) {
        step++;
        wait = ticks;
    }

    private void finish() {
        // Set first so that if anything below throws, later ticks still do nothing instead of
        // running finish again.
        step = -1;
        // The summary goes at index 0 so it is the report's first line. Failures to write the
        // report are ignored.
        report.add(0, "RESULT: " + passed.get() + " passed, " + failed.get() + " failed");
        try {
            PrintWriter out = new PrintWriter(new OutputStreamWriter(
                    new FileOutputStream(new File(mc.field_71412_D, REPORT)), "UTF-8"));
            for (String line : report) out.println(line);
            out.close();
        } catch (Exception ignored) {
        }
        // Delete the marker so the test does not run again next launch.
        if (!marker.delete()) marker.deleteOnExit();
        // Leaves the world only when one is loaded, showing the main menu before the final call.
        if (mc.field_71441_e != null) {
            mc.field_71441_e.func_72882_A();
            mc.func_71403_a(null);
            mc.func_147108_a(new GuiMainMenu());
        }
        mc.func_71400_g();
    }
}

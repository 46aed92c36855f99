/*
 * Runs a client-side check of the old-style look, driven one step per client tick once a marker
 * file exists in the game directory. onClientTick counts down a tick delay and then calls advance,
 * which uses the step counter to open a test world, run checks, switch the style and packs, and
 * take screenshots. Work that touches the world goes to the server thread through server, and its
 * results come back through the thread-shared lines list. finish puts the config and packs back,
 * writes every result to the report file, deletes the marker and ends the run.
 */
package com.talvatra.mc17101.client.texture;

import com.talvatra.mc17101.block.ModBlocks;
import com.talvatra.mc17101.core.config.ModConfig;
import com.talvatra.mc17101.world.VisualMapColors;
import com.gtnewhorizon.gtnhlib.util.ServerThreadUtil;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;
import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import net.minecraft.block.Block;
import net.minecraft.block.material.MapColor;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.client.resources.ResourcePackRepository;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.MathHelper;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.StatCollector;
import net.minecraft.world.WorldServer;
import net.minecraft.world.WorldSettings;
import net.minecraft.world.WorldType;
import net.minecraft.world.storage.MapData;
import net.minecraftforge.common.config.Configuration;
import net.minecraftforge.event.entity.EntityJoinWorldEvent;

/**
 * In-game test for the old-style look.
 *
 * Runs when {@code btb_appearance_devtest.txt} is in the game directory.
 * Writes status lines to {@code btb_appearance_report.txt}, takes
 * screenshots to read by eye, and quits the game when done: the lava,
 * the textures with the style on and toggled off, the look when a pack
 * is picked, the hint, the map colours of a real map, and the removal
 * of the test pack.
 */
@SideOnly(Side.CLIENT)
public final class AppearanceDevTest {

    /**
     * Only whether this file exists is looked at; finish deletes it, so a later launch does not
     * run the test again.
     */
    private static final String MARKER = "btb_appearance_devtest.txt";
    private static final String REPORT = "btb_appearance_report.txt";
    private static final String WORLD = "btbappeartest";
    /**
     * The folder name of the generated pack; finding it again in the repository by this name is
     * how the pack gets picked, and the same name is used to delete it.
     */
    private static final String PACK = "OnePointSevenTexturePack2.0-btbtest";

    /** Where the style's own files live in the jar. */
    private static final String STYLE_ROOT = "/assets/mc17101/onepointseven/minecraft/";

    private final Minecraft mc = Minecraft.func_71410_x();
    private final File marker;
    /**
     * Written only on the client thread, for screenshot notes and client-side exceptions; finish
     * puts it in front of the lines list.
     */
    private final List<String> report = new ArrayList<String>();
    /**
     * A copy-on-write list because both threads write to it: check, which server-thread tasks such
     * as readMap also call, and the server wrapper's exception lines.
     */
    private final List<String> lines = new CopyOnWriteArrayList<String>();

    /**
     * The settings are taken when the object is built, which is at registration and before any
     * step changes them, so finish can put them back whatever step failed.
     */
    private final boolean[] styleWas = ModConfig.styleForTest();
    private final boolean melonWas = ModConfig.modernMelonTextureEnabled;
    private final boolean gravelWas = ModConfig.classicGravelTextureEnabled;
    /**
     * Stays null until step 1; finish restores packs only when it is set, so a failure while still
     * waiting on the menu leaves the pack list untouched.
     */
    private List<ResourcePackRepository.Entry> packsWere;

    /**
     * The index of the next step in advance; -1 means finished, and onClientTick then ignores
     * every tick.
     */
    private int step;
    /**
     * Ticks still to skip before the next advance; next sets it.
     */
    private int wait;
    /**
     * Counted only while the main menu is open, because the || in step 0 stops before the
     * increment while it is not.
     */
    private int menuTicks;
    /**
     * Updated only inside the synchronized check, because both threads call it.
     */
    private int passed;
    private int failed;
    /**
     * The lava still frame taken in step 1, compared in step 2 after the 80-tick wait to see if
     * the animation moved.
     */
    private int[] lavaBefore;

    /** One 2x2 patch of the test area. */
    private static final class Patch {
        final Block block;
        final int meta;
        final boolean onTop;
        final MapColor expected;
        /**
         * Set by buildPatchesAndMap after construction: the corner where the 2x2 patch starts,
         * later turned into a map pixel by readMap.
         */
        int x;
        int z;

        Patch(Block block, int meta, boolean onTop, MapColor expected) {
            this.block = block;
            this.meta = meta;
            this.onTop = onTop;
            this.expected = expected;
        }
    }

    private final List<Patch> patches = new ArrayList<Patch>();
    /**
     * The player's block position when the area is built; both patch positions and the map centre
     * are measured from it.
     */
    private int centerX;
    private int centerZ;

    private AppearanceDevTest(File marker) {
        this.marker = marker;
    }

    /**
     * Does nothing unless the marker is a regular file, so normal launches never put the tester on
     * the event bus.
     */
    public static void registerIfRequested() {
        File marker = new File(Minecraft.func_71410_x().field_71412_D, MARKER);
        if (!marker.isFile()) {
            return;
        }
        FMLCommonHandler.instance().bus()
                        .register(new AppearanceDevTest(marker));
    }

    /**
     * Works only in the END phase, so there is one advance per tick. A Throwable from any step is
     * logged with its stack and ends the run through finish, so the config and packs are put back
     * even after a failure.
     */
    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || step < 0) {
            return;
        }
        // With wait = 80, the next 80 ticks only count down and the 81st calls advance; with wait
        // = 0 the next tick advances.
        if (wait > 0) {
            wait--;
            return;
        }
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

    /**
     * Each case either returns early to try again on the next tick, leaving step as it is, or
     * calls next to move on after a delay. Most waits give reloads and scheduled server tasks time
     * to finish before the following step reads their effect.
     */
    private void advance() throws Exception {
        switch (step) {
        case 0:
            // Needs 40 ticks in a row on the main menu before the world is opened, so the menu is
            // fully up first.
            if (!(mc.field_71462_r instanceof GuiMainMenu) || ++menuTicks < 40) {
                return;
            }
            mc.func_71371_a(WORLD, WORLD, new WorldSettings(2727L,
                            WorldSettings.GameType.CREATIVE, false, false,
                            WorldType.field_77138_c).func_77166_b());
            next(0);
            return;

        // Waits until a world and a player exist and no screen is open, so the commands and checks
        // below run in a loaded world.
        case 1:
            if (mc.field_71441_e == null || mc.field_71439_g == null
                            || mc.field_71462_r != null) {
                return;
            }
            // noon, clear weather, frozen time and no mobs.
            for (String command : new String[] {
                            "/time set 6000", "/weather clear",
                            "/gamerule doDaylightCycle false",
                            "/gamerule doMobSpawning false" }) {
                mc.field_71439_g.func_71165_d(command);
            }
            // A copy of the packs picked now, so steps 6 and finish can put back exactly this list
            // after the test pack replaced it.
            packsWere = new ArrayList<ResourcePackRepository.Entry>(
                            mc.func_110438_M().func_110613_c());
            styleServesItsFiles();

            check("the style drives both lavas",
                            !ClassicLava.describeForTest().contains("not driven"),
                            ClassicLava.describeForTest());
            // The expected icon names follow the melon and gravel settings captured at
            // construction, because at this point nothing has changed them yet.
            icons("as configured", melonWas ? "mc17101:modern_melon_side"
                                            : "melon_side",
                            melonWas ? "mc17101:modern_melon_top"
                                            : "melon_top",
                            gravelWas ? "mc17101:classic_gravel"
                                            : "gravel");
            check("no pumpkin frame with the style on", !PumpkinFrame.shown(), "");
            check("no old pack, no hint",
                            OnePointSevenStylePack.shadowingOldPack() == null,
                            String.valueOf(OnePointSevenStylePack.shadowingOldPack()));
            mapColorTable();

            lavaBefore = ClassicLava.stillFrameForTest();
            mc.field_71439_g.field_70126_B = 0.0F;
            mc.field_71439_g.field_70177_z = 0.0F;
            mc.field_71439_g.field_70127_C = 60.0F;
            mc.field_71439_g.field_70125_A = 60.0F;
            // Runs on the server thread during the 80 ticks before step 2, which then reads the
            // map and checks the lava.
            server(this::buildPatchesAndMap);
            next(80);
            return;

        case 2:
            // Both checks need the 80-tick wait: the lava must have had time to animate and the
            // map time to be drawn over the patches.
            lavaMoves();
            server(this::readMap);
            mc.field_71456_v.func_146158_b().func_146231_a();
            next(10);
            return;

        case 3:
            // Taken 10 ticks after step 2, with the map in hand, to be read by eye.
            shot("app01_map");

            // the style off: the originals back.
            ModConfig.setStyleForTest(false);
            ModConfig.modernMelonTextureEnabled = false;
            ModConfig.classicGravelTextureEnabled = true;
            mc.func_110436_a();
            next(10);
            return;

        case 4:
            // With the style off, the exact text "still not driven, flow not driven" is required;
            // any other wording fails.
            check("style off: vanilla lava animates",
                            ClassicLava.describeForTest().equals(
                                            "still not driven, flow not driven"),
                            ClassicLava.describeForTest());
            // Gravel is expected to stay classic because step 3 set the classic gravel setting to
            // true even with the style off.
            icons("toggled", "melon_side", "melon_top",
                            "mc17101:classic_gravel");
            check("style off: the pumpkin frame is back, so the melon's is",
                            PumpkinFrame.shown(), "");

            // the style on again, with a pack picked over it.
            ModConfig.setStyleForTest(true);
            ModConfig.modernMelonTextureEnabled = true;
            ModConfig.classicGravelTextureEnabled = false;
            // The test pack is picked before the reload below, so the reload sees it.
            pickTestPack();
            mc.func_110436_a();
            next(10);
            return;

        case 5:
            // The still lava must not be driven, since the pack supplies lava_still, while the
            // flow must still be driven by the style.
            check("a picked pack's lava wins, the style keeps the flow",
                            ClassicLava.describeForTest().startsWith("still not driven")
                                            && !ClassicLava.describeForTest()
                                                            .endsWith("flow not driven"),
                            ClassicLava.describeForTest());
            // Plain vanilla names are expected even though modern melon was turned on in step 4,
            // because the pack's melon textures are picked over it.
            icons("with the pack", "melon_side", "melon_top", "gravel");
            check("the pack's pumpkin frame shows on the melon too",
                            PumpkinFrame.shown(), "");
            check("the old pack is recognised",
                            PACK.equals(OnePointSevenStylePack.shadowingOldPack()),
                            String.valueOf(OnePointSevenStylePack.shadowingOldPack()));
            hintOnce();
            next(10);
            return;

        case 6:
            shot("app02_hint");

            // the pack gone: the packs picked before are back.
            mc.func_110438_M().func_148527_a(packsWere);
            mc.func_110436_a();
            next(10);
            return;

        case 7:
            check("pack gone: the style's lava and melon are back",
                            !ClassicLava.describeForTest().contains("not driven")
                            && "mc17101:modern_melon_side"
                                            .equals(iconName(Blocks.field_150440_ba, 2)),
                            ClassicLava.describeForTest());
            check("pack gone: no frame again", !PumpkinFrame.shown(), "");
            // The folder is deleted only once the pack is out of use, and a check confirms that it
            // is gone.
            deleteTestPack();
            // After one tick, the default case calls finish.
            next(1);
            return;

        default:
            finish();
        }
    }

    /**
     * With the style on, the served files are the style's own copies from
     * the jar; with it off, they are not.
     */
    private void styleServesItsFiles() throws Exception {
        // For each file, the byte content from the jar under STYLE_ROOT must equal what is served
        // with the style on and differ from it with the style off.
        String[] files = {"textures/items/apple.png",
                        "textures/blocks/lapis_block.png",
                        "sounds/liquid/splash.ogg"};
        List<String> wrong = new ArrayList<String>();
        for (String file : files) {
            byte[] style = read(AppearanceDevTest.class
                            .getResourceAsStream(STYLE_ROOT + file));
            ResourceLocation location = new ResourceLocation("minecraft", file);
            boolean on = Arrays.equals(style, served(location));
            // The style goes off only for the second read and comes back on before the next file,
            // so the run continues with it on.
            ModConfig.setStyleForTest(false);
            boolean off = !Arrays.equals(style, served(location));
            ModConfig.setStyleForTest(true);
            if (!on || !off) {
                wrong.add(file + " on " + on + " off " + off);
            }
        }
        check("the style serves its files while on and withdraws them when off",
                        wrong.isEmpty(), wrong.toString());
    }

    /**
     * Passes only if the frame changed since step 1 and every pixel keeps red at 155 or more and
     * blue at 128 or less. For example, 0xFF8040A0 has red 0x80 = 128 and counts as off-colour; a
     * null frame counts as not moved.
     */
    private void lavaMoves() {
        int[] now = ClassicLava.stillFrameForTest();
        boolean moved = lavaBefore != null && now != null
                        && !Arrays.equals(lavaBefore, now);
        int bad = 0;
        if (now != null) {
            for (int pixel : now) {
                // The frame's ints are read as ARGB: bits 16 to 23 hold red and bits 0 to 7 hold
                // blue.
                int r = (pixel >> 16) & 0xFF;
                int b = pixel & 0xFF;
                if (r < 155 || b > 128) {
                    bad++;
                }
            }
        }
        check("the live lava moves and keeps the old colours", moved && bad == 0,
                        "moved " + moved + ", off-colour " + bad);
    }

    /**
     * One check covers five icons; the carved melon must show exactly the same side and top icons
     * as the plain melon.
     */
    private void icons(String when, String melonSide, String melonTop, String gravel) {
        String side = iconName(Blocks.field_150440_ba, 2);
        String top = iconName(Blocks.field_150440_ba, 1);
        String carvedSide = iconName(ModBlocks.CARVED_MELON, 2);
        String carvedTop = iconName(ModBlocks.CARVED_MELON, 1);
        String gravelIcon = iconName(Blocks.field_150351_n, 1);
        check(when + ": melon, carved melon and gravel icons",
                        melonSide.equals(side) && melonTop.equals(top)
                        && melonSide.equals(carvedSide) && melonTop.equals(carvedTop)
                        && gravel.equals(gravelIcon),
                        side + ", " + top + ", carved " + carvedSide + ", " + carvedTop
                        + ", gravel " + gravelIcon);
    }

    private static String iconName(Block block, int side) {
        // Asks for the icon with metadata 0, so these checks ignore meta.
        return block.func_149691_a(side, 0).func_94215_i();
    }

    private void mapColorTable() {
        // Each row goes through VisualMapColors.of, with no world involved.
        Object[][] cases = {
            // {block, meta, expected}; expected == null demands vanilla.
            {Blocks.field_150387_bl, 0, MapColor.field_151655_K},
            {Blocks.field_150333_U, 4, MapColor.field_151645_D},
            {Blocks.field_150333_U, 15, MapColor.field_151677_p},
            {Blocks.field_150333_U, 0, null},
            {Blocks.field_150376_bx, 11, MapColor.field_151664_l},
            {Blocks.field_150344_f, 1, null},
            {Blocks.field_150400_ck, 3, MapColor.field_151676_q},
            {Blocks.field_150364_r, 9, MapColor.field_151650_B},
            {Blocks.field_150364_r, 4, null},
            {Blocks.field_150364_r, 15, MapColor.field_151664_l},
            {Blocks.field_150363_s, 4, MapColor.field_151665_m},
            {Blocks.field_150363_s, 1, MapColor.field_151650_B},
            {Blocks.field_150420_aW, 14, MapColor.field_151664_l},
            {Blocks.field_150419_aX, 10, MapColor.field_151659_e},
            {Blocks.field_150404_cg, 0, MapColor.field_151666_j},
            {Blocks.field_150428_aP, 2, MapColor.field_151676_q},
            {ModBlocks.CARVED_MELON, 1, MapColor.field_151672_u},
            {ModBlocks.DYED_CAULDRON, 3, MapColor.field_151665_m},
            {Blocks.field_150346_d, 2, null},
            {Blocks.field_150349_c, 0, null},
        };
        List<String> wrong = new ArrayList<String>();
        for (Object[] c : cases) {
            MapColor got = VisualMapColors.of((Block) c[0], (Integer) c[1]);
            // Compared by reference, so a null expectation passes only when of returns null, and
            // it is then reported as "vanilla".
            if (got != c[2]) {
                wrong.add(Block.field_149771_c.func_148750_c(c[0]) + ":" + c[1]
                                + " -> " + (got == null ? "vanilla" : got.field_76290_q));
            }
        }
        check("the map colour table", wrong.isEmpty(), wrong.toString());
    }

    /** One real pack: lava, melon, and the pack's own pumpkin frame. */
    private void pickTestPack() throws Exception {
        // The pack is written as a plain folder inside the repository's directory, under the PACK
        // name.
        File root = new File(mc.func_110438_M().func_110612_e(), PACK);
        File blocks = new File(root, "assets/minecraft/textures/blocks");
        File misc = new File(root, "assets/minecraft/textures/misc");
        // mkdirs returns false when the folder already exists, so a leftover from an earlier run
        // passes through the isDirectory check.
        if (!blocks.mkdirs() && !blocks.isDirectory()) {
            throw new IllegalStateException("cannot make " + blocks);
        }
        if (!misc.mkdirs() && !misc.isDirectory()) {
            throw new IllegalStateException("cannot make " + misc);
        }
        Files.write(new File(root, "pack.mcmeta").toPath(),
                        ("{\"pack\":{\"pack_format\":1,\"description\":"
                        + "\"BTB appearance test\"}}").getBytes(StandardCharsets.UTF_8));
        // A 16x32 lava still image with an empty animation block, given a colour of its own so
        // that its lava replaces the style's still lava.
        png(new File(blocks, "lava_still.png"), 16, 32, 0xFFE05010, 0);
        Files.write(new File(blocks, "lava_still.png.mcmeta").toPath(),
                        "{\"animation\":{}}".getBytes(StandardCharsets.UTF_8));
        png(new File(blocks, "melon_side.png"), 16, 16, 0xFF3C8C28, 0);
        png(new File(blocks, "melon_top.png"), 16, 16, 0xFF508C28, 0);
        // a black frame around a transparent hole.
        png(new File(misc, "pumpkinblur.png"), 256, 256, 0x00000000, 40);

        ResourcePackRepository repository = mc.func_110438_M();
        repository.func_110611_a();
        for (ResourcePackRepository.Entry entry : repository.func_110609_b()) {
            if (PACK.equals(entry.func_110515_d())) {
                // A one-entry list, so the test pack becomes the only one picked; the earlier list
                // is put back from packsWere later.
                repository.func_148527_a(Collections.singletonList(entry));
                return;
            }
        }
        throw new IllegalStateException("the test pack was not found in "
                        + repository.func_110612_e());
    }

    /**
     * Fills every pixel, using opaque black within frame pixels of any edge and fill elsewhere;
     * with frame 0 the whole image is fill.
     */
    private static void png(File file, int width, int height, int fill, int frame)
                    throws Exception {
        BufferedImage image = new BufferedImage(width, height,
                        BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                boolean edge = x < frame || y < frame
                                || x >= width - frame || y >= height - frame;
                image.setRGB(x, y, edge ? 0xFF000000 : fill);
            }
        }
        ImageIO.write(image, "png", file);
    }

    /**
     * The hint has text in the current language, it is shown once, and it
     * does not return. This goes through the style pack's join handler
     * against a scratch settings file.
     */
    private void hintOnce() {
        check("the hint has text in the current language",
                        StatCollector.func_94522_b("mc17101.style.old_pack_hint"), "");
        // The real config is swapped for a scratch file so the one-shot flag set here does not
        // touch the player's own settings; the finally block always swaps it back and deletes the
        // file.
        Configuration real = ModConfig.cfg;
        File file = new File(mc.field_71412_D, "btb_appearance_flags.cfg");
        try {
            ModConfig.cfg = new Configuration(file);
            OnePointSevenStylePack.INSTANCE
                            .onJoin(new EntityJoinWorldEvent(
                                            mc.field_71439_g, mc.field_71441_e));
            // The flag must be present and true after the join handler ran; consumeOneShotFlag
            // must then return false, or the check fails.
            boolean spent = ModConfig.cfg.getCategory("client")
                            .containsKey("oldStylePackHintShownV1")
                            && ModConfig.cfg.getCategory("client")
                                            .get("oldStylePackHintShownV1").getBoolean();
            boolean again = ModConfig.consumeOneShotFlag("oldStylePackHintShownV1");
            check("the hint is shown once and then never again", spent && !again,
                            "spent " + spent + ", again " + again);
        } finally {
            ModConfig.cfg = real;
            if (!file.delete()) {
                file.deleteOnExit();
            }
        }
    }

    private void deleteTestPack() throws Exception {
        File root = new File(mc.func_110438_M().func_110612_e(), PACK);
        deleteTree(root);
        check("the test pack is removed", !root.exists(), root.getPath());
    }

    /**
     * Deletes children before their parent because a folder can only be deleted once it is empty;
     * listFiles returns null for a plain file, which ends the recursion. Anything that will not
     * delete now is left to be deleted when the JVM exits.
     */
    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        if (!file.delete()) {
            file.deleteOnExit();
        }
    }

    // ---- the test area, built on the server thread ----

    private void buildPatchesAndMap() {
        // Runs on the server thread. With 24 rows and 6 columns there are 4 rows of patches, 4
        // blocks apart, all from 10 west to 11 east and 4 to 17 south of the centre, so all fall
        // inside the map.
        EntityPlayerMP player = player();
        WorldServer world = (WorldServer) player.field_70170_p;
        centerX = MathHelper.func_76128_c(player.field_70165_t);
        centerZ = MathHelper.func_76128_c(player.field_70161_v);
        // 2x2 patches set into the ground below the player, or on it.
        int ground = MathHelper.func_76128_c(player.field_70121_D.field_72338_b) - 1;
        Object[][] rows = new Object[][] {
            // block, meta, on top of the ground, expected
            {Blocks.field_150385_bj, 0, false, MapColor.field_151655_K},
            {ModBlocks.CRACKED_NETHER_BRICKS, 0, false, MapColor.field_151655_K},
            {Blocks.field_150334_T, 6, false, MapColor.field_151655_K},
            {Blocks.field_150336_V, 0, false, MapColor.field_151645_D},
            {Blocks.field_150407_cf, 0, false, MapColor.field_151673_t},
            {Blocks.field_150391_bh, 0, false, MapColor.field_151678_z},
            {Blocks.field_150423_aK, 0, false, MapColor.field_151676_q},
            {Blocks.field_150440_ba, 0, false, MapColor.field_151672_u},
            {Blocks.field_150344_f, 2, false, MapColor.field_151658_d},       // birch
            {Blocks.field_150344_f, 5, false, MapColor.field_151650_B},
            {Blocks.field_150364_r, 2, false, MapColor.field_151658_d},
            {Blocks.field_150364_r, 6, false, MapColor.field_151677_p},
            {Blocks.field_150363_s, 12, false, MapColor.field_151670_w},
            {Blocks.field_150399_cn, 14, false, MapColor.field_151645_D},
            {Blocks.field_150404_cg, 11, true, MapColor.field_151649_A},
            {Blocks.field_150354_m, 1, false, MapColor.field_151676_q},
            {ModBlocks.CHARCOAL_BLOCK, 0, false, MapColor.field_151646_E},
            {ModBlocks.OBSIDIAN_PRESSURE_PLATE, 0, true, MapColor.field_151654_J},
            {ModBlocks.ENDERMAN_HEAD, 0, true, MapColor.field_151661_c},
            {Blocks.field_150461_bJ, 0, false, MapColor.field_151648_G},
            {Blocks.field_150383_bp, 0, false, MapColor.field_151665_m},
            {Blocks.field_150351_n, 0, false, MapColor.field_151665_m},
            {Blocks.field_150348_b, 0, false, MapColor.field_151665_m},
            {Blocks.field_150344_f, 0, false, MapColor.field_151663_o},
        };
        for (int i = 0; i < rows.length; i++) {
            Patch patch = new Patch((Block) rows[i][0], (Integer) rows[i][1],
                            (Boolean) rows[i][2], (MapColor) rows[i][3]);
            // For i = 7: column 1 and row 1, so x = centerX - 6 and z = centerZ + 8.
            patch.x = centerX - 10 + (i % 6) * 4;
            patch.z = centerZ + 4 + (i / 6) * 4;
            int y = patch.onTop ? ground + 1 : ground;
            for (int dx = 0; dx < 2; dx++) {
                for (int dz = 0; dz < 2; dz++) {
                    world.func_147465_d(patch.x + dx, y, patch.z + dz, patch.block,
                                    patch.meta, 2);
                }
            }
            patches.add(patch);
        }

        // a real map, put in the test player's hand.
        ItemStack map = new ItemStack(Items.field_151098_aY, 1,
                        world.func_72841_b("map"));
        String name = "map_" + map.func_77960_j();
        MapData data = new MapData(name);
        world.func_72823_a(name, data);
        data.field_76197_d = 0;
        // The map data is centred on the same block as the patch layout, which readMap's pixel
        // formula depends on.
        data.field_76201_a = centerX;
        data.field_76199_b = centerZ;
        data.field_76200_c = world.field_73011_w.field_76574_g;
        data.func_76185_a();
        // Puts the map in the inventory slot the player has selected, so func_70694_bm in readMap
        // finds it there.
        player.field_71071_by.func_70299_a(player.field_71071_by.field_70461_c, map);
        player.field_71069_bz.func_75142_b();
    }

    private void readMap() {
        EntityPlayerMP player = player();
        ItemStack held = player.func_70694_bm();
        // With no map in hand, records one failure and skips the per-patch checks.
        if (held == null || held.func_77973_b() != Items.field_151098_aY) {
            check("the map colours as drawn on a real map", false,
                            "no map in hand: " + held);
            return;
        }
        MapData data = Items.field_151098_aY.func_77873_a(held,
                        player.field_70170_p);
        List<String> wrong = new ArrayList<String>();
        for (Patch patch : patches) {
            // the map is centred on the player, one pixel per block.
            int pixel = (patch.x - centerX + 64) + (patch.z - centerZ + 64) * 128;
            // Masking with 255 reads the byte as unsigned, and dividing by 4 drops its two low
            // bits, leaving the number compared with the expected colour's field_76290_q.
            int id = (data.field_76198_e[pixel] & 255) / 4;
            if (id != patch.expected.field_76290_q) {
                wrong.add(Block.field_149771_c.func_148750_c(patch.block) + ":"
                                + patch.meta + " " + id + " (want "
                                + patch.expected.field_76290_q + ")");
            }
        }
        check("the map colours as drawn on a real map (" + patches.size()
                        + " patches)", wrong.isEmpty(), wrong.toString());
    }

    // ---- plumbing ----

    private byte[] served(ResourceLocation location) throws Exception {
        // Reads the resource as the resource manager serves it now, so the answer follows the
        // current style setting.
        return read(mc.func_110442_L().func_110536_a(location).func_110527_b());
    }

    private static byte[] read(InputStream in) throws Exception {
        // The stream is closed when reading ends, even on an exception; the loop stops when read
        // returns -1.
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n = stream.read(buffer); n > 0; n = stream.read(buffer)) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    private static EntityPlayerMP player() {
        // Takes the first player on the server; with an empty list this throws, and the server
        // wrapper logs the exception.
        return (EntityPlayerMP) MinecraftServer.func_71276_C().func_71203_ab().field_72404_b.get(0);
    }

    private void shot(String name) {
        ScreenShotHelper.func_148259_a(mc.field_71412_D, name + ".png", mc.field_71443_c,
                        mc.field_71440_d, mc.func_147110_a());
        report.add("screenshot " + name);
    }

    /**
     * Any Throwable from the task is written to lines rather than thrown, so it still reaches the
     * report while the client steps go on.
     */
    private void server(final Runnable task) {
        ServerThreadUtil.addScheduledTask(() -> {
            try {
                task.run();
            } catch (Throwable t) {
                lines.add("EXCEPTION on the server thread: " + t);
                for (StackTraceElement e : t.getStackTrace()) {
                    lines.add("    at " + e);
                }
            }
        });
    }

    /**
     * Synchronized because client steps and server tasks both call it and share the two counters.
     */
    private synchronized void check(String what, boolean ok, String detail) {
        if (ok) {
            passed++;
        } else {
            failed++;
        }
        lines.add((ok ? "PASS " : "FAIL ") + what + " ("
                        + detail + ")");
    }

    private void next(int ticks) {
        // The next step runs on the tick after ticks ticks have been skipped.
        step++;
        wait = ticks;
    }

    private void finish() {
        // Set first so that no tick can call advance again, even if the cleanup below throws.
        step = -1;
        ModConfig.restoreStyleForTest(styleWas);
        ModConfig.modernMelonTextureEnabled = melonWas;
        ModConfig.classicGravelTextureEnabled = gravelWas;
        if (packsWere != null) {
            mc.func_110438_M().func_148527_a(packsWere);
        }
        // Deletes a test pack left behind by a step that failed before step 7.
        File pack = new File(mc.func_110438_M().func_110612_e(), PACK);
        if (pack.exists()) {
            deleteTree(pack);
        }
        report.addAll(lines);
        lines.clear();
        // The total goes at index 0, ahead of the screenshot notes, exception lines and check
        // results added earlier.
        report.add(0, "RESULT: " + passed + " passed, " + failed + " failed");
        try {
            PrintWriter out = new PrintWriter(new OutputStreamWriter(
                            new FileOutputStream(new File(mc.field_71412_D, REPORT)),
                            "UTF-8"));
            for (String line : report) {
                out.println(line);
            }
            out.close();
        } catch (Exception ignored) {
        }
        if (!marker.delete()) {
            marker.deleteOnExit();
        }
        mc.func_71400_g();
    }
}

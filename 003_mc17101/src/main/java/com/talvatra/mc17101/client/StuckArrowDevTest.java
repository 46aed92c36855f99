package com.talvatra.mc17101.client;

import com.talvatra.mc17101.client.render.StuckArrowRender;
import com.talvatra.mc17101.entity.projectile.StuckArrows;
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
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.client.model.ModelBox;
import net.minecraft.client.model.ModelRenderer;
import net.minecraft.entity.EntityLiving;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.monster.EntityZombie;
import net.minecraft.entity.passive.EntityHorse;
import net.minecraft.entity.passive.EntityPig;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.entity.projectile.EntityArrow;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.potion.Potion;
import net.minecraft.potion.PotionEffect;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.MathHelper;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.world.EnumDifficulty;
import net.minecraft.world.WorldServer;
import net.minecraft.world.WorldSettings;
import net.minecraft.world.WorldType;

/**
 * Single-player check for stuck arrows, run step by step on client ticks.
 *
 * <p>Activation is a marker file in the game directory: {@code
 * btb_stuckarrow_devtest.txt}. Without it this class is never registered.
 *
 * <p>The test creates its own world, shoots arrows into a zombie, a pig, the
 * player and two horses, checks on the server thread with
 * {@link StuckArrows#countForTest} and on the client with the renderer where
 * the arrows ended up, takes screenshots, writes a report and closes the game.
 */
@SideOnly(Side.CLIENT)
public final class StuckArrowDevTest {

    private static final String MARKER = "btb_stuckarrow_devtest.txt";
    private static final String REPORT = "btb_stuckarrow_report.txt";

    /**
     * This is the number of ticks between shots at the same target.
     */
    private static final int BETWEEN_SHOTS = 25;

    private final Minecraft mc = Minecraft.func_71410_x();
    private final File marker;
    private final List<String> report = new ArrayList<String>();

    private int step;
    private int wait;
    private int menuTicks;
    private int passed;
    private int failed;

    /**
     * These fields are volatile because the server thread writes them and the client tick reads
     * them.
     */
    private volatile int originX;
    private volatile int originY;
    private volatile int originZ;
    /**
     * The ids stay -1 until placeTargets runs. Looking up -1 finds no entity, so the shot methods
     * return without firing.
     */
    private volatile int pigmanId = -1;
    private volatile int pigId = -1;

    /** What the server counted, filled in on the server thread. */
    private volatile String serverDetail;
    private volatile boolean serverOk;

    private EnumDifficulty savedDifficulty;
    /** When set, the player's look is forced to these angles each client tick. */
    private boolean holdLook;
    private float lookYaw;
    private float lookPitch;

    private volatile int playerArrows = Integer.MIN_VALUE;

    private StuckArrowDevTest(File marker) {
        this.marker = marker;
    }

    /**
     * The test is registered only when the marker exists as a regular file in the game directory.
     */
    public static void registerIfRequested() {
        File marker = new File(Minecraft.func_71410_x().field_71412_D, MARKER);
        if (!marker.isFile()) {
            return;
        }
        FMLCommonHandler.instance().bus().register(new StuckArrowDevTest(marker));
    }

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || step < 0) {
            return;
        }

        // This runs before the wait check, so the angles hold through every waiting tick and not
        // only on ticks that advance a step.
        if (holdLook && mc.field_71439_g != null) {
            mc.field_71439_g.field_70177_z = mc.field_71439_g.field_70126_B = lookYaw;
            mc.field_71439_g.field_70125_A = mc.field_71439_g.field_70127_C = lookPitch;
        }

        // A step that returns without calling next() leaves wait at 0, so it is tried again on the
        // next tick. Steps 0, 1, 8 and 14 poll this way.
        if (wait > 0) {
            wait--;
            return;
        }

        // Any throwable ends the run through finish(), so the report is still written and the game
        // still closes. The step in the message is the one that threw.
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

    private void advance() {
        switch (step) {
            case 0:
                // Wait on the title screen for a moment, then start the test world.
                if (!(mc.field_71462_r instanceof GuiMainMenu)) {
                    return;
                }
                // menuTicks is never reset, so the 40 ticks are counted only while the title
                // screen shows, and they add up across interruptions.
                if (++menuTicks < 40) {
                    return;
                }
                // The difficulty is saved so finish() can restore it. If the run ends before this
                // line, savedDifficulty is still null and nothing is restored.
                savedDifficulty = mc.field_71474_y.field_74318_M;
                mc.field_71474_y.field_74318_M = EnumDifficulty.NORMAL;
                // The fixed seed and settings give the same world on every run.
                mc.func_71371_a(
                        "btbstuckarrow",
                        "btbstuckarrow",
                        new WorldSettings(
                                4242L,
                                WorldSettings.GameType.CREATIVE,
                                false,
                                false,
                                WorldType.field_77138_c)
                                .func_77166_b());
                next(0);
                break;

            case 1:
                // Steps wait until the world and player exist and no screen is open, so the
                // commands reach the game.
                if (mc.field_71441_e == null || mc.field_71439_g == null || mc.field_71462_r != null) {
                    return;
                }
                for (String command : new String[] {
                    "/gamerule doMobSpawning false", "/gamerule doDaylightCycle false", "/time set 6000",
                    "/weather clear"
                }) {
                    mc.field_71439_g.func_71165_d(command);
                }
                // finish() sets this back to false.
                mc.field_71474_y.field_74319_N = true;
                next(40);
                break;

            case 2:
                // Two targets held still: a zombie and a pig.
                ServerThreadUtil.addScheduledTask(StuckArrowDevTest.this::placeTargets);
                next(20);
                break;

            case 3:
                // Three fired at the zombie, at head, chest and leg height.
                mc.field_71439_g.func_71165_d(String.format(
                        Locale.ROOT, "/tp %.1f %.1f %.1f", originX + 0.5, originY + 0.0, originZ + 0.5));
                lookYaw = 0f;
                lookPitch = 12f;
                holdLook = true;
                ServerThreadUtil.addScheduledTask(() -> shoot(pigmanId, 1.75));
                next(BETWEEN_SHOTS);
                break;

            case 4:
                ServerThreadUtil.addScheduledTask(() -> shoot(pigmanId, 1.1));
                next(BETWEEN_SHOTS);
                break;

            case 5:
                ServerThreadUtil.addScheduledTask(() -> shoot(pigmanId, 0.35));
                next(BETWEEN_SHOTS);
                break;

            case 6:
                // One in the pig, from the side.
                ServerThreadUtil.addScheduledTask(() -> shootSide(pigId, 0.7));
                // There are 45 ticks after the last mob shot so every arrow has landed before the
                // server counts.
                next(45);
                break;

            case 7:
                ServerThreadUtil.addScheduledTask(StuckArrowDevTest.this::serverChecks);
                next(5);
                break;

            case 8:
                // This step waits here, tick after tick, until serverChecks has run on the server
                // thread. The fixed waits alone do not order the two threads.
                if (serverDetail == null) {
                    return;
                }
                check("the server keeps where each arrow went in", serverOk, serverDetail);
                placementCheck();

                shot("sa01_front");

                mc.field_71439_g.func_71165_d(String.format(
                        Locale.ROOT, "/tp %.1f %.1f %.1f", originX - 5.5, originY + 0.0, originZ + 8.0));
                lookYaw = -90f;
                lookPitch = 12f;
                next(40);
                break;

            case 9:
                shot("sa02_side");

                // Drop what the renderer remembers for the zombie and go far out of sight.
                StuckArrowRender.forgetForTest(pigmanId);
                mc.field_71439_g.func_71165_d(String.format(
                        Locale.ROOT, "/tp %.1f %.1f %.1f", originX + 400.5, originY + 0.0, originZ + 0.5));
                next(100);
                break;

            case 10:
                // Come back so the arrows are sent and placed again.
                mc.field_71439_g.func_71165_d(String.format(
                        Locale.ROOT, "/tp %.1f %.1f %.1f", originX + 0.5, originY + 0.0, originZ + 0.5));
                lookYaw = 0f;
                lookPitch = 12f;
                next(100);
                break;

            case 11: {
                List<ModelRenderer> parts = StuckArrowRender.partsForTest(pigmanId);
                int placed = 0;
                for (ModelRenderer part : parts) {
                    if (part != null) {
                        placed++;
                    }
                }
                // The check passes only if all three zombie arrows are known and each one has a
                // part.
                check(
                        "out of sight and back, the arrows are sent again and placed again",
                        parts.size() == 3 && placed == 3,
                        parts.size() + " known, " + placed + " placed");

                // Survival with resistance, and a third person camera looking at the player.
                mc.field_71439_g.func_71165_d("/gamemode 0");
                mc.field_71439_g.func_71165_d("/effect @p 11 60 4");
                // finish() and step 14 set this back to 0.
                mc.field_71474_y.field_74320_O = 2;
                next(20);
                break;
            }

            case 12:
                // One arrow in the player.
                ServerThreadUtil.addScheduledTask(StuckArrowDevTest.this::shootPlayer);
                next(45);
                break;

            case 13:
                ServerThreadUtil.addScheduledTask(
                        () -> playerArrows = MinecraftServer.func_71276_C()
                                        .func_71203_ab().field_72404_b.isEmpty()
                                ? -1
                                : ((EntityPlayerMP) MinecraftServer.func_71276_C()
                                                .func_71203_ab().field_72404_b.get(0))
                                        .func_85035_bI());
                next(5);
                break;

            case 14: {
                // This step waits here until the step 13 task has run on the server thread.
                if (playerArrows == Integer.MIN_VALUE) {
                    return;
                }
                List<ModelRenderer> parts =
                        StuckArrowRender.partsForTest(mc.field_71439_g.func_145782_y());
                ModelRenderer part = parts.isEmpty() ? null : parts.get(0);
                int placed = StuckArrowRender.placedCount(mc.field_71439_g);
                check(
                        "an arrow in the player sits in the chest where it hit, and vanilla scatters no copy",
                        playerArrows == 1 && part != null && region(part).equals("body") && placed == 1,
                        "server count "
                                + playerArrows
                                + ", placed on "
                                + (part == null ? "nothing" : region(part))
                                + ", vanilla left to scatter "
                                + Math.max(0, mc.field_71439_g.func_85035_bI() - placed));

                shot("sa03_player");
                mc.field_71474_y.field_74320_O = 0;
                mc.field_71439_g.func_71165_d("/gamemode 1");
                next(5);
                break;
            }

            case 15:
                // Two horses. Arrows in the first are placed with the noting of drawn parts
                // ignored, arrows in the second with it on.
                StuckArrowRender.ignoreDrawnForTest = true;
                ServerThreadUtil.addScheduledTask(StuckArrowDevTest.this::placeHorses);
                mc.field_71439_g.func_71165_d(String.format(
                        Locale.ROOT, "/tp %.1f %.1f %.1f", originX + 0.5, originY + 0.0, originZ + 0.5));
                lookYaw = 0f;
                lookPitch = 10f;
                next(30);
                break;

            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23: {
                // shotIndex runs from 0 to 7. For example, step 21 gives index 5: horse B,
                // HORSE_SHOTS[1], so along 0.2 and height 1.05.
                int shotIndex = step - 16;
                // The flag changes before shot 4 is scheduled. Shots 0 to 3 on horse A are placed
                // with drawn parts ignored, because case 15 set the flag. Shots 4 to 7 on horse B
                // are placed with drawn parts noted.
                if (shotIndex == 4) {
                    // From the second horse on, placement notes which parts are drawn.
                    StuckArrowRender.ignoreDrawnForTest = false;
                }
                // The id is copied into a local so the lambda captures a fixed value.
                int id = shotIndex < 4 ? horseAId : horseBId;
                double[] aim = HORSE_SHOTS[shotIndex % 4];
                ServerThreadUtil.addScheduledTask(() -> shootAcross(id, aim[0], aim[1]));
                // The last shot at each horse, index 3 or 7, gets 45 ticks so the arrows land
                // before the next stage reads them.
                next(shotIndex == 3 || shotIndex == 7 ? 45 : BETWEEN_SHOTS);
                break;
            }

            case 24: {
                // Index 0 holds the arrows placed. Index 1 holds how many of those are on parts
                // that are not drawn.
                int[] before = StuckArrowRender.undrawnForTest(horseAId);
                int[] after = StuckArrowRender.undrawnForTest(horseBId);
                // The first horse is only reported; the second is the one the check judges.
                report.add("horse placed as before: " + before[0] + " arrows placed, " + before[1]
                        + " of them on parts not drawn (saddle, chests, reins, face metal, the other ears)");

                check(
                        "on an unsaddled horse every arrow sits on a part that is drawn",
                        StuckArrowRender.notingForTest() && after[0] == 4 && after[1] == 0,
                        "noting drawn parts " + StuckArrowRender.notingForTest() + "; " + after[0]
                                + " placed, " + after[1] + " on parts not drawn");

                shot("sa04_horses");
                next(5);
                break;
            }

            default:
                finish();
                break;
        }
    }

    /** On the server thread: takes the origin from the player and places a zombie and a pig in front of it. */
    private void placeTargets() {
        WorldServer world = world();
        EntityPlayerMP player = player();
        // The origin is the block column the player stands in. Every later position is measured
        // from it.
        originX = MathHelper.func_76128_c(player.field_70165_t);
        originZ = MathHelper.func_76128_c(player.field_70161_v);
        originY = world.func_72825_h(originX, originZ);

        // It faces the camera, which stands to its north.
        EntityZombie pigman = new EntityZombie(world);
        pigman.func_70062_b(4, new ItemStack(Items.field_151024_Q));
        // The zombie stands 6 blocks south (+z) of the origin. The pig stands 3 east and 9 south.
        hold(pigman, originX + 0.5, originY, originZ + 6.5, 180f);
        world.func_72838_d(pigman);
        pigmanId = pigman.func_145782_y();

        EntityPig pig = new EntityPig(world);
        hold(pig, originX + 3.5, originY, originZ + 9.5, 180f);
        world.func_72838_d(pig);
        pigId = pig.func_145782_y();
    }

    private static void hold(EntityLiving body, double x, double y, double z, float yaw) {
        body.func_70012_b(x, y, z, yaw, 0f);
        body.field_70760_ar = yaw;
        body.field_70761_aq = yaw;
        body.field_70758_at = yaw;
        body.field_70759_as = yaw;
        // Kept in the world, slowed right down and resistant, so it stays where it is put.
        body.func_110163_bv();
        body.func_70690_d(new PotionEffect(Potion.field_76421_d.field_76415_H, 6000, 10));
        body.func_70690_d(new PotionEffect(Potion.field_76429_m.field_76415_H, 6000, 3));
    }

    // Fired south from four blocks north of the target, at the given height above its feet.
    private void shoot(int id, double height) {
        // The cast expects the id to belong to a living entity. A missing entity means no shot.
        EntityLivingBase body = (EntityLivingBase) world().func_73045_a(id);
        if (body == null) {
            return;
        }
        // The arrow starts 4 blocks north (z - 4) at the given height above the feet and travels
        // toward +z.
        EntityArrow arrow =
                new EntityArrow(world(), body.field_70165_t, body.field_70163_u + height, body.field_70161_v - 4.0);
        arrow.func_70186_c(0.0, 0.0, 1.0, 2.0f, 0.0f);
        world().func_72838_d(arrow);
    }

    /** Offset along the horse and height of each shot at a horse. */
    private static final double[][] HORSE_SHOTS = {
        {-0.5, 1.0},
        {0.2, 1.05},
        {-1.0, 1.75},
        {0.8, 1.2}
    };

    private volatile int horseAId = -1;
    private volatile int horseBId = -1;

    private void placeHorses() {
        WorldServer world = world();

        EntityHorse a = new EntityHorse(world);
        // Both horses face yaw 90, 7 blocks apart along x, so shots travelling south hit their
        // sides.
        hold(a, originX - 3.5, originY, originZ + 7.5, 90f);
        world.func_72838_d(a);
        horseAId = a.func_145782_y();

        EntityHorse b = new EntityHorse(world);
        hold(b, originX + 3.5, originY, originZ + 7.5, 90f);
        world.func_72838_d(b);
        horseBId = b.func_145782_y();
    }

    /** Fired south into the horse's side, shifted along its length by {@code along}. */
    private void shootAcross(int id, double along, double height) {
        EntityLivingBase body = (EntityLivingBase) world().func_73045_a(id);
        if (body == null) {
            return;
        }
        EntityArrow arrow =
                new EntityArrow(world(), body.field_70165_t + along, body.field_70163_u + height, body.field_70161_v - 4.0);
        arrow.func_70186_c(0.0, 0.0, 1.0, 2.0f, 0.0f);
        world().func_72838_d(arrow);
    }

    private void shootSide(int id, double height) {
        EntityLivingBase body = (EntityLivingBase) world().func_73045_a(id);
        if (body == null) {
            return;
        }
        EntityArrow arrow =
                new EntityArrow(world(), body.field_70165_t - 4.0, body.field_70163_u + height, body.field_70161_v);
        arrow.func_70186_c(1.0, 0.0, 0.0, 2.0f, 0.0f);
        world().func_72838_d(arrow);
    }

    /** From in front of the player, toward the chest. */
    private void shootPlayer() {
        EntityPlayerMP player = player();
        EntityArrow arrow =
                new EntityArrow(world(), player.field_70165_t, player.field_70163_u + 1.1, player.field_70161_v + 4.0);
        arrow.func_70186_c(0.0, 0.0, -1.0, 2.0f, 0.0f);
        world().func_72838_d(arrow);
    }

    /** Server thread: what each mob actually kept against what the engine says it has. */
    private void serverChecks() {
        EntityLivingBase pigman = (EntityLivingBase) world().func_73045_a(pigmanId);
        EntityLivingBase pig = (EntityLivingBase) world().func_73045_a(pigId);

        // A mob that is no longer in the world counts as -1, which fails the check.
        int pigmanKept = pigman == null ? -1 : StuckArrows.countForTest(pigman);
        int pigKept = pig == null ? -1 : StuckArrows.countForTest(pig);
        int pigmanCount = pigman == null ? -1 : pigman.func_85035_bI();
        int pigCount = pig == null ? -1 : pig.func_85035_bI();

        // serverOk is written before serverDetail on purpose. The client takes a non-null
        // serverDetail as the signal that both are ready, so swapping the two writes could let
        // step 8 read an old serverOk.
        serverOk = pigmanKept == 3 && pigKept == 1 && pigmanCount == 3 && pigCount == 1;
        serverDetail = String.format(
                Locale.ROOT,
                "zombie %d kept of vanilla's %d, pig %d of %d",
                Integer.valueOf(pigmanKept),
                Integer.valueOf(pigmanCount),
                Integer.valueOf(pigKept),
                Integer.valueOf(pigCount));
    }

    /**
     * Checks that the zombie's three arrows were placed on its head, body and
     * leg, in that order, and that the pig's one arrow was placed.
     */
    private void placementCheck() {
        List<ModelRenderer> pigman = StuckArrowRender.partsForTest(pigmanId);
        List<ModelRenderer> pig = StuckArrowRender.partsForTest(pigId);

        List<String> regions = new ArrayList<String>();
        for (ModelRenderer part : pigman) {
            regions.add(part == null ? "unplaced" : region(part));
        }

        boolean pigPlaced = pig.size() == 1 && pig.get(0) != null;
        check(
                "each arrow sits on the part it went into (a biped's head, chest and leg), on mobs too",
                regions.size() == 3
                        && "head".equals(regions.get(0))
                        && "body".equals(regions.get(1))
                        && "leg".equals(regions.get(2))
                        && pigPlaced,
                "zombie " + regions + ", pig " + (pigPlaced ? "placed" : "not placed " + pig));
    }

    /** Where this part sits on a biped model, judged from the geometry alone. */
    private static String region(ModelRenderer part) {
        // The top of the part's boxes, shifted by the part's rotation point.
        float top = Float.MAX_VALUE;
        // A part with no boxes leaves top at Float.MAX_VALUE, so y is huge and the part counts as
        // "leg".
        for (Object entry : part.field_78804_l) {
            ModelBox box = (ModelBox) entry;
            top = Math.min(top, Math.min(box.field_78250_b, box.field_78249_e));
        }
        float y = part.field_78797_d + top;
        // For example, a box top of -8 on a point at 0 gives -8, which is "head". A top of 0 on a
        // point at 12 gives 12, which is "leg". A top of 0 on a point at 0 is "body".
        if (y <= -6f) {
            return "head";
        }
        if (y >= 10f) {
            return "leg";
        }
        if (y >= -2.5f && y <= 2.5f) {
            return "body";
        }
        // Values between the bands, such as -4 or 5, return "other" with the number. That fails
        // every region check.
        return "other " + y;
    }

    private WorldServer world() {
        // Only the world with id 0 is used.
        return MinecraftServer.func_71276_C().func_71218_a(0);
    }

    private EntityPlayerMP player() {
        return (EntityPlayerMP) MinecraftServer.func_71276_C().func_71203_ab().field_72404_b.get(0);
    }

    private void shot(String name) {
        ScreenShotHelper.func_148259_a(mc.field_71412_D, name + ".png", mc.field_71443_c, mc.field_71440_d, mc.func_147110_a());
        report.add("screenshot " + name);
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
     * The wait counts down before the next advance, so next(0) runs the following step on the next
     * tick.
     */
    private void next(int ticks) {
        step++;
        wait = ticks;
    }

    /**
     * step is set to -1 first, so later ticks return at once even if the rest of this method
     * throws.
     */
    private void finish() {
        step = -1;
        holdLook = false;
        // This resets the render flag so it does not stay set after the test.
        StuckArrowRender.ignoreDrawnForTest = false;

        if (savedDifficulty != null) {
            mc.field_71474_y.field_74318_M = savedDifficulty;
        }
        mc.field_71474_y.field_74319_N = false;
        mc.field_71474_y.field_74320_O = 0;

        // The summary is put first so the report opens with the totals.
        report.add(0, "RESULT: " + passed + " passed, " + failed + " failed");

        // A failed write is ignored, and the game still closes.
        try {
            PrintWriter out = new PrintWriter(new OutputStreamWriter(
                    new FileOutputStream(new File(mc.field_71412_D, REPORT)), "UTF-8"));
            for (String line : report) {
                out.println(line);
            }
            out.close();
        } catch (Exception ignored) {
        }

        // Removing the marker keeps the next launch from running the test again. If the delete
        // fails now, it is tried when the JVM exits.
        if (!marker.delete()) {
            marker.deleteOnExit();
        }
        // Close the game.
        mc.func_71400_g();
    }
}

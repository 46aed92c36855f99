/*
 * Runs an opt-in, end-to-end check of animal features inside a running client. A per-tick state
 * machine on the client thread opens a fresh world and hands the setup and checking work to the
 * server thread. The step counter, a wait countdown and a watchdog pace the client side. setUp
 * stores the entities and positions that checkAll later inspects, so setUp must run first. Each
 * check bumps a pass or fail counter and adds a report line, and finish writes the report out
 * before closing the world.
 */
package com.talvatra.mc17101.client;

import com.talvatra.mc17101.entity.IColoredSaddle;
import com.talvatra.mc17101.entity.SaddleColorData;
import com.talvatra.mc17101.item.ModItems;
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

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.entity.EntityLiving;
import net.minecraft.entity.ai.EntityAIAvoidEntity;
import net.minecraft.entity.ai.EntityAITasks;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.entity.monster.EntityZombie;
import net.minecraft.entity.passive.EntityOcelot;
import net.minecraft.entity.passive.EntityPig;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tileentity.TileEntityMobSpawner;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.util.DamageSource;
import net.minecraft.util.MathHelper;
import net.minecraft.world.EnumDifficulty;
import net.minecraft.world.WorldServer;
import net.minecraft.world.WorldSettings;
import net.minecraft.world.WorldType;

/**
 * Live verification of the animal gameplay features. Entirely opt-in: it only arms when the
 * file btb_animalfeature_devtest.txt exists in the game directory. It then creates a fresh
 * world, builds a stage next to the player and checks the living game:
 *
 *  - each renamed egg (Donkey, Mule, Cat, Giant, Wither Skeleton) names the mob it spawns;
 *  - a baby zombie riding an ocelot stays mounted, and the ridden ocelot loses its flee task;
 *  - a carrot heals a hurt piglet and is spent;
 *  - a Survival player retunes a spawner block with a spawn egg;
 *  - a dyed-saddled pig drops its colour as a dyed saddle, and a dyed saddle keeps its colour
 *    when put on a pig.
 *
 * The results are written to btb_animalfeature_report.txt and the game then shuts down.
 */
@SideOnly(Side.CLIENT)
public final class AnimalFeatureDevTest {

    private static final String MARKER = "btb_animalfeature_devtest.txt";
    private static final String REPORT = "btb_animalfeature_report.txt";
    private static final String WORLD = "btbanimalfeaturetest";
    /**
     * Counts client ticks spent on a single step, wait ticks included. At the usual 20 ticks per
     * second, 2400 ticks is two minutes.
     */
    private static final int WATCHDOG_TICKS = 2400;
    /**
     * Colour codes stored through IColoredSaddle and SaddleColorData; the checks only compare them
     * for equality.
     */
    private static final int RED = 14;
    private static final int YELLOW = 4;

    private final Minecraft mc = Minecraft.func_71410_x();
    private final File marker;
    /**
     * A thread-safe list and atomic counters, because check runs on the server thread while finish
     * reads them on the client thread.
     */
    private final List<String> report = new CopyOnWriteArrayList<String>();
    private final AtomicInteger passed = new AtomicInteger();
    private final AtomicInteger failed = new AtomicInteger();

    /**
     * Index of the current case in advance. It becomes -1 once finish has run, which makes
     * onClientTick ignore every later tick.
     */
    private int step;
    private int wait;
    private int lastStep = -1;
    /**
     * Ticks since step last changed; the watchdog compares it with WATCHDOG_TICKS.
     */
    private int sameStepTicks;
    /**
     * Counts only ticks with the main menu showing and is never reset, so an interrupted count
     * resumes rather than restarts.
     */
    private int menuTicks;
    /**
     * Stays null until step 0 changes the difficulty, so finish restores it only if it was
     * changed.
     */
    private EnumDifficulty previousDifficulty;

    /**
     * Stage state written by setUp on the server thread and read back by checkAll on the same
     * thread.
     */
    private int groundY;
    private int[][] eggSpots;
    private Item[] eggItems;
    private EntityZombie jockey;
    private EntityOcelot mount;
    private EntityPig piglet;
    private int spawnerX, spawnerY, spawnerZ;
    private EntityPig dyedPig;
    private EntityPig plainPig;

    private AnimalFeatureDevTest(File marker) {
        this.marker = marker;
    }

    public static void registerIfRequested() {
        File marker = new File(Minecraft.func_71410_x().field_71412_D, MARKER);
        // Without the marker file nothing is registered, so the test costs nothing in a normal
        // launch.
        if (!marker.isFile()) {
            return;
        }
        FMLCommonHandler.instance().bus().register(new AnimalFeatureDevTest(marker));
    }

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // Handling only the END phase gives at most one advance per client tick.
        if (event.phase != TickEvent.Phase.END || step < 0) {
            return;
        }
        // A step that has not changed for more than WATCHDOG_TICKS ticks, such as one still
        // waiting for a world to load, ends the run with a WATCHDOG line.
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
        // A pending wait from next is spent one tick at a time before advance runs again; next(40)
        // therefore skips 40 ticks.
        if (wait > 0) {
            wait--;
            return;
        }
        // Any throwable is turned into report lines and finish, so a failed run still writes its
        // report and closes the game.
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
                if (!(mc.field_71462_r instanceof GuiMainMenu)) {
                    return;
                }
                // The title screen must have been shown for 40 ticks before a world is created.
                if (++menuTicks < 40) {
                    return;
                }
                previousDifficulty = mc.field_71474_y.field_74318_M;
                mc.field_71474_y.field_74318_M = EnumDifficulty.NORMAL;
                // Opens a Creative world under a fixed name and seed; next(0) lets step 1 start
                // polling on the very next tick.
                mc.func_71371_a(WORLD, WORLD, new WorldSettings(9191L, WorldSettings.GameType.CREATIVE,
                        false, false, WorldType.field_77138_c).func_77166_b());
                next(0);
                break;
            case 1:
                // Polls until the world and player exist and no screen is open, that is, until
                // loading has finished.
                if (mc.field_71441_e == null || mc.field_71439_g == null || mc.field_71462_r != null) {
                    return;
                }
                // Keep natural spawns out of the test area.
                mc.field_71439_g.func_71165_d("/gamerule doMobSpawning false");
                mc.field_71439_g.func_71165_d("/time set 18000");
                next(40);
                break;
            case 2:
                // onServer only queues setUp; the 40-tick wait leaves room for it to run before
                // step 3 queues checkAll.
                onServer(this::setUp);
                next(40);
                break;
            case 3:
                // After 10 more ticks the default branch calls finish.
                onServer(this::checkAll);
                next(10);
                break;
            default:
                finish();
        }
    }

    private void setUp() {
        EntityPlayerMP player = player();
        WorldServer world = (WorldServer) player.field_70170_p;
        int px = MathHelper.func_76128_c(player.field_70165_t);
        int pz = MathHelper.func_76128_c(player.field_70161_v);
        // groundY is the block layer just below the floor of the player's bounding box; y is the
        // layer the player stands in.
        groundY = MathHelper.func_76128_c(player.field_70121_D.field_72338_b) - 1;
        int y = groundY + 1;

        // Use each renamed egg on the ground; the mob it spawns should carry that name.
        eggItems = new Item[] {
                ModItems.DONKEY_EGG,
                ModItems.MULE_EGG,
                ModItems.CAT_EGG,
                ModItems.GIANT_EGG,
                ModItems.WITHER_SKELETON_EGG };
        eggSpots = new int[eggItems.length][];
        for (int i = 0; i < eggItems.length; i++) {
            // Eggs are 10 blocks apart along x: i = 2 uses px + 28. Each search box in checkAll
            // spans x - 4 to x + 5, so neighbouring boxes never overlap.
            int x = px + 8 + i * 10;
            int z = pz + 10;
            eggSpots[i] = new int[] { x, z };
            ItemStack egg = new ItemStack(eggItems[i]);
            egg.func_151001_c("BtbEgg" + i);
            // Each egg is used on the ground block as if clicked, passing side 1 and a mid-block
            // hit point.
            eggItems[i].func_77648_a(egg, player, world, x, groundY, z, 1, 0.5F, 1.0F, 0.5F);
        }

        // A baby zombie mounted on an ocelot.
        mount = new EntityOcelot(world);
        mount.func_70012_b(px - 8.5D, y, pz + 0.5D, 0.0F, 0.0F);
        world.func_72838_d(mount);
        // Checked before the zombie mounts, so the later missing task shows that riding removed
        // it.
        check(hasFleeTask(mount), "a fresh ocelot starts with its flee-from-players task");
        jockey = new EntityZombie(world);
        jockey.func_82227_f(true);
        jockey.func_70012_b(px - 8.5D, y, pz + 0.5D, 0.0F, 0.0F);
        world.func_72838_d(jockey);
        // Mounting happens after both entities are in the world.
        jockey.func_70078_a(mount);

        // A hurt piglet for the carrot-healing check.
        piglet = new EntityPig(world);
        piglet.func_70873_a(-24000);
        // The pigs stand 8 blocks apart in x (px - 8.5, - 16.5, - 24.5), which keeps them outside
        // the 3-block item search around the dyed pig.
        piglet.func_70012_b(px - 8.5D, y, pz + 8.5D, 0.0F, 0.0F);
        world.func_72838_d(piglet);
        piglet.func_70606_j(4.0F);

        // A spawner block to be retuned with a spawn egg.
        spawnerX = px - 16;
        spawnerY = y;
        spawnerZ = pz - 8;
        world.func_147449_b(spawnerX, spawnerY, spawnerZ, Blocks.field_150474_ac);

        dyedPig = new EntityPig(world);
        dyedPig.func_70012_b(px - 16.5D, y, pz + 8.5D, 0.0F, 0.0F);
        world.func_72838_d(dyedPig);
        dyedPig.func_70900_e(true);
        ((IColoredSaddle) dyedPig).btb$setSaddleColor(RED);

        plainPig = new EntityPig(world);
        plainPig.func_70012_b(px - 24.5D, y, pz + 8.5D, 0.0F, 0.0F);
        world.func_72838_d(plainPig);
    }

    private void checkAll() {
        EntityPlayerMP player = player();
        WorldServer world = (WorldServer) player.field_70170_p;

        for (int i = 0; i < eggItems.length; i++) {
            String name = "BtbEgg" + i;
            boolean named = false;
            AxisAlignedBB around = AxisAlignedBB.func_72330_a(
                    eggSpots[i][0] - 4, groundY - 1, eggSpots[i][1] - 4,
                    eggSpots[i][0] + 5, groundY + 14, eggSpots[i][1] + 5);
            for (Object entity : world.func_72872_a(EntityLiving.class, around)) {
                // Any mob in the box with the matching name passes, so extra mobs spawned by one
                // egg do no harm.
                if (name.equals(((EntityLiving) entity).func_94057_bL())) {
                    named = true;
                }
            }
            check(named, "a renamed " + eggItems[i].func_77658_a() + " names its mob '" + name + "'");
        }

        check(jockey.field_70154_o == mount, "the baby zombie still rides its ocelot");
        check(!hasFleeTask(mount), "the ridden ocelot no longer has a flee-from-players task");
        // The interactions below run as a Survival player, so item use is counted; the finally
        // block always restores Creative.
        player.func_71033_a(WorldSettings.GameType.SURVIVAL);
        try {
            // Every test item goes into the currently held slot, so the interaction calls use that
            // stack.
            int slot = player.field_71071_by.field_70461_c;

            player.field_71071_by.func_70299_a(slot, new ItemStack(Items.field_151172_bF, 5));
            float before = piglet.func_110143_aJ();
            player.func_70998_m(piglet);
            ItemStack left = player.field_71071_by.func_70301_a(slot);
            check(piglet.func_110143_aJ() > before, "a carrot heals the hurt piglet ("
                    + before + " -> " + piglet.func_110143_aJ() + ")");
            // Exactly one of the 5 carrots must be gone; an emptied slot reads as 0 left and
            // fails.
            check(left != null && left.field_77994_a == 4,
                    "and the carrot is used up (" + (left == null ? 0 : left.field_77994_a) + " left of 5)");

            // A Survival player uses a sheep spawn egg on the spawner.
            ItemStack sheepEgg = new ItemStack(Items.field_151063_bx, 1, 91);
            player.field_71071_by.func_70299_a(slot, sheepEgg);
            // The egg goes through the player's interaction manager, the same route a real click
            // on the spawner takes.
            player.field_71134_c.func_73078_a(player, world, sheepEgg,
                    spawnerX, spawnerY, spawnerZ, 1, 0.5F, 1.0F, 0.5F);
            String survival = spawnerMob(world);
            check("Sheep".equals(survival), "a Survival player retunes it with the egg (" + survival + ")");

            // Dyed saddles: the pig drops its colour as a dyed saddle.
            double dyedX = dyedPig.field_70165_t, dyedY = dyedPig.field_70163_u, dyedZ = dyedPig.field_70161_v;
            // 1000 damage is far above a pig's health, so the pig dies and drops its loot at once.
            dyedPig.func_70097_a(DamageSource.func_76365_a(player), 1000.0F);
            // Stays at Integer.MIN_VALUE if no saddle item is found, and that value appears in the
            // FAIL line.
            int droppedColour = Integer.MIN_VALUE;
            for (Object entity : world.func_72872_a(EntityItem.class, AxisAlignedBB
                    .func_72330_a(dyedX - 3, dyedY - 3, dyedZ - 3, dyedX + 3, dyedY + 3, dyedZ + 3))) {
                ItemStack stack = ((EntityItem) entity).func_92059_d();
                // If several saddles are found, the last one scanned decides the colour.
                if (stack.func_77973_b() == Items.field_151141_av) {
                    droppedColour = SaddleColorData.get(stack);
                }
            }
            check(droppedColour == RED, "a red-saddled pig drops a red saddle (" + droppedColour + ")");

            // And a dyed-saddle item saddling the plain pig carries its colour with it.
            ItemStack yellowSaddle = new ItemStack(Items.field_151141_av);
            SaddleColorData.set(yellowSaddle, YELLOW);
            player.field_71071_by.func_70299_a(slot, yellowSaddle);
            // The saddle item's own interaction is called directly on the plain pig; the check
            // needs both a saddle and the yellow colour.
            Items.field_151141_av.func_111207_a(yellowSaddle, player, plainPig);
            check(plainPig.func_70901_n() && ((IColoredSaddle) plainPig).btb$getSaddleColor() == YELLOW,
                    "a yellow saddle puts a yellow saddle on the pig ("
                    + ((IColoredSaddle) plainPig).btb$getSaddleColor() + ")");
            // Clears the slot so no test item stays in the inventory.
            player.field_71071_by.func_70299_a(slot, null);
        } finally {
            player.func_71033_a(WorldSettings.GameType.CREATIVE);
        }
    }

    private String spawnerMob(WorldServer world) {
        TileEntityMobSpawner spawner = (TileEntityMobSpawner) world.func_147438_o(spawnerX, spawnerY, spawnerZ);
        // Returns "no spawner" when the block holds no spawner tile entity, so the Sheep
        // comparison simply fails.
        return spawner == null ? "no spawner" : spawner.func_145881_a().func_98276_e();
    }

    private static boolean hasFleeTask(EntityOcelot ocelot) {
        for (Object entry : ocelot.field_70714_bg.field_75782_a) {
            // Any EntityAIAvoidEntity among the ocelot's task entries counts as the flee task.
            if (((EntityAITasks.EntityAITaskEntry) entry).field_75733_a instanceof EntityAIAvoidEntity) {
                return true;
            }
        }
        return false;
    }

    private static EntityPlayerMP player() {
        // Takes the first player in the server's list, which in this single-player run is the
        // local player.
        return (EntityPlayerMP) MinecraftServer.func_71276_C().func_71203_ab().field_72404_b.get(0);
    }

    private void onServer(final Runnable task) {
        ServerThreadUtil.addScheduledTask(new Runnable() {
            public void run() {
                // Server-side failures are only recorded; the client steps keep going, and finish
                // or the watchdog still ends the run.
                try {
                    task.run();
                } catch (Throwable t) {
                    report.add("EXCEPTION on the server thread: " + t);
                    for (StackTraceElement frame : t.getStackTrace()) {
                        report.add("    at " + frame);
                    }
                }
            }
        });
    }

    private void check(boolean ok, String text) {
        (ok ? passed : failed).incrementAndGet();
        report.add((ok ? "PASS " : "FAIL ") + text);
    }

    private void next(int ticks) {
        // Moves to the next case of advance and sets how many ticks to skip first.
        step++;
        wait = ticks;
    }

    private void finish() {
        // Setting step to -1 first stops onClientTick from calling advance again while the game
        // closes.
        step = -1;
        if (previousDifficulty != null) {
            mc.field_71474_y.field_74318_M = previousDifficulty;
        }
        // Inserted at index 0, so the totals are the report's first line.
        report.add(0, "RESULT: " + passed.get() + " passed, " + failed.get() + " failed");
        try {
            // A failure to write the report is ignored so the shutdown below still happens.
            PrintWriter out = new PrintWriter(new OutputStreamWriter(
                    new FileOutputStream(new File(mc.field_71412_D, REPORT)), "UTF-8"));
            for (String line : report) {
                out.println(line);
            }
            out.close();
        } catch (Exception ignored) {
        }
        // A leftover marker would re-arm the test on the next launch.
        if (!marker.delete()) {
            marker.deleteOnExit();
        }
        // The world is unloaded and the main menu shown only if a world is open, for example when
        // the watchdog fires on the title screen.
        if (mc.field_71441_e != null) {
            mc.field_71441_e.func_72882_A();
            mc.func_71403_a(null);
            mc.func_147108_a(new GuiMainMenu());
        }
        mc.func_71400_g();
    }
}

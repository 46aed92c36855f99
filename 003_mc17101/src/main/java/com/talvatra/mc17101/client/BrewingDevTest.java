/*
 * Runs a scripted self test of the brewing features, driven one stage per client end-of-tick by
 * `advance`. The stages create a creative world, set rules and survival mode through chat
 * commands, and then hand the server-side checks to the server thread. There stand A runs the
 * brewing cases and stand B is left brewing, so that the client can observe its smoke. Results
 * from either thread go into `serverLines`, and `flush` moves them into `report` on the client
 * thread. `next` sets a tick delay between stages, so that each stage sees what the earlier server
 * tasks did. `finish` writes the report with the totals at the top and removes the marker.
 */
package com.talvatra.mc17101.client;

import com.talvatra.mc17101.access.BrewingStandSmokeAccess;
import com.talvatra.mc17101.item.ModItems;
import com.talvatra.mc17101.potion.ModPotions;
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
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityClientPlayerMP;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.creativetab.CreativeTabs;
import net.minecraft.entity.passive.EntityCow;
import net.minecraft.entity.passive.EntityMooshroom;
import net.minecraft.entity.passive.EntityPig;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.entity.projectile.EntityPotion;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.inventory.ContainerBrewingStand;
import net.minecraft.item.Item;
import net.minecraft.item.ItemPotion;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.potion.Potion;
import net.minecraft.potion.PotionEffect;
import net.minecraft.potion.PotionHelper;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.tileentity.TileEntityBrewingStand;
import net.minecraft.tileentity.TileEntityHopper;
import net.minecraft.util.MathHelper;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.StatCollector;
import net.minecraft.world.WorldServer;
import net.minecraft.world.WorldSettings;
import net.minecraft.world.WorldType;

/**
 * Client-side self test of the brewing features.
 *
 * Start: a marker file btb_brewing_devtest.txt in the game directory. It deletes
 * itself. The log is written to btb_brewing_report.txt, with a screenshot
 * brew01_smoke.png, and the game shuts down afterwards.
 * Without the marker file this type is never registered.
 */
@SideOnly(Side.CLIENT)
public final class BrewingDevTest {

    /**
     * Only its presence in the game directory enables the test; `finish` deletes it again so the
     * next launch runs normally.
     */
    private static final String MARKER = "btb_brewing_devtest.txt";
    /**
     * Opened without append in `finish`, so each run overwrites the previous report.
     */
    private static final String REPORT = "btb_brewing_report.txt";
    /**
     * Used both as the world folder and as the display name when step 0 creates the world.
     */
    private static final String WORLD = "btbbrewingtest";

    // Base potions, vanilla potion metadata.
    private static final int AWKWARD = 0x10;
    /**
     * Vanilla reference potion: `brewing()` lengthens it alone and then beside a BTB potion to
     * compare the results.
     */
    private static final int SWIFTNESS = 0x2002;
    private static final int SPLASH_AWKWARD = 0x4010;

    private static final int NONE = -1;

    /**
     * The client instance, fetched once; every client-side stage and `finish` go through it.
     */
    private final Minecraft mc = Minecraft.func_71410_x();
    private final File marker;
    /**
     * Touched only on the client thread; `flush` appends server lines in arrival order and
     * `finish` inserts the totals at index 0.
     */
    private final List<String> report = new ArrayList();
    /**
     * Filled from the server thread (`check`, `line`, exceptions in `server`) and drained on the
     * client thread by `flush`; a copy-on-write list keeps single adds and removes from
     * interfering across threads.
     */
    private final List<String> serverLines = new CopyOnWriteArrayList();
    /**
     * Index of the current stage in `advance`; `finish` sets it to -1, which makes `onClientTick`
     * ignore all later ticks.
     */
    private int step;
    /**
     * Ticks still to skip before the next `advance` call, set by `next`.
     */
    private int wait;
    /**
     * Counts ticks spent on the main menu, so step 0 waits before creating the world.
     */
    private int menuTicks;
    /**
     * Totals written at the top of the report; both counters change only inside the synchronized
     * `check`.
     */
    private int passed;
    private int failed;

    // Found on the server side for the drinking.
    private EntityPlayerMP player;
    /**
     * The player's world and floored block position are captured in `runChecks` on the server
     * thread and then used as the origin: stand A at x+2, stand B at z+3, the pig at x-7, the cows
     * at z-3; `clientStandB` reads the same coordinates on the client.
     */
    private WorldServer world;
    private int x;
    private int y;
    private int z;
    /**
     * Kept so that `laterChecks` can look at the pig once the splash potion dropped in `drinking`
     * has had time to land.
     */
    private EntityPig pig;

    /**
     * Private: the only instance comes from `registerIfRequested`.
     */
    private BrewingDevTest(File marker) {
        this.marker = marker;
    }

    /**
     * Registers a fresh instance on the FML bus when the marker file exists as a regular file;
     * without it nothing is subscribed and the class stays idle.
     */
    public static void registerIfRequested() {
        File marker = new File(Minecraft.func_71410_x().field_71412_D, MARKER);
        if (!marker.isFile()) return;
        FMLCommonHandler.instance()
            .bus()
            .register(new BrewingDevTest(marker));
    }

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // Handling only the END phase processes each tick once; a negative step means `finish`
        // already ran.
        if (event.phase != TickEvent.Phase.END || step < 0) return;
        // Keep the view fixed every tick.
        if (mc.field_71439_g != null && step >= 3) {
            // From step 3 on, the smoke checks and the screenshot look at the world; writing both
            // fields of each pair to the same value each tick keeps the camera from drifting or
            // interpolating.
            mc.field_71439_g.field_70126_B = mc.field_71439_g.field_70177_z = 0F;
            mc.field_71439_g.field_70127_C = mc.field_71439_g.field_70125_A = 30F;
        }
        // `next(n)` sets wait to n, so n ticks are skipped and `advance` runs on tick n+1.
        if (wait > 0) {
            wait--;
            return;
        }
        // A client-side throwable ends the run early, but the stack trace and all results gathered
        // so far still reach the report file.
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
            case 0: // main menu -> new creative world
                // The short-circuit only increments `menuTicks` while the main menu is shown:
                // ticks 1 to 39 return, and the 40th menu tick creates the world.
                if (!(mc.field_71462_r instanceof GuiMainMenu) || ++menuTicks < 40) return;
                // A fixed seed gives every run the same world.
                mc.func_71371_a(
                    WORLD,
                    WORLD,
                    new WorldSettings(
                        2020L,
                        WorldSettings.GameType.CREATIVE,
                        false,
                        false,
                        WorldType.field_77138_c).func_77166_b());
                // No delay is needed here, because step 1 itself polls until the world and player
                // exist and no screen is open.
                next(0);
                break;

            case 1: // in the creative world -> survival, no mob spawning, no night
                // Returning without `next` keeps the stage at 1, so it is retried every tick until
                // loading ends.
                if (mc.field_71441_e == null || mc.field_71439_g == null || mc.field_71462_r != null) return;
                // The last command switches to survival, which `runChecks` confirms in its first
                // report line.
                for (String cmd : new String[] { "/gamerule doMobSpawning false", "/gamerule doDaylightCycle false",
                    "/time set 6000", "/weather clear 100000", "/gamemode 0" }) {
                    mc.field_71439_g.func_71165_d(cmd);
                }
                // The 60 ticks give the server time to process the commands before the checks
                // start.
                next(60);
                break;

            case 2: // server-side checks; stand B is left smoking for the client
                // Only schedules `runChecks` and does not wait for it; the 40-tick delay covers
                // its run and lets stand B start brewing and reach the client.
                server(this::runChecks);
                next(40);
                break;

            case 3: // is the smoke really sent to the client?
                // Moves the server results into the report first, so they come before the client
                // checks in the file.
                flush();
                clientChecks();
                // The client never opened stand B, so any smoke state it holds must have come from
                // the server.
                smokeCheck("the smoking stand is announced to a client that never opened it", true);
                // The 10-tick delay lets frames render without the HUD before the screenshot in
                // step 4.
                mc.field_71474_y.field_74319_N = true; // F1: hide the HUD
                next(10);
                break;

            case 4: // the screenshot of the smoking stand
                // Saved into the game directory; the HUD is turned back on right after.
                ScreenShotHelper.func_148259_a(
                    mc.field_71412_D,
                    "brew01_smoke.png",
                    mc.field_71443_c,
                    mc.field_71440_d,
                    mc.func_147110_a());
                mc.field_71474_y.field_74319_N = false;
                report.add("screenshot brew01_smoke");
                // The later checks also take the ingredient out of stand B.
                server(this::laterChecks);
                next(20);
                break;

            case 5: // the smoke stops on its own
                // Pulls in the `laterChecks` results; `laterChecks` emptied stand B's ingredient,
                // so the client must no longer be smoking after the 20 ticks.
                flush();
                smokeCheck("taking the ingredient out stops the smoke", false);
                // Gives stand B rotten flesh again so that it brews once more for steps 6 and 7.
                server(() -> standB().func_70299_a(3, new ItemStack(Items.field_151078_bh)));
                next(20);
                break;

            case 6: { // a client that missed the start: forget the smoke locally
                // Setting the smoke end to 0 makes `now < until` false, the same as a client that
                // never got the start event.
                TileEntity stand = clientStandB();
                if (stand instanceof BrewingStandSmokeAccess) {
                    ((BrewingStandSmokeAccess) stand).btb$setSmokeUntil(0L);
                }
                // Step 7 expects smoke again after these 115 ticks without any fresh start, so it
                // has to come from an event the server repeats while stand B keeps brewing.
                next(115);
                break;
            }

            case 7:
                smokeCheck("a client that missed the start smokes again after the repeat", true);
                // Empties stand B's ingredient so that it stops brewing once the checks are over.
                server(() -> standB().func_70299_a(3, null));
                next(10);
                break;

            // Any step past 7: one last flush collects whatever the server thread added, then the
            // report is written.
            default:
                flush();
                finish();
                break;
        }
    }

    /** All server-side verification, run on the server thread. */
    private void runChecks() {
        // Element 0 is cast to EntityPlayerMP and becomes the player that every later server check
        // acts on; its world and floored position set the origin fields.
        player = (EntityPlayerMP) MinecraftServer.func_71276_C()
            .func_71203_ab().field_72404_b.get(0);
        world = (WorldServer) player.field_70170_p;
        x = MathHelper.func_76128_c(player.field_70165_t);
        y = MathHelper.func_76128_c(player.field_70121_D.field_72338_b);
        z = MathHelper.func_76128_c(player.field_70161_v);
        // Confirms that the commands of step 1 took effect.
        line("player in survival: " + !player.field_71075_bZ.field_75098_d);

        // The order matters: `brewing` places stand A, `automation` then puts a hopper on it, and
        // `drinking` spawns the pig and splash that `laterChecks` inspects.
        potionTable();
        brewing();
        automation();
        drinking();
        milkAndMelon();

        // Brewing stand B for the client: A is used for the brewing checks, B for the smoke.
        world.func_147449_b(x, y, z + 3, Blocks.field_150382_bo);
        TileEntityBrewingStand b = standB();
        // Three awkward potions with rotten flesh is the recipe that `brewing()` checks yields
        // hunger, so stand B has a valid brew and keeps running.
        for (int slot = 0; slot < 3; slot++) b.func_70299_a(slot, potion(AWKWARD));
        // Awkward potions with rotten flesh: stand B starts brewing and smoking.
        b.func_70299_a(3, new ItemStack(Items.field_151078_bh));
    }

    private void potionTable() {
        int[] order = ModPotions.creativeOrder();
        // The table has 13 rows and 11 of them have a splash form, so 13 + 11 = 24 entries are
        // expected, with no duplicates.
        check(
            "24 BTB potions, each once",
            order.length == 24 && distinct(order),
            order.length + " " + Arrays.toString(order));

        // Each row is tested as a drinkable potion (meta = id) and, if its flag is set, as a
        // splash potion (id + 1000); without the flag, `effects(id + 1000)` must be null.
        for (Object[] row : table()) {
            int id = (Integer) row[0];
            for (int form = 0; form < 2; form++) {
                boolean splash = form == 1;
                if (splash && !(Boolean) row[6]) {
                    check(
                        id + " has no splash form",
                        ModPotions.effects(id + 1000) == null,
                        String.valueOf(ModPotions.effects(id + 1000)));
                    continue;
                }
                int meta = splash ? id + 1000 : id;
                ItemStack stack = potion(meta);
                @SuppressWarnings("unchecked")
                List<PotionEffect> effects = Items.field_151068_bn.func_77832_l(stack);
                String got = describe(effects);
                Potion effect = (Potion) row[1];
                // Built in the same format as `describe(List)`, so the lists compare as strings:
                // row 30002 expects "[<haste id> 3600 0]", and a row without an effect expects
                // "[]", which an empty list also produces.
                String want = effect == null ? "[]" : "[" + effect.field_76415_H + " " + row[2] + " " + row[3] + "]";
                String name = stack.func_82833_r();
                String wantName = StatCollector.func_74838_a((String) row[5]);
                // A splash name is the translated grenade prefix, trimmed, plus a space and the
                // base name.
                if (splash) wantName = StatCollector.func_74838_a("potion.prefix.grenade")
                    .trim() + " " + wantName;
                // Passing needs all three: the same effects, the vanilla splash flag derived from
                // the meta matching the form, and the expected display name.
                boolean ok = got.equals(want) && ItemPotion.func_77831_g(meta) == splash && name.equals(wantName);
                check(meta + " " + name, ok, "effects " + got + " want " + want + ", splash "
                    + ItemPotion.func_77831_g(meta)
                    + ", name "
                    + name);
            }
        }
    }

    private void brewing() {
        // Stand A, used by every `brew` and `run` call and later fed by the hopper.
        world.func_147449_b(x + 2, y, z, Blocks.field_150382_bo);

        // One input, vanilla long/strong rules.
        brew(
            "awkward + diamond nugget: three carbonated, one nugget",
            ints(AWKWARD, AWKWARD, AWKWARD),
            new ItemStack(ModItems.DIAMOND_NUGGET),
            ints(30001, 30001, 30001),
            true);
        brew(
            "carbonated + gold: haste",
            ints(30001),
            new ItemStack(Items.field_151043_k),
            ints(30002),
            true);
        brew(
            "haste + redstone: long haste",
            ints(30002),
            new ItemStack(Items.field_151137_ax),
            ints(30003),
            true);
        brew(
            "haste + glowstone: haste II",
            ints(30002),
            new ItemStack(Items.field_151114_aO),
            ints(30004),
            true);
        brew(
            "long haste + glowstone: haste II",
            ints(30003),
            new ItemStack(Items.field_151114_aO),
            ints(30004),
            true);
        // The "nothing" cases pass `consumed = false`: the metas must stay the same and the single
        // ingredient must still be there after the full 420 ticks.
        brew(
            "haste II + redstone: nothing",
            ints(30004),
            new ItemStack(Items.field_151137_ax),
            ints(30004),
            false);

        brew(
            "awkward + rotten flesh: hunger",
            ints(AWKWARD),
            new ItemStack(Items.field_151078_bh),
            ints(30005),
            true);
        brew(
            "hunger + redstone: long hunger",
            ints(30005),
            new ItemStack(Items.field_151137_ax),
            ints(30006),
            true);
        brew(
            "hunger + glowstone: hunger II",
            ints(30005),
            new ItemStack(Items.field_151114_aO),
            ints(30007),
            true);
        brew(
            "long hunger + glowstone: hunger II",
            ints(30006),
            new ItemStack(Items.field_151114_aO),
            ints(30007),
            true);

        brew(
            "awkward + slimeball: springy",
            ints(AWKWARD),
            new ItemStack(Items.field_151123_aH),
            ints(30008),
            true);
        brew(
            "springy + grass: grasshop",
            ints(30008),
            new ItemStack(Blocks.field_150329_H, 1, 1),
            ints(30009),
            true);
        brew(
            "grasshop + redstone: long grasshop",
            ints(30009),
            new ItemStack(Items.field_151137_ax),
            ints(30010),
            true);
        brew(
            "grasshop + glowstone: grasshop II",
            ints(30009),
            new ItemStack(Items.field_151114_aO),
            ints(30011),
            true);
        brew(
            "long grasshop + glowstone: grasshop II",
            ints(30010),
            new ItemStack(Items.field_151114_aO),
            ints(30011),
            true);

        brew(
            "awkward + ink sac: blindness",
            ints(AWKWARD),
            new ItemStack(Items.field_151100_aR, 1, 0),
            ints(30012),
            true);
        brew(
            "blindness + redstone: long blindness",
            ints(30012),
            new ItemStack(Items.field_151137_ax),
            ints(30013),
            true);
        brew(
            "blindness + glowstone: nothing",
            ints(30012),
            new ItemStack(Items.field_151114_aO),
            ints(30012),
            false);

        // Splash: the ordinary gunpowder, BTB effects.
        brew(
            "haste + gunpowder: splash haste",
            ints(30002),
            new ItemStack(Items.field_151016_H),
            ints(31002),
            true);
        brew(
            "splash haste + redstone: splash long haste",
            ints(31002),
            new ItemStack(Items.field_151137_ax),
            ints(31003),
            true);
        brew(
            "splash haste + gunpowder: nothing",
            ints(31002),
            new ItemStack(Items.field_151016_H),
            ints(31002),
            false);
        brew(
            "carbonated + gunpowder: nothing",
            ints(30001),
            new ItemStack(Items.field_151016_H),
            ints(30001),
            false);
        brew(
            "springy + gunpowder: nothing",
            ints(30008),
            new ItemStack(Items.field_151016_H),
            ints(30008),
            false);
        brew(
            "splash awkward + diamond nugget: nothing",
            ints(SPLASH_AWKWARD),
            new ItemStack(ModItems.DIAMOND_NUGGET),
            ints(SPLASH_AWKWARD),
            false);

        // A vanilla potion in the same batch is lengthened by redstone as usual,
        // and one redstone is enough for both.
        // The first run yields the vanilla reference value for the longer duration.
        int[] alone = run(ints(SWIFTNESS), new ItemStack(Items.field_151137_ax));
        int vanillaLong = alone[0];
        TileEntityBrewingStand stand = standA();
        stand.func_70299_a(0, potion(30002));
        stand.func_70299_a(1, potion(SWIFTNESS));
        stand.func_70299_a(2, null);
        // Two redstone and `tick(stand, 2)` stop as soon as the stack drops to 1, so one redstone
        // left proves a single item served both potions.
        stand.func_70299_a(3, new ItemStack(Items.field_151137_ax, 2));
        tick(stand, 2);
        int[] mixed = { meta(stand, 0), meta(stand, 1) };
        int left = stand.func_70301_a(3) == null ? 0 : stand.func_70301_a(3).field_77994_a;
        check(
            "haste and swiftness on one redstone: both lengthened, one redstone used",
            mixed[0] == 30003 && mixed[1] == vanillaLong && vanillaLong != SWIFTNESS && left == 1,
            Arrays.toString(mixed) + ", vanilla alone " + vanillaLong + ", redstone left " + left);
        // Leaves stand A empty for `automation`.
        clear(stand);
    }

    private void automation() {
        TileEntityBrewingStand stand = standA();
        // Built on the player's inventory so that slot 3 can also be tested through the GUI slot,
        // not only through the stand's own item test.
        ContainerBrewingStand container = new ContainerBrewingStand(player.field_71071_by, stand);

        check(
            "the ingredient slot takes BTB ingredients and refuses stone",
            stand.func_94041_b(3, new ItemStack(Items.field_151043_k)) && stand
                .func_94041_b(3, new ItemStack(ModItems.DIAMOND_NUGGET))
                && stand.func_94041_b(3, new ItemStack(Items.field_151100_aR, 1, 0))
                && !stand.func_94041_b(3, new ItemStack(Items.field_151100_aR, 1, 1))
                && !stand.func_94041_b(3, new ItemStack(Blocks.field_150347_e))
                && container.func_75139_a(3)
                    .func_75214_a(new ItemStack(Items.field_151078_bh)),
            "gold, nugget, ink sac, rotten flesh in the window; not red dye or cobblestone");

        // Hopper above stand A, a gold ingot inside: it fills the ingredient.
        world.func_147465_d(x + 2, y + 1, z, Blocks.field_150438_bZ, 0, 3);
        ((TileEntityHopper) world.func_147438_o(x + 2, y + 1, z)).func_70299_a(0, new ItemStack(Items.field_151043_k));
    }

    private void drinking() {
        player.func_70674_bp();
        // The returned stack is what remains in hand after drinking; 3600 matches the duration in
        // table row 30002.
        ItemStack bottle = potion(30002)
            .func_77950_b(world, player);
        PotionEffect haste = player.func_70660_b(Potion.field_76422_e);
        check(
            "drinking haste gives Haste I for 3:00 and an empty bottle",
            haste != null && haste.func_76459_b() == 3600
                && haste.func_76458_c() == 0
                && bottle != null
                && bottle.func_77973_b() == Items.field_151069_bo,
            describe(haste) + ", left " + name(bottle));

        player.func_70674_bp();
        potion(30011)
            .func_77950_b(world, player);
        PotionEffect jump = player.func_70660_b(Potion.field_76430_j);
        // Amplifier 1 is level II, as listed for 30011 in the table.
        check("drinking grasshop II gives Jump Boost II", jump != null && jump.func_76458_c() == 1, describe(jump));

        // A splash potion of blindness dropped straight down onto a pig.
        player.func_70674_bp();
        pig = new EntityPig(world);
        // The splash potion is spawned 1.6 blocks above the pig's column with two motion
        // components set to zero and the third negative, so it falls onto the pig; 31012 is the
        // splash form of table row 30012.
        pig.func_70107_b(x - 7 + 0.5, y, z + 0.5);
        world.func_72838_d(pig);
        EntityPotion splash = new EntityPotion(world, x - 7 + 0.5, y + 1.6, z + 0.5, potion(31012));
        splash.field_70179_y = 0.0;
        splash.field_70159_w = 0.0;
        splash.field_70181_x = -0.2;
        world.func_72838_d(splash);
    }

    private void milkAndMelon() {
        // The adult cow, the calf and the mooshroom calf stand apart along x at z-3, so each
        // interaction targets a single animal.
        EntityCow cow = new EntityCow(world);
        cow.func_70107_b(x + 0.5, y, z - 3 + 0.5);
        world.func_72838_d(cow);
        // A growing age of -24000 makes a calf.
        EntityCow calf = new EntityCow(world);
        calf.func_70873_a(-24000);
        calf.func_70107_b(x + 2.5, y, z - 3 + 0.5);
        world.func_72838_d(calf);
        EntityMooshroom shroomCalf = new EntityMooshroom(world);
        shroomCalf.func_70873_a(-24000);
        shroomCalf.func_70107_b(x - 1.5, y, z - 3 + 0.5);
        world.func_72838_d(shroomCalf);

        // Two bottles, so that after one is used a single bottle is left, which the calf checks
        // then expect to stay in the hand.
        hold(new ItemStack(Items.field_151069_bo, 2));
        boolean used = player.func_70998_m(cow);
        check(
            "a glass bottle on a cow gives a milk bottle",
            used && held() != null
                && held().field_77994_a == 1
                && count(ModItems.MILK_BOTTLE) == 1,
            "used " + used + ", hand " + name(held()) + ", milk bottles " + count(ModItems.MILK_BOTTLE));

        // No milk from a calf: the one glass bottle left stays in the hand.
        player.func_70998_m(calf);
        check(
            "a calf gives no milk bottle",
            held() != null && held().field_77994_a == 1 && count(ModItems.MILK_BOTTLE) == 1,
            "hand " + name(held()) + ", milk bottles " + count(ModItems.MILK_BOTTLE));
        hold(new ItemStack(Items.field_151133_ar));
        player.func_70998_m(calf);
        check(
            "a calf gives no milk bucket",
            held() != null && held().func_77973_b() == Items.field_151133_ar,
            name(held()));
        // Same rule as for the cow: a mooshroom calf gives no stew either.
        hold(new ItemStack(Items.field_151054_z));
        player.func_70998_m(shroomCalf);
        check(
            "a mooshroom calf gives no stew",
            held() != null && held().func_77973_b() == Items.field_151054_z,
            name(held()));

        // The milk bottle: all effects gone and an empty bottle in return.
        player.func_70690_d(new PotionEffect(Potion.field_76436_u.field_76415_H, 400));
        ItemStack left = new ItemStack(ModItems.MILK_BOTTLE).func_77950_b(world, player);
        check(
            "drinking the milk bottle clears poison and leaves an empty bottle",
            player.func_70651_bq()
                .isEmpty() && left != null
                && left.func_77973_b() == Items.field_151069_bo,
            player.func_70651_bq()
                .size() + " effects, left " + name(left));

        // The glistering melon: a hungry player can start eating it and gains 4 food.
        NBTTagCompound food = new NBTTagCompound();
        player.func_71024_bL()
            .func_75117_b(food);
        food.func_74768_a("foodLevel", 10);
        player.func_71024_bL()
            .func_75112_a(food);
        ItemStack melon = new ItemStack(Items.field_151060_bw, 2);
        hold(melon);
        // Starting to use the melon is recorded first; the next two calls end the use and consume
        // it, after which food must be 10 + 4 = 14 and one of the two melons must remain.
        melon.func_77957_a(world, player);
        boolean eating = player.func_71039_bw();
        player.func_71034_by();
        melon.func_77950_b(world, player);
        check(
            "a hungry player eats a glistering melon: 10 + 4 food, one melon used",
            eating && player.func_71024_bL()
                .func_75116_a() == 14 && melon.field_77994_a == 1,
            "started eating " + eating
                + ", food "
                + player.func_71024_bL()
                    .func_75116_a()
                + ", melons "
                + melon.field_77994_a);
        // Empties the hand so nothing test-made stays held.
        hold(null);
    }

    /** Spaced out over time: the splash has landed, the hopper has fed by now. */
    private void laterChecks() {
        // The null guard covers a failed `drinking` step, which leaves `pig` null.
        check(
            "the pig under the splash of blindness is blind",
            pig != null && pig.func_70644_a(Potion.field_76440_q),
            pig == null ? "no pig" : describe(pig.func_70660_b(Potion.field_76440_q)));
        ItemStack fed = standA().func_70301_a(3);
        check(
            "the hopper put its gold ingot into the ingredient slot",
            fed != null && fed.func_77973_b() == Items.field_151043_k,
            name(fed));
        // The server must accept the smoke event so that it is sent on to clients.
        check(
            "the server answers the smoke event, so it is sent on",
            standB().func_145842_c(1, 1),
            "receiveClientEvent");
        // Emptying stand B's ingredient here is what step 5 checks ends the smoke.
        standB().func_70299_a(3, null);
    }

    /** Client side: potion colours and the creative tab. */
    private void clientChecks() {
        // Runs on the client thread from step 3; for each form, both the item colour and the
        // PotionHelper colour must equal the table's RGB, and any meta that doesn't is listed.
        List<Integer> wrong = new ArrayList();
        for (Object[] row : table()) {
            int id = (Integer) row[0];
            int color = (Integer) row[4];
            for (int meta : (Boolean) row[6] ? new int[] { id, id + 1000 } : new int[] { id }) {
                if (Items.field_151068_bn.func_77620_a(meta) != color
                    || PotionHelper.func_77915_a(meta, false) != color) {
                    wrong.add(meta);
                }
            }
        }
        check("every BTB potion has its colour in hand and in flight", wrong.isEmpty(), "wrong: " + wrong);

        // Fills the list that the potion item offers for the brewing tab; a meta counts only when
        // it appears exactly once, so missing and duplicated entries both lower `found`.
        List<ItemStack> list = new ArrayList();
        Items.field_151068_bn.func_150895_a(Items.field_151068_bn, CreativeTabs.field_78038_k, list);
        int found = 0;
        for (int meta : ModPotions.creativeOrder()) {
            int copies = 0;
            for (ItemStack stack : list) if (stack.func_77960_j() == meta) copies++;
            if (copies == 1) found++;
        }
        check("the brewing tab lists each BTB potion once", found == 24, found + " of 24");
    }

    private void smokeCheck(String what, boolean smoking) {
        TileEntity stand = clientStandB();
        if (!(stand instanceof BrewingStandSmokeAccess)) {
            check(what, false, "no client brewing stand");
            return;
        }
        // Compares the client world time with the smoke end that the stand stores; the brew time
        // is added only as detail, and without an open window it stays 0.
        long now = mc.field_71441_e.func_82737_E();
        long until = ((BrewingStandSmokeAccess) stand).btb$getSmokeUntil();
        int brewTime = ((TileEntityBrewingStand) stand).func_145935_i();
        // Smoking means the world time is still before the smoke end.
        check(
            what,
            now < until == smoking,
            "now " + now
                + ", smoke until "
                + until
                + ", client brew time "
                + brewTime
                + " (no window: stays 0)");
    }

    // //////////////////////////////////////////////////////////////////
    // data
    // //////////////////////////////////////////////////////////////////

    private TileEntity clientStandB() {
        // Reads x, y and z, which `runChecks` set on the server thread before step 3 ran.
        return mc.field_71441_e.func_147438_o(x, y, z + 3);
    }

    /** meta, vanilla effect, duration, level, RGB, lang, splash flag. */
    private static Object[][] table() {
        // Durations are in ticks, 20 per second: 3600 is the 3:00 the drinking check names, and
        // 9600 is 8:00.
        return new Object[][] {
            { 30001, null, 0, 0, 0x0C0CDE, "potion.carbonated.name", false },
            { 30002, Potion.field_76422_e, 3600, 0, 0xD9C043, "potion.haste.name", true },
            { 30003, Potion.field_76422_e, 9600, 0, 0xD9C043, "potion.haste.name", true },
            { 30004, Potion.field_76422_e, 2400, 1, 0xD9C043, "potion.haste.name", true },
            { 30005, Potion.field_76438_s, 1800, 0, 0x587653, "potion.hunger.name", true },
            { 30006, Potion.field_76438_s, 4800, 0, 0x587653, "potion.hunger.name", true },
            { 30007, Potion.field_76438_s, 900, 1, 0x587653, "potion.hunger.name", true },
            { 30008, null, 0, 0, 0x82C275, "potion.springy.name", false },
            { 30009, Potion.field_76430_j, 3600, 0, 0x53D858, "potion.grasshop.name", true },
            { 30010, Potion.field_76430_j, 9600, 0, 0x53D858, "potion.grasshop.name", true },
            { 30011, Potion.field_76430_j, 1800, 1, 0x53D858, "potion.grasshop.name", true },
            { 30012, Potion.field_76440_q, 600, 0, 0x1F1F23, "potion.blindness.name", true },
            { 30013, Potion.field_76440_q, 1500, 0, 0x1F1F23, "potion.blindness.name", true }, };
    }

    // //////////////////////////////////////////////////////////////////
    // server-thread helpers
    // //////////////////////////////////////////////////////////////////

    /** Brews on stand A and checks the result and whether the ingredient was used. */
    private void brew(String what, int[] inputs, ItemStack ingredient, int[] expected, boolean consumed) {
        // Read before `run`, since afterwards the stand may have changed this very stack;
        // `consumed` means the count fell below this value.
        int before = ingredient.field_77994_a;
        int[] got = run(inputs, ingredient);
        TileEntityBrewingStand stand = standA();
        int left = stand.func_70301_a(3) == null ? 0 : stand.func_70301_a(3).field_77994_a;
        check(
            what,
            Arrays.equals(got, expected) && (left < before) == consumed,
            Arrays.toString(got) + ", ingredient " + before + " -> " + left);
        clear(stand);
    }

    /** Runs to the real consumption; gives up when nothing is consumed for 420 ticks. */
    private int[] run(int[] inputs, ItemStack ingredient) {
        // Clears the stand, fills slots 0 to n-1 in order and leaves the rest empty; the result
        // holds one meta per input slot, and -1 for a slot that ended up empty.
        TileEntityBrewingStand stand = standA();
        clear(stand);
        for (int slot = 0; slot < inputs.length; slot++) stand.func_70299_a(slot, potion(inputs[slot]));
        stand.func_70299_a(3, ingredient);
        tick(stand, ingredient.field_77994_a);
        int[] out = new int[inputs.length];
        for (int slot = 0; slot < inputs.length; slot++) out[slot] = meta(stand, slot);
        return out;
    }

    /**
     * Updates the stand up to 420 times and stops at the first update after which the ingredient
     * slot is empty or holds fewer than `before` items; when nothing brews, all 420 updates run.
     */
    private static void tick(TileEntityBrewingStand stand, int before) {
        for (int t = 0; t < 420; t++) {
            stand.func_145845_h();
            ItemStack ingredient = stand.func_70301_a(3);
            if (ingredient == null || ingredient.field_77994_a < before) return;
        }
    }

    /**
     * Slots 0 to 2 hold the potions and slot 3 the ingredient.
     */
    private static void clear(TileEntityBrewingStand stand) {
        for (int slot = 0; slot < 4; slot++) stand.func_70299_a(slot, null);
    }

    private TileEntityBrewingStand standA() {
        return (TileEntityBrewingStand) world.func_147438_o(x + 2, y, z);
    }

    private TileEntityBrewingStand standB() {
        return (TileEntityBrewingStand) world.func_147438_o(x, y, z + 3);
    }

    /**
     * -1 stands for an empty slot and can't match any expected meta.
     */
    private static int meta(TileEntityBrewingStand stand, int slot) {
        ItemStack stack = stand.func_70301_a(slot);
        return stack == null ? -1 : stack.func_77960_j();
    }

    private static ItemStack potion(int meta) {
        return new ItemStack(Items.field_151068_bn, 1, meta);
    }

    private static int[] ints(int... values) {
        return values;
    }

    /**
     * Pairwise comparison, O(n²), which is fine for 24 entries.
     */
    private static boolean distinct(int[] values) {
        for (int i = 0; i < values.length; i++) for (int j = i + 1; j < values.length; j++)
            if (values[i] == values[j]) return false;
        return true;
    }

    private void hold(ItemStack stack) {
        player.field_71071_by.func_70299_a(player.field_71071_by.field_70461_c, stack);
    }

    private ItemStack held() {
        return player.field_71071_by.func_70448_g();
    }

    /**
     * Sums stack sizes over the player's main inventory array, so several partial stacks count
     * together.
     */
    private int count(Item item) {
        int total = 0;
        for (ItemStack stack : player.field_71071_by.field_70462_a) if (stack != null && stack.func_77973_b() == item)
            total += stack.field_77994_a;
        return total;
    }

    /**
     * Format "[id duration amplifier, ...]" to match the `want` strings in `potionTable`; a null
     * list gives "null", which never matches.
     */
    private static String describe(List<PotionEffect> effects) {
        if (effects == null) return "null";
        StringBuilder out = new StringBuilder("[");
        for (PotionEffect effect : effects) {
            if (out.length() > 1) out.append(", ");
            out.append(effect.func_76456_a())
                .append(' ')
                .append(effect.func_76459_b())
                .append(' ')
                .append(effect.func_76458_c());
        }
        return out.append(']')
            .toString();
    }

    private static String describe(PotionEffect effect) {
        return effect == null ? "no effect"
            : "effect " + effect.func_76456_a()
                + " for "
                + effect.func_76459_b()
                + " at "
                + effect.func_76458_c();
    }

    private static String name(ItemStack stack) {
        return stack == null ? "nothing" : stack.field_77994_a + "x " + stack.func_82833_r();
    }

    /**
     * Runs the task on the server thread; a throwable there becomes report lines instead of being
     * lost, and the client stages go on.
     */
    private void server(Runnable task) {
        ServerThreadUtil.addScheduledTask(() -> {
            try {
                task.run();
            } catch (Throwable t) {
                serverLines.add("EXCEPTION on the server thread: " + t);
                for (StackTraceElement frame : t.getStackTrace()) {
                    serverLines.add("    at " + frame);
                }
            }
        });
    }

    private void line(String text) {
        serverLines.add(text);
    }

    /**
     * Only the client thread removes, always from the front, so lines keep the order in which they
     * were added.
     */
    private void flush() {
        while (!serverLines.isEmpty()) report.add(serverLines.remove(0));
    }

    /**
     * Called from both the server and the client thread, so the counter updates are synchronized.
     */
    private synchronized void check(String what, boolean ok, String detail) {
        if (ok) {
            passed++;
        } else {
            failed++;
        }
        serverLines.add((ok ? "PASS " : "FAIL ") + what + " (" + detail + ")");
    }

    private void next(int ticks) {
        step++;
        wait = ticks;
    }

    /**
     * Step -1 is set first, so no later tick re-enters even if writing fails; write errors are
     * ignored so that cleanup still runs, and the marker is deleted now or, failing that, on exit.
     */
    private void finish() {
        step = -1;
        flush();
        report.add(0, "RESULT: " + passed + " passed, " + failed + " failed");
        try {
            PrintWriter out = new PrintWriter(
                new OutputStreamWriter(new FileOutputStream(new File(mc.field_71412_D, REPORT)), "UTF-8"));
            for (String line : report) out.println(line);
            out.close();
        } catch (Exception ignored) {}
        if (!marker.delete()) marker.deleteOnExit();
        mc.func_71400_g();
    }
}

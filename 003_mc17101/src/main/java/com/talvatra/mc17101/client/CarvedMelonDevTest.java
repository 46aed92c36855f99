package com.talvatra.mc17101.client;

import com.talvatra.mc17101.block.ModBlocks;
import com.talvatra.mc17101.client.recipebook.RecipeEntry;
import com.talvatra.mc17101.client.recipebook.RecipeIndex;
import com.talvatra.mc17101.core.EndermanDisguise;
import com.talvatra.mc17101.util.PumpkinArmorBonus;
import com.gtnewhorizon.gtnhlib.util.ServerThreadUtil;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;
import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityClientPlayerMP;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.client.resources.I18n;
import net.minecraft.client.settings.KeyBinding;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.inventory.Container;
import net.minecraft.item.ItemStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.util.MathHelper;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.world.WorldServer;
import net.minecraft.world.WorldSettings;
import net.minecraft.world.WorldType;

/**
 * Development self-test for the carved melon. It runs only when a file named
 * {@value #MARKER} sits in the game directory.
 *
 * <p>It creates a test world, places a melon and a lapis block, gives the player shears
 * and carves the melon, wears the carved head, switches the style pack off and on again,
 * checks carving in the crafting grid and the recipe book, takes screenshots along the way
 * and writes a report to {@code btb_melon_report.txt}. It removes the marker when it
 * finishes, so the next launch is a normal game.</p>
 */
@SideOnly(Side.CLIENT)
public final class CarvedMelonDevTest {

    /** Place a file with this name in the game directory to run the test. */
    private static final String MARKER = "btb_melon_devtest.txt";

    private final Minecraft mc = Minecraft.func_71410_x();
    private final File marker;
    private final List<String> report = Collections.synchronizedList(new ArrayList<String>());

    private int step;
    private int wait;
    private int[] melon;

    private CarvedMelonDevTest(final File marker) {
        this.marker = marker;
    }

    /** Registers the test; does nothing unless the marker is present. */
    public static void registerIfRequested() {
        final File marker = new File(Minecraft.func_71410_x().field_71412_D, MARKER);
        if (!marker.isFile()) return;
        FMLCommonHandler.instance().bus().register(new CarvedMelonDevTest(marker));
    }

    @SubscribeEvent
    public void onClientTick(final TickEvent.ClientTickEvent event) {
        // Only the END phase of each tick drives the test. A negative step means the run has
        // finished, so the handler stays registered but does nothing.
        if (event.phase != TickEvent.Phase.END || step < 0) return;
        // A step that called next(n) is held back for n ticks, so the game can settle before the
        // next step runs.
        if (wait > 0) { wait--; return; }
        try {
            advance();
        } catch (final Throwable t) {
            // Any throwable ends the run. The step number reported is the one that failed, because
            // next() was not reached.
            report.add("EXCEPTION at step " + step + ": " + t);
            for (final StackTraceElement frame : t.getStackTrace()) report.add("    at " + frame);
            finish();
        }
    }

    private void advance() throws Exception {
        // Each case either returns without calling next(), so it is polled again on the next tick,
        // or calls next() to move on.
        switch (step) {
            // wait until the menu is up, then start a creative world
            case 0:
                if (!(mc.field_71462_r instanceof GuiMainMenu)) return;
                // The test world always uses seed 4242 and creative mode. Commands are enabled so
                // the slash commands of the next step are accepted.
                mc.func_71371_a("btbmelontest", "btbmelontest", new WorldSettings(
                        4242L, WorldSettings.GameType.CREATIVE, false, false, WorldType.field_77138_c).func_77166_b());
                next(0);
                break;

            // wait for the world, then fix the clock at midday
            case 1:
                // A non-null screen here is still a loading screen, so the step waits until it has
                // closed.
                if (mc.field_71441_e == null || mc.field_71439_g == null || mc.field_71462_r != null) return;
                for (final String command : new String[] {
                        "/time set 6000", "/weather clear",
                        // freeze the time of day and keep mobs from spawning
                        "/gamerule doDaylightCycle false", "/gamerule doMobSpawning false"
                }) mc.field_71439_g.func_71165_d(command);
                next(40);
                break;

            // check which pack serves the resources, then place the melon and hand out shears
            case 2: {
                report.add("style on:  lapis from style pack "
                        + sameAsStyleFile("textures/blocks/lapis_block.png")
                        + ", splash sound from style pack "
                        + sameAsStyleFile("sounds/liquid/splash.ogg"));

                // The melon goes two blocks along +x from the player, at foot height. The lapis
                // block goes two blocks further along z from the melon.
                final int x = MathHelper.func_76128_c(mc.field_71439_g.field_70165_t) + 2;
                final int y = MathHelper.func_76128_c(mc.field_71439_g.field_70121_D.field_72338_b);
                final int z = MathHelper.func_76128_c(mc.field_71439_g.field_70161_v);
                melon = new int[] { x, y, z };

                // This task is only queued for the server thread. The client step goes on at once,
                // and the 30-tick wait gives the server time to place the blocks before the melon
                // is used.
                onServer(new Runnable() { public void run() {
                    final WorldServer world = MinecraftServer.func_71276_C().field_71305_c[0];
                    world.func_147449_b(x, y, z, Blocks.field_150440_ba);
                    world.func_147449_b(x, y, z + 2, Blocks.field_150368_y);
                    // shears in the first hotbar slot, selected
                    final EntityPlayerMP player = serverPlayer();
                    player.field_71071_by.field_70462_a[0] = new ItemStack(Items.field_151097_aZ);
                    player.field_71071_by.field_70461_c = 0;
                    player.field_71069_bz.func_75142_b();
                } });

                // The client's selected slot is set too, so both sides agree the shears are held.
                mc.field_71439_g.field_71071_by.field_70461_c = 0;
                mc.field_71439_g.func_71165_d("/gamemode 0");            // back into survival to shear
                aimAt(x + 0.5, y + 0.5, z + 0.5);
                next(30);
                break;
            }

            // use the shears on the melon
            case 3:
                // The player is aimed again just before the click, in case the view changed during
                // the wait.
                aimAt(melon[0] + 0.5, melon[1] + 0.5, melon[2] + 0.5);
                report.add("aiming at " + (mc.field_71476_x == null ? "nothing"
                        : (mc.field_71476_x.field_72313_a + " " + mc.field_71476_x.field_72311_b
                        + "," + mc.field_71476_x.field_72312_c + "," + mc.field_71476_x.field_72309_d
                        + " side " + mc.field_71476_x.field_72310_e)));
                // Counts one press of the use-item key, the same as a single right click.
                KeyBinding.func_74507_a(mc.field_71474_y.field_74313_G.func_151463_i());
                next(20);
                break;

            // count the seeds around and in the inventory, read back the block and the shears
            case 4:
                onServer(new Runnable() { public void run() {
                    final WorldServer world = MinecraftServer.func_71276_C().field_71305_c[0];
                    // The coordinates are written once on the client thread in step 2 and only
                    // read after that.
                    final int x = melon[0], y = melon[1], z = melon[2];
                    int seeds = 0;
                    // The box reaches two blocks out on each side and up to three blocks above.
                    // Seeds are counted both on the ground and in the inventory, so either way of
                    // handing them out is seen.
                    for (final Object o : world.func_72872_a(EntityItem.class,
                            AxisAlignedBB.func_72330_a(x - 2, y - 1, z - 2, x + 3, y + 3, z + 3))) {
                        final ItemStack s = ((EntityItem) o).func_92059_d();
                        if (s.func_77973_b() == Items.field_151081_bc) seeds += s.field_77994_a;
                    }
                    for (final ItemStack s : serverPlayer().field_71071_by.field_70462_a)
                        if (s != null && s.func_77973_b() == Items.field_151081_bc) seeds += s.field_77994_a;
                    final ItemStack held = serverPlayer().func_71045_bC();
                    report.add("after carving: block " + world.func_147439_a(x, y, z).func_149739_a()
                            + " meta " + world.func_72805_g(x, y, z)
                            + " (1 = face west, toward the player), seeds dropped " + seeds
                            + ", shears damage " + (held == null ? "gone" : "" + held.func_77960_j()));
                } });
                next(10);
                break;

            // first screenshot: the carved block
            case 5:
                shot("melon01_carved_block");
                // put the carved melon in the helmet slot and check what wearing it gives
                onServer(new Runnable() { public void run() {
                    final EntityPlayerMP player = serverPlayer();
                    final ItemStack worn = new ItemStack(ModBlocks.CARVED_MELON);
                    report.add("helmet slot accepts it: "
                            + worn.func_77973_b().isValidArmor(worn, 0, player)
                            + ", chest slot: " + worn.func_77973_b().isValidArmor(worn, 1, player)
                            + ", shift-click slot " + net.minecraft.entity.EntityLiving.func_82159_b(worn));
                    // Armour index 3 is the helmet slot.
                    player.field_71071_by.field_70460_b[3] = worn;
                    // Sends the changed inventory to the client.
                    player.field_71069_bz.func_75142_b();
                    report.add("worn: enderman disguise " + EndermanDisguise.isWorn(player)
                            + ", armour bonus " + PumpkinArmorBonus.getBonus(player));
                } });
                // level the view for the screenshot
                final EntityClientPlayerMP clientPlayer = mc.field_71439_g;
                // The previous pitch is set as well, so the screenshot is not interpolated from
                // the old view.
                mc.field_71439_g.field_70127_C = 0.0f;
                clientPlayer.field_70125_A = 0.0f;
                next(20);
                break;

            // second screenshot: worn, style on
            case 6:
                shot("melon02_worn_style_on");
                // switch the style off and reload the resources
                com.talvatra.mc17101.core.config.ModConfig.setStyleForTest(false);
                // Reloading the resources makes the style switch take effect before step 7 reads
                // them back.
                mc.func_110436_a();
                next(20);
                break;

            case 7: {
                report.add("style off: lapis from style pack "
                        + sameAsStyleFile("textures/blocks/lapis_block.png")
                        + ", splash sound from style pack "
                        + sameAsStyleFile("sounds/liquid/splash.ogg"));
                shot("melon03_worn_style_off");
                // third person, looking at the player's front
                mc.field_71474_y.field_74320_O = 2;
                next(20);
                break;
            }

            // back to first person, style on again
            case 8:
                shot("melon04_worn_front");
                mc.field_71474_y.field_74320_O = 0;
                com.talvatra.mc17101.core.config.ModConfig.setStyleForTest(true);
                mc.func_110436_a();
                next(20);
                break;

            case 9: {
                report.add("style back on: lapis from style pack "
                        + sameAsStyleFile("textures/blocks/lapis_block.png"));
                onServer(new Runnable() { public void run() { craftingChecks(); } });
                recipeBookChecks();
                next(10);
                break;
            }

            // Step 10 and any later step end the run.
            default:
                finish();
                break;
        }
    }

    /**
     * Carves melons in the player's 2x2 crafting grid and checks shear wear, creative mode
     * and what a carved melon and a jack o'lantern craft into.
     */
    private void craftingChecks() {
        final EntityPlayerMP player = serverPlayer();
        // Slot 0 is the craft result and slots 1 to 4 are the 2x2 grid.
        final Container grid2x2 = player.field_71069_bz;   // index 0 is the 2x2 result slot
        // This is a baseline, so only the seeds this carve adds are reported.
        final int seedsBefore = seeds(player);

        final ItemStack shears = new ItemStack(Items.field_151097_aZ);
        // Starting at damage 5 shows whether carving adds wear.
        shears.func_77964_b(5);
        grid2x2.func_75141_a(1, new ItemStack(Blocks.field_150440_ba));   // melon in the grid
        grid2x2.func_75141_a(2, shears);                                  // shears beside it
        final ItemStack offered = grid2x2.func_75139_a(0).func_75211_c();
        // Button 0 with mode 0 is a plain left click, which takes the result onto the cursor.
        grid2x2.func_75144_a(0, 0, 0, player);   // click the result to pick it up
        final ItemStack cursor = player.field_71071_by.func_70445_o();
        final ItemStack left = grid2x2.func_75139_a(2).func_75211_c();
        report.add("grid carve: offered " + name(offered)
                + ", picked up " + name(cursor)
                + ", melon slot " + name(grid2x2.func_75139_a(1).func_75211_c())
                + ", shears left " + (left == null ? "none" : (name(left) + " damage "
                + left.func_77960_j() + " (was 5)"))
                + ", seeds +" + (seeds(player) - seedsBefore));

        // Unbreaking III shears: carve 40 melons and check how much they wore
        player.field_71071_by.func_70437_b(null);
        grid2x2.func_75141_a(2, null);
        final ItemStack unbreaking = new ItemStack(Items.field_151097_aZ);
        unbreaking.func_77966_a(net.minecraft.enchantment.Enchantment.field_77347_r, 3);
        grid2x2.func_75141_a(2, unbreaking);
        // Unbreaking III lets an item take damage with a chance of 1 in 4, so 40 carves give about
        // 10 damage. The pass limit of 25 leaves room for chance.
        final int carves = 40;
        for (int i = 0; i < carves; i++) {
            // The melon is put back every time, because each carve uses it up.
            grid2x2.func_75141_a(1, new ItemStack(Blocks.field_150440_ba));
            grid2x2.func_75144_a(0, 0, 0, player);
            player.field_71071_by.func_70437_b(null);   // clear the cursor
        }
        final ItemStack worn = grid2x2.func_75139_a(2).func_75211_c();
        // A value of -1 means the shears are gone, and that counts as a fail.
        final int wear = worn == null ? -1 : worn.func_77960_j();
        report.add((wear >= 0 && wear < 25 ? "PASS" : "FAIL") + " grid carve x" + carves
                + " with Unbreaking III: shears damage " + wear
                + " (about 10 expected, 40 without Unbreaking)");

        // in creative the shears should take no damage
        player.field_71075_bZ.field_75098_d = true;
        // The finally block switches creative off again even if the check throws, so later checks
        // run in survival.
        try {
            final ItemStack plain = new ItemStack(Items.field_151097_aZ);
            // Damage 7 is a marker: any change to it means the shears were worn.
            plain.func_77964_b(7);
            grid2x2.func_75141_a(2, plain);
            grid2x2.func_75141_a(1, new ItemStack(Blocks.field_150440_ba));
            grid2x2.func_75144_a(0, 0, 0, player);
            player.field_71071_by.func_70437_b(null);
            final ItemStack after = grid2x2.func_75139_a(2).func_75211_c();
            report.add((after != null && after.func_77960_j() == 7 ? "PASS" : "FAIL")
                    + " grid carve in creative leaves the shears at damage 7 ("
                    + (after == null ? "gone" : after.func_77960_j() + "") + ")");
        } finally {
            player.field_71075_bZ.field_75098_d = false;
        }

        grid2x2.func_75141_a(1, null);
        grid2x2.func_75141_a(2, null);

        // what a carved melon and a jack o'lantern craft into on their own
        final net.minecraft.inventory.InventoryCrafting grid = new net.minecraft.inventory.InventoryCrafting(
                new net.minecraft.inventory.Container() {
                    @Override public boolean func_75145_c(final EntityPlayer p) { return true; }
                }, 3, 3);
        grid.func_70299_a(4, new ItemStack(ModBlocks.CARVED_MELON));
        final ItemStack melonSeeds = net.minecraft.item.crafting.CraftingManager.func_77594_a()
                .func_82787_a(grid, player.field_70170_p);
        // The jack o'lantern replaces the carved melon in the same cell, so the grid always holds
        // a single item.
        grid.func_70299_a(4, new ItemStack(Blocks.field_150428_aP));
        final ItemStack pumpkinSeeds = net.minecraft.item.crafting.CraftingManager.func_77594_a()
                .func_82787_a(grid, player.field_70170_p);
        report.add("carved melon -> " + name(melonSeeds)
                + ", jack o'lantern -> " + name(pumpkinSeeds));
    }

    /**
     * Reports the recipe book entries that make a carved melon, or that take a carved melon
     * or a jack o'lantern as their single ingredient.
     */
    private void recipeBookChecks() {
        for (final RecipeEntry entry : RecipeIndex.entries()) {
            if (entry.output == null) continue;
            final boolean carved = entry.output.func_77973_b() == net.minecraft.item.Item.func_150898_a(ModBlocks.CARVED_MELON);
            // Only single-cell recipes count here. For each cell, only its first listed
            // alternative is compared.
            final boolean fromHead = entry.cells.length == 1 && entry.cells[0] != null
                    && entry.cells[0].length > 0 && (entry.cells[0][0].func_77973_b() == net.minecraft.item.Item.func_150898_a(ModBlocks.CARVED_MELON)
                    || entry.cells[0][0].func_77973_b() == net.minecraft.item.Item.func_150898_a(Blocks.field_150428_aP));
            if (!carved && !fromHead) continue;
            final StringBuilder cells = new StringBuilder();
            for (final ItemStack[] cell : entry.cells)
                if (cell != null && cell.length > 0) cells.append(name(cell[0])).append(" + ");
            report.add("recipe book: " + cells + "-> " + name(entry.output)
                    + " x" + entry.output.field_77994_a
                    + (entry.noteKey == null ? "" : "  note: " + I18n.func_135052_a(entry.noteKey))
                    + (entry.btb ? "  [BTB]" : ""));
        }
    }

    private static int seeds(final EntityPlayerMP player) {
        int n = 0;
        for (final ItemStack s : player.field_71071_by.field_70462_a)
            if (s != null && s.func_77973_b() == Items.field_151081_bc) n += s.field_77994_a;
        return n;
    }

    private static String name(final ItemStack stack) {
        return stack == null ? "empty" : (stack.field_77994_a + "x " + stack.func_82833_r());
    }

    /**
     * Compares what the client actually loads for a resource with the file the mod's own
     * style pack ships.
     */
    private boolean sameAsStyleFile(final String path) throws Exception {
        // Returns true only if the loaded resource is byte-for-byte the same as the style pack's
        // copy.
        final byte[] served = read(mc.func_110442_L()
                .func_110536_a(new ResourceLocation(path)).func_110527_b());
        final byte[] style = read(CarvedMelonDevTest.class
                .getResourceAsStream("/assets/mc17101/onepointseven/minecraft/" + path));
        return java.util.Arrays.equals(served, style);
    }

    private static byte[] read(final InputStream in) throws Exception {
        try {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buf = new byte[8192];
            // Reads until the stream reports no more bytes.
            for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
            return out.toByteArray();
        } finally {
            // The stream is closed even when reading fails.
            in.close();
        }
    }

    /** Points the view at a world position. */
    private void aimAt(final double x, final double y, final double z) {
        final double dx = x - mc.field_71439_g.field_70165_t;
        final double dy = y - mc.field_71439_g.field_70163_u;
        final double dz = z - mc.field_71439_g.field_70161_v;
        // Yaw 0 faces +z. For example, a target at dx = 2, dz = 0 gives atan2(-2, 0) = -90°, which
        // faces +x. Pitch is negated because positive pitch looks down.
        final float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        final float pitch = (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
        final EntityClientPlayerMP player = mc.field_71439_g;
        // The previous rotations are set as well, so the view snaps to the target instead of
        // turning toward it.
        mc.field_71439_g.field_70126_B = yaw;
        player.field_70177_z = yaw;
        final EntityClientPlayerMP playerPitch = mc.field_71439_g;
        mc.field_71439_g.field_70127_C = pitch;
        playerPitch.field_70125_A = pitch;
    }

    private static EntityPlayerMP serverPlayer() {
        // In a single-player world, the first entry in the list is the local player.
        return (EntityPlayerMP) MinecraftServer.func_71276_C().func_71203_ab().field_72404_b.get(0);
    }

    private static void onServer(final Runnable task) {
        // The task runs later on the server thread, not during this call.
        ServerThreadUtil.addScheduledTask(task);
    }

    private void shot(final String name) {
        ScreenShotHelper.func_148259_a(mc.field_71412_D, name + ".png",
                mc.field_71443_c, mc.field_71440_d, mc.func_147110_a());
        report.add("screenshot " + name);
    }

    private void next(final int ticks) {
        // Steps always run in order, one at a time.
        step++;
        wait = ticks;
    }

    private void finish() {
        // The step is set to -1 first, so the tick handler stops even if writing the report fails.
        step = -1;
        try {
            final PrintWriter out = new PrintWriter(new OutputStreamWriter(
                    new FileOutputStream(new File(mc.field_71412_D, "btb_melon_report.txt")), "UTF-8"));
            synchronized (report) {
                for (final String line : report) out.println(line);
            }
            out.close();
        } catch (final Exception ignored) { }
        // remove the marker so the next launch is a normal game
        if (!marker.delete()) marker.deleteOnExit();
        // Shuts the game down once the report is written.
        mc.func_71400_g();
    }
}

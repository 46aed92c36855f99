package com.talvatra.mc17101.client;

import com.talvatra.mc17101.client.recipebook.RecipeEntry;
import com.talvatra.mc17101.client.recipebook.RecipeIndex;
import com.talvatra.mc17101.item.ItemStrawHat;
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.entity.monster.EntityZombie;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.inventory.Container;
import net.minecraft.inventory.InventoryCrafting;
import net.minecraft.item.ItemArmor;
import net.minecraft.item.ItemStack;
import net.minecraft.item.crafting.CraftingManager;
import net.minecraft.potion.Potion;
import net.minecraft.potion.PotionEffect;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;
import net.minecraft.world.WorldSettings;
import net.minecraft.world.WorldType;

/**
 * Checks the straw hat's dye recipes, the cauldron wash and the recipe book
 * entries in a fresh creative world, and takes screenshots of the dyed hat on
 * the player and on a row of zombies.
 *
 * Runs only when the marker file {@value #MARKER} is in the game directory.
 * The crafting and world checks run on the server thread.
 */
@SideOnly(Side.CLIENT)
public final class StrawHatDevTest {

 private static final String MARKER = "btb_hat_devtest.txt";

 // Hat dyes for the zombie row; -1 leaves the hat undyed.
 private static final int[] ZOMBIE_DYES = { -1, 1, 11, 10, 12, 5, 0 };

 // Hat dyes for the hotbar; -1 leaves the hat undyed.
 private static final int[] HOTBAR_DYES = { -1, 1, 14, 11, 10, 12, 4, 13, 0 };

 private final Minecraft mc = Minecraft.func_71410_x();
 private final File marker;
 private final List<String> report = Collections.synchronizedList(new ArrayList<String>());

 /**
  * A step of -1 means the test has ended.
  */
 private int step;
 private int wait;

 private StrawHatDevTest(File marker) {
 this.marker = marker;
 }

 public static void registerIfRequested() {
 File marker = new File(Minecraft.func_71410_x().field_71412_D, MARKER);
 if (!marker.isFile()) {
 return;
 }

 FMLCommonHandler.instance().bus().register(new StrawHatDevTest(marker));
 }

 @SuppressWarnings("unused")
 @SubscribeEvent
 public void onClientTick(TickEvent.ClientTickEvent event) {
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
 // Create a flat creative test world from the main menu.
 if (!(mc.field_71462_r instanceof GuiMainMenu)) {
 return;
 }

 // A save left by an earlier run is removed first so it is not loaded instead.
 mc.func_71359_d().func_75800_d();
 mc.func_71359_d().func_75802_e("btbhattest");
 // The fixed seed gives every run the same world.
 mc.func_71371_a("btbhattest", "btbhattest",
 new WorldSettings(4242L, WorldSettings.GameType.CREATIVE, false, false, WorldType.field_77138_c)
 .func_77166_b());
 // A wait of 0 lets the next step run on the next tick.
 next(0);
 break;

 case 1:
 // This waits until the world and player exist and no screen is open.
 if (mc.field_71441_e == null || mc.field_71439_g == null || mc.field_71462_r != null) {
 return;
 }

 // Fixed noon, clear weather and no natural spawns.
 for (String command : new String[] {
 "/time set 6000",
 "/weather clear",
 "/gamerule doDaylightCycle false",
 "/gamerule doMobSpawning false",
 "/difficulty 1" }) {
 // Each command is sent as the player's chat.
 mc.field_71439_g.func_71165_d(command);
 }

 // The crafting and world checks, on the server thread.
 ServerThreadUtil.addScheduledTask(new Runnable() {

 @Override
 public void run() {
 serverChecks();
 }
 });

 // The previous rotation is set as well as the current one, so the frame shows the angle directly.
 mc.field_71439_g.field_71071_by.field_70461_c = 0;
 mc.field_71439_g.field_70177_z = mc.field_71439_g.field_70126_B = 0.0F;
 mc.field_71439_g.field_70125_A = mc.field_71439_g.field_70127_C = 0.0F;

 // The undyed hat first, seen from the front.
 mc.field_71474_y.field_74320_O = 2;
 next(40);
 break;

 case 2:
 shot("hat01_undyed");

 // Put a lapis-dyed hat on the server player.
 ServerThreadUtil.addScheduledTask(new Runnable() {

 @Override
 public void run() {
 EntityPlayerMP sp = serverPlayer();
 // Armour index 3 is the head slot.
 sp.field_71071_by.field_70460_b[3] = dyed(sp.field_70170_p, 4);
 sp.field_71069_bz.func_75142_b();
 }
 });
 next(10);
 break;

 case 3:
 shot("hat02_blue");
 // Looking up, the top of the hat.
 mc.field_71439_g.field_70125_A = mc.field_71439_g.field_70127_C = -35.0F;
 next(10);
 break;

 case 4:
 shot("hat03_blue_above");
 mc.field_71474_y.field_74320_O = 0;

 // First person, looking slightly down towards the zombie row.
 mc.field_71439_g.field_70125_A = mc.field_71439_g.field_70127_C = 12.0F;
 next(10);
 break;

 case 5:
 // Record what each zombie wears on its head.
 StringBuilder row = new StringBuilder("zombie row:");
 // Zombies are recorded in the client's entity list order.
 for (Object entity : mc.field_71441_e.field_72996_f) {
 if (!(entity instanceof EntityZombie)) {
 continue;
 }
 ItemStack hat = ((EntityZombie) entity).func_71124_b(4);
 row.append(' ').append(hat == null ? "bare" : colour(hat));
 }
 report.add(row.toString());
 shot("hat04_zombies");
 finish();
 break;

 default:
 finish();
 break;
 }
 }

 private void serverChecks() {
 EntityPlayerMP player = serverPlayer();
 World world = player.field_70170_p;
 ItemStrawHat item = (ItemStrawHat) ModItems.STRAW_HAT;

 // The hat goes on before the armour value is read.
 player.field_71071_by.field_70460_b[3] = new ItemStack(ModItems.STRAW_HAT);
 report.add("armour with the hat on: " + player.func_70658_aO());
 // The null at slot 4 leaves the grid centre empty, so the five wheat form a helmet shape.
 report.add("five wheat as a helmet -> " + name(craft(world,
 new ItemStack(Items.field_151015_O), new ItemStack(Items.field_151015_O),
 new ItemStack(Items.field_151015_O), new ItemStack(Items.field_151015_O),
 null, new ItemStack(Items.field_151015_O))));

 // Dyeing, compared with vanilla leather.
 ItemStack hat = new ItemStack(ModItems.STRAW_HAT);
 report.add("undyed: hasColor " + item.func_82816_b_(hat) + ", tint " + colour(hat));
 report.add("hat + lapis -> " + colour(dyed(world, 4))
 + " (leather: " + leatherColour(world, 4) + ")");
 ItemStack mixed = craft(world, hat, dye(1), dye(11));
 report.add("hat + red + yellow -> " + colour(mixed)
 + " (leather: " + leatherColour(world, 1, 11) + ")");
 report.add("blue hat + bone meal -> " + colour(craft(world, dyed(world, 4), dye(15))));

 // Grids that are not a plain dye recipe.
 report.add("hat + wheat -> " + name(craft(world, hat, new ItemStack(Items.field_151015_O))));
 // The copy gives two separate hat stacks in the grid.
 report.add("two hats + dye -> "
 + name(craft(world, hat, hat.func_77946_l(), dye(1))));
 report.add("hat alone -> " + name(craft(world, hat)));

 // Cauldron: wash a dyed hat, then use the cauldron again with the held hat.
 int cx = (int) Math.floor(player.field_70165_t) + 2;
 int cy = (int) Math.floor(player.field_70163_u);
 int cz = (int) Math.floor(player.field_70161_v) - 3;
 world.func_147465_d(cx, cy, cz, Blocks.field_150383_bp, 3, 3);

 ItemStack blue = dyed(world, 4);
 // Slot 0 is selected so the dyed hat is the held item.
 player.field_71071_by.field_70462_a[0] = blue;
 player.field_71071_by.field_70461_c = 0;

 // This uses the top face, hit at its centre.
 boolean handled = Blocks.field_150383_bp.func_149727_a(world, cx, cy, cz, player, 1, 0.5F, 1.0F, 0.5F);
 ItemStack held = player.field_71071_by.func_70448_g();
 report.add("wash dyed hat: handled " + handled + ", still coloured "
 + item.func_82816_b_(held) + ", water 3 -> " + world.func_72805_g(cx, cy, cz));

 // The second use is made with whatever the first use left in hand.
 handled = Blocks.field_150383_bp.func_149727_a(world, cx, cy, cz, player, 1, 0.5F, 1.0F, 0.5F);
 report.add("wash undyed hat: handled " + handled + ", water -> "
 + world.func_72805_g(cx, cy, cz));

 // The cauldron is removed after the wash checks.
 world.func_147468_f(cx, cy, cz);

 // The hat's dye entries in the recipe book.
 int bookEntries = 0;
 for (RecipeEntry entry : RecipeIndex.entries()) {
 // Only hat outputs with NBT data count as dye entries.
 if (entry.output.func_77973_b() == ModItems.STRAW_HAT && entry.output.func_77942_o()) {
 bookEntries++;
 report.add("recipe book dye entry: btb " + entry.btb
 + ", first output " + colour(entry.output));
 }
 }
 report.add("recipe book dye entries: " + bookEntries);

 // Dyed hats across the hotbar.
 for (int i = 0; i < HOTBAR_DYES.length; i++) {
 player.field_71071_by.field_70462_a[i] = dyed(world, HOTBAR_DYES[i]);
 }
 player.field_71069_bz.func_75142_b();

 WorldServer worldServer = MinecraftServer.func_71276_C().field_71305_c[0];
 for (int i = 0; i < ZOMBIE_DYES.length; i++) {
 EntityZombie zombie = new EntityZombie(worldServer);
 // With i from 0 to 6, x runs from -4.5 to +4.5 around the player, 6 blocks along +z.
 zombie.func_70012_b(player.field_70165_t - 4.5D + 1.5D * i,
 player.field_70163_u, player.field_70161_v + 6.0D, 180.0F, 0.0F);
 // Body and head turned back towards the player.
 zombie.field_70761_aq = 180.0F;
 zombie.field_70759_as = 180.0F;
 zombie.func_70062_b(4, dyed(world, ZOMBIE_DYES[i]));

 // Slowed to a standstill and kept from despawning.
 zombie.func_70690_d(new PotionEffect(Potion.field_76421_d.field_76415_H, 100000, 10));
 zombie.func_110163_bv();

 worldServer.func_72838_d(zombie);
 }
 }

 private static EntityPlayerMP serverPlayer() {
 // The first listed player is taken, which fits single-player.
 return (EntityPlayerMP) MinecraftServer.func_71276_C().func_71203_ab().field_72404_b.get(0);
 }

 private static ItemStack dyed(World world, int dyeMeta) {
 ItemStack hat = new ItemStack(ModItems.STRAW_HAT);
 // A negative meta returns the plain hat without crafting.
 return dyeMeta < 0 ? hat : craft(world, hat, dye(dyeMeta));
 }

 /**
 * The colour a vanilla leather helmet gets from the same dyes, the yardstick
 * the hat is compared with.
 */
 private static String leatherColour(World world, int... dyeMetas) {
 // The leather helmet goes in slot 0 and the dyes follow it, matching the hat grids.
 ItemStack[] grid = new ItemStack[dyeMetas.length + 1];
 grid[0] = new ItemStack(Items.field_151024_Q);
 for (int i = 0; i < dyeMetas.length; i++) {
 grid[i + 1] = dye(dyeMetas[i]);
 }
 return colour(craft(world, grid));
 }

 private static ItemStack dye(int meta) {
 return new ItemStack(Items.field_151100_aR, 1, meta);
 }

 /** Packs the stacks in order, row by row, and runs the recipe manager. */
 private static ItemStack craft(World world, ItemStack... stacks) {
 // Up to nine stacks fill the 3x3 grid from slot 0, row by row, and null stacks leave a slot
 // empty.
 InventoryCrafting grid = new InventoryCrafting(new Container() {
 public boolean func_75145_c(EntityPlayer player) {
 return true;
 }
 }, 3, 3);
 for (int slot = 0; slot < stacks.length; slot++) {
 grid.func_70299_a(slot, stacks[slot]);
 }
 return CraftingManager.func_77594_a().func_82787_a(grid, world);
 }

 private static String name(ItemStack stack) {
 return stack == null ? "nothing" : stack.func_82833_r();
 }

 private static String colour(ItemStack stack) {
 if (stack == null) {
 return "nothing";
 }
 // Anything that is not armour is shown by its display name.
 if (!(stack.func_77973_b() instanceof ItemArmor)) {
 return stack.func_82833_r();
 }
 // Only the low 24 bits are kept, printed as six hex digits.
 return String.format("#%06X", Integer.valueOf(((ItemArmor) stack.func_77973_b()).func_82814_b(stack) & 0xFFFFFF));
 }

 private void shot(String name) {
 ScreenShotHelper.func_148259_a(mc.field_71412_D, name + ".png",
 mc.field_71443_c, mc.field_71440_d, mc.func_147110_a());
 report.add("screenshot " + name);
 }

 private void next(int ticks) {
 step++;
 wait = ticks;
 }

 private void finish() {
 step = -1;
 // The first-person view is restored even when the test ends early.
 mc.field_71474_y.field_74320_O = 0;

 try {
 PrintWriter out = new PrintWriter(
 new OutputStreamWriter(new FileOutputStream(new File(mc.field_71412_D, "btb_hat_report.txt")), "UTF-8"));
 for (String line : new ArrayList<String>(report)) {
 out.println(line);
 }
 out.close();
 } catch (Exception e) {
 // Nowhere to write.
 }

 if (!marker.delete()) {
 marker.deleteOnExit();
 }
 mc.func_71400_g();
 }
}

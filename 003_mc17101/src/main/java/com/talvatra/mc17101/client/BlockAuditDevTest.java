/*
 * Runs a one-shot block and item audit as a tick-driven state machine. registerIfRequested
 * subscribes an instance only when the marker file exists. onClientTick then counts down wait and
 * calls advance, which creates a world, waits for it, schedules measureAll on the server thread,
 * collects its lines and finally calls finish. measureAll fills serverLines on the server thread
 * while the client thread moves them into report, which is why serverLines is a copy-on-write
 * list. finish writes report to a UTF-8 text file, deletes the marker and shuts the game down.
 */
package com.talvatra.mc17101.client;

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
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.block.Block;
import net.minecraft.block.material.Material;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.creativetab.CreativeTabs;
import net.minecraft.entity.EnumCreatureType;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.Item;
import net.minecraft.item.ItemBlock;
import net.minecraft.item.ItemStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.MathHelper;
import net.minecraft.world.SpawnerAnimals;
import net.minecraft.world.World;
import net.minecraft.world.WorldSettings;
import net.minecraft.world.WorldType;
import net.minecraftforge.common.util.ForgeDirection;

/**
 * Dev-only harness for the full block/item audit.
 *
 * <p>Inert unless the marker file {@code <minecraftDir>/btb_audit_devtest.txt} exists. When armed,
 * the client creates a fresh flat world, disables mobs via {@code /difficulty 0}, and enumerates
 * every registered MC17101 block and item, dumping {@link net.minecraft.block.Block} / item
 * properties to {@code btb_audit_report.txt} in the Minecraft directory.
 *
 * <p>To run an audit: create the marker file and launch the dev client. When done, the report is
 * written, the marker is deleted and the game shuts down.
 */
@SideOnly(Side.CLIENT)
public final class BlockAuditDevTest {

    /**
     * Resolved against the same directory that finish writes the report into.
     */
    private static final String MARKER = "btb_audit_devtest.txt";
    /**
     * Only registry names starting with this prefix, colon included, go into the two mod sections;
     * the vanilla reference rows bypass the filter.
     */
    private static final String MOD_PREFIX = "mc17101:";

    private final Minecraft mc = Minecraft.func_71410_x();
    private final File marker;
    /**
     * Touched only on the client tick thread; lines keep the order they were added until finish
     * writes them out.
     */
    private final List<String> report = new ArrayList<>();
    /** Written from the server thread (via {@code ServerThreadUtil}), read on client ticks. */
    private final List<String> serverLines = new CopyOnWriteArrayList<>();

    /**
     * Index of the next advance case; -1 means finished and makes onClientTick ignore every later
     * tick, and 99 matches no case so it falls through to finish.
     */
    private int step;
    /**
     * Ticks still to skip before advance runs again, set by next.
     */
    private int wait;
    /**
     * Counts ticks on which the main menu was seen; it is never reset, so the 40 need not be
     * consecutive.
     */
    private int menuTicks;
    /**
     * Built lazily by materialName on its first call.
     */
    private Map<Material, String> materialNames;

    private BlockAuditDevTest(File marker) {
        this.marker = marker;
    }

    /** Arms the harness when the marker exists; otherwise does nothing. Client-side only. */
    public static void registerIfRequested() {
        File marker = new File(Minecraft.func_71410_x().field_71412_D, MARKER);
        if (!marker.isFile()) return;
        // Without the marker nothing is subscribed, so the handler below never runs in a normal
        // launch.
        FMLCommonHandler.instance().bus().register(new BlockAuditDevTest(marker));
    }

    /** Only runs once an audit is armed — {@link #registerIfRequested()} is the sole caller. */
    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // Handling only the END phase gives one advance per tick; the subscription stays after
        // finish, so step < 0 is what stops it.
        if (event.phase != TickEvent.Phase.END || step < 0) return;
        // For example, next(60) makes the next 60 ticks return here, and advance runs again on the
        // 61st.
        if (wait > 0) {
            wait--;
            return;
        }
        try {
            advance();
        } catch (Throwable t) {
            report.add("EXCEPTION at step " + step + ": " + t);
            for (StackTraceElement element : t.getStackTrace()) {
                report.add("    at " + element);
            }
            // The trace is kept in report, and on the next tick the default case calls finish, so
            // a failed audit still produces a report and shuts down.
            step = 99; // finish immediately
        }
    }

    private void advance() {
        switch (step) {
            case 0: { // wait for the title screen, then create a flat world
                // Returning without calling next keeps step at 0, so this check is polled every
                // tick.
                if (!(mc.field_71462_r instanceof GuiMainMenu)) return;
                // Ticks 1 to 39 return here; the world is created on the 40th tick the menu has
                // been seen.
                if (++menuTicks < 40) return;
                mc.func_71371_a(
                        "btbaudittest",
                        "btbaudittest",
                        new WorldSettings(4343L, WorldSettings.GameType.SURVIVAL, false, false, WorldType.field_77138_c)
                                .func_77166_b());
                // No wait, so the readiness poll in step 1 starts on the next tick.
                next(0);
                break;
            }
            case 1: { // wait for the world to be ready
                // All three conditions must hold at once; after that, 60 more ticks pass before
                // commands are sent.
                if (mc.field_71441_e == null || mc.field_71439_g == null || mc.field_71462_r != null) return;
                next(60);
                break;
            }
            case 2: { // turn hostiles off, then measure on the server thread
                mc.field_71439_g.func_71165_d("/difficulty 0");
                // Scheduled instead of run inline so the world reads happen on the server thread;
                // the results come back only through serverLines.
                onServer(this::measureAll);
                // The 60-tick gap gives the scheduled task time to fill serverLines before step 3
                // drains them.
                next(60);
                break;
            }
            case 3: { // collect the server-thread results
                while (!serverLines.isEmpty()) report.add(serverLines.remove(0));
                // After one tick the default case calls finish, which also picks up lines that
                // arrived after this drain.
                next(1);
                break;
            }
            default: {
                finish();
                break;
            }
        }
    }

    private void measureAll() {
        try {
            // Every probe in this run reads and writes this one world.
            net.minecraft.world.World w = net.minecraft.server.MinecraftServer.func_71276_C().func_71218_a(0);
            // The server-side player is found by the client player's name, so the harvest and silk
            // columns are asked of that instance.
            net.minecraft.entity.player.EntityPlayerMP player = net.minecraft.server.MinecraftServer
                    .func_71276_C().func_71203_ab().func_152612_a(mc.field_71439_g.func_70005_c_());
            // Cleared once before any probe, so every probe in the run sees the same empty hand.
            player.field_71071_by.func_70299_a(player.field_71071_by.field_70461_c, null); // empty hand

            int px = MathHelper.func_76128_c(mc.field_71439_g.field_70165_t);
            int gy = MathHelper.func_76128_c(mc.field_71439_g.field_70121_D.field_72338_b); // feet block
            int pz = MathHelper.func_76128_c(mc.field_71439_g.field_70161_v);
            // The probe spot sits 4 blocks off in x and z at feet level; for a player at (10, 4,
            // 10) it is (14, 4, 14), and the chest test uses x - 3, which is 11.
            int x = px + 4, y = gy, z = pz + 4;

            // The column order here has to match the order in which probe appends its fields.
            serverLines.add("columns: name [registry:meta] | material | opaque/normalRender/normalCube | opacity/light | solid up/down/side | spawn (solidTop, canCreatureSpawn, natural) | chest under opens | hardness/resistance | tool:level, by hand drops, silk | drops | flammability/spread | piston(0 push,1 break,2 stop) power replaceable tileEntity collision placeable-on-grass | tab");
            serverLines.add("");

            serverLines.add("=== BTB blocks ===");
            // Iteration runs over a copy of the key set taken here.
            List<Object> blockKeys = new ArrayList<>(Block.field_149771_c.func_148742_b());
            for (Object key : blockKeys) {
                String name = String.valueOf(key);
                if (!name.startsWith(MOD_PREFIX)) continue;
                Block block = (Block) Block.field_149771_c.func_82594_a(name);
                // One report line per distinct meta that variants returns.
                for (int meta : variants(block)) {
                    serverLines.add(probe(w, player, block, meta, name, x, y, z));
                }
            }

            serverLines.add("");
            serverLines.add("=== vanilla references ===");
            // Each row pairs a block with the meta to probe; they are measured with the same
            // columns as the mod blocks.
            Object[][] refs = {
                {Blocks.field_150348_b, 0}, {Blocks.field_150347_e, 0}, {Blocks.field_150322_A, 0},
                {Blocks.field_150385_bj, 0}, {Blocks.field_150386_bk, 0}, {Blocks.field_150396_be, 0},
                {Blocks.field_150453_bW, 0}, {Blocks.field_150328_O, 0}, {Blocks.field_150456_au, 0},
                {Blocks.field_150443_bT, 0}, {Blocks.field_150415_aT, 0}, {Blocks.field_150343_Z, 0},
                {Blocks.field_150402_ci, 0}, {Blocks.field_150465_bP, 0}, {Blocks.field_150359_w, 0},
                {Blocks.field_150410_aZ, 0}, {Blocks.field_150397_co, 14}, {Blocks.field_150411_aY, 0},
                {Blocks.field_150383_bp, 0}, {Blocks.field_150478_aa, 0}, {Blocks.field_150426_aN, 0},
                {Blocks.field_150423_aK, 0}, {Blocks.field_150428_aP, 0}, {Blocks.field_150407_cf, 0},
                {Blocks.field_150346_d, 1}
            };
            for (Object[] ref : refs) {
                Block block = (Block) ref[0];
                // The name column comes from a registry lookup on the block, not from a fixed
                // string.
                serverLines.add(probe(w, player, block, ((Integer) ref[1]).intValue(),
                        String.valueOf(Block.field_149771_c.func_148750_c(block)), x, y, z));
            }

            serverLines.add("");
            serverLines.add("=== BTB items (not block items) ===");
            List<Object> itemKeys = new ArrayList<>(Item.field_150901_e.func_148742_b());
            for (Object key : itemKeys) {
                String name = String.valueOf(key);
                if (!name.startsWith(MOD_PREFIX)) continue;
                Item item = (Item) Item.field_150901_e.func_82594_a(name);
                // Block items are skipped because their blocks were already covered in the block
                // section.
                if (item instanceof ItemBlock) continue;
                serverLines.add(describeItem(item, name));
            }
        } catch (Throwable t) {
            // A failure stops the remaining measurements, but lines already added stay, and the
            // trace travels through the same list to the client.
            serverLines.add("EXCEPTION while measuring: " + t);
            for (StackTraceElement element : t.getStackTrace()) {
                serverLines.add("    at " + element);
            }
        }
    }

    /** Distinct creative-tab metas for the block (most meta-keyed blocks return just their default). */
    private static List<Integer> variants(Block block) {
        // A LinkedHashSet keeps first-seen order and drops repeats, so two sub-stacks that map to
        // meta 0 yield one entry.
        Set<Integer> metas = new LinkedHashSet<>();
        Item item = Item.func_150898_a(block);
        if (item != null) {
            List<ItemStack> subs = new ArrayList<>();
            try {
                // A null tab is passed, so the block itself decides which stacks go into subs.
                block.func_149666_a(item, null, subs);
            } catch (RuntimeException ignored) {
                // Some blocks throw while listing sub-blocks with a null tab; fall back to meta 0.
            }
            for (ItemStack sub : subs) {
                metas.add(item.func_77647_b(sub.func_77960_j()));
            }
        }
        // With no item, no sub-stacks or an exception, the result is just [0].
        if (metas.isEmpty()) metas.add(0);
        return new ArrayList<>(metas);
    }

    private String probe(
            net.minecraft.world.World w,
            net.minecraft.entity.player.EntityPlayerMP player,
            Block block,
            int meta,
            String registry,
            int x,
            int y,
            int z) {
        // Placement is checked before the block itself is put at the probe position.
        boolean placeable = block.func_149742_c(w, x, y, z);

        // The two positions above are reset with the same block that the finally clause uses to
        // clear the probe spot.
        w.func_147465_d(x, y, z, block, meta, 2);
        w.func_147465_d(x, y + 1, z, Blocks.field_150350_a, 0, 2);
        w.func_147465_d(x, y + 2, z, Blocks.field_150350_a, 0, 2);

        StringBuilder line = new StringBuilder();
        try {
            Item item = Item.func_150898_a(block);
            // The display name comes from a one-item stack at this meta, or "(no item)" when the
            // block has no item.
            String display = item == null ? "(no item)" : new ItemStack(item, 1, meta).func_82833_r();
            // The name is left-aligned and padded to 30 characters, and Locale.ROOT keeps number
            // formatting the same on every system locale.
            line.append(String.format(Locale.ROOT, "%-30s [%s:%d]", display, registry, meta));
            line.append(" | ").append(materialName(block.func_149688_o()));
            line.append(" | ").append(flag(block.func_149662_c())).append('/')
                    .append(flag(block.func_149686_d())).append('/')
                    .append(flag(block.func_149721_r()));
            line.append(" | ").append(block.getLightOpacity(w, x, y, z)).append('/')
                    .append(block.getLightValue(w, x, y, z));
            // Only NORTH stands in for the side faces.
            line.append(" | ").append(flag(w.isSideSolid(x, y, z, ForgeDirection.UP))).append('/')
                    .append(flag(w.isSideSolid(x, y, z, ForgeDirection.DOWN))).append('/')
                    .append(flag(w.isSideSolid(x, y, z, ForgeDirection.NORTH)));
            // The three spawn flags are printed with no separator, for example "spawn YnY".
            line.append(" | spawn ").append(flag(World.func_147466_a(w, x, y, z)))
                    .append(flag(block.canCreatureSpawn(EnumCreatureType.monster, w, x, y, z)))
                    .append(flag(SpawnerAnimals.func_77190_a(EnumCreatureType.monster, w, x, y + 1, z)));

            // Chest-under test: a chest at y, the block under test at y+1, ask the chest if it's blocked.
            int cx = x - 3;
            // The chest goes 3 blocks west of the probe spot, so the block under test exists twice
            // while this check runs.
            w.func_147465_d(cx, y, z, Blocks.field_150486_ae, 2, 2);
            w.func_147465_d(cx, y + 1, z, block, meta, 2);
            // A non-null result counts as the chest opening.
            boolean opens = Blocks.field_150486_ae.func_149951_m(w, cx, y, z) != null;
            // Cleared top first, the reverse of the order in which they were placed.
            w.func_147465_d(cx, y + 1, z, Blocks.field_150350_a, 0, 2);
            w.func_147465_d(cx, y, z, Blocks.field_150350_a, 0, 2);
            line.append(" | chest ").append(flag(opens));

            // Both values are printed with one decimal place.
            line.append(String.format(Locale.ROOT, " | %.1f/%.1f",
                    block.func_149712_f(w, x, y, z),
                    block.getExplosionResistance(null, w, x, y, z, x, y, z)));
            // A null tool is printed as "any".
            String tool = block.getHarvestTool(meta);
            line.append(" | ").append(tool == null ? "any" : tool).append(':')
                    .append(block.getHarvestLevel(meta))
                    .append(" hand ").append(flag(block.canHarvestBlock(player, meta)))
                    .append(" silk ").append(flag(block.canSilkHarvest(w, player, x, y, z, meta)));
            // Drops are asked for with a fortune level of 0.
            line.append(" | ").append(describeDrops(block.getDrops(w, x, y, z, meta, 0)));
            line.append(" | fire ").append(block.getFlammability(w, x, y, z, ForgeDirection.UP))
                    .append('/').append(block.getFireSpreadSpeed(w, x, y, z, ForgeDirection.UP));
            line.append(" | piston ").append(block.func_149656_h())
                    .append(" power ").append(flag(block.func_149744_f()))
                    .append(" repl ").append(flag(block.isReplaceable(w, x, y, z)))
                    .append(" te ").append(flag(block.hasTileEntity(meta)))
                    .append(" coll ").append(flag(block.func_149668_a(w, x, y, z) != null))
                    .append(" place ").append(flag(placeable));
            CreativeTabs tab = block.func_149708_J();
            line.append(" | ").append(tab == null ? "no tab" : tab.func_78013_b());
        } catch (Throwable t) {
            line.append(" | EXCEPTION ").append(t);
        } finally {
            // This runs even after an exception, so the next probe starts from a cleared spot.
            w.func_147465_d(x, y, z, Blocks.field_150350_a, 0, 2);
        }
        return line.toString();
    }

    private static String describeItem(Item item, String registry) {
        ItemStack stack = new ItemStack(item);
        CreativeTabs tab = item.func_77640_w();
        // The container column appears only when hasContainerItem is true for a one-item stack.
        return String.format(Locale.ROOT, "%-26s [%s] %s stack %d damage %d tab %s%s",
                stack.func_82833_r(),
                registry,
                item.getClass().getSimpleName(),
                item.getItemStackLimit(stack),
                item.func_77612_l(),
                tab == null ? "none" : tab.func_78013_b(),
                item.hasContainerItem(stack) ? " container " + item.getContainerItem(stack).func_82833_r() : "");
    }

    /** Sums drops by display name, e.g. "drops 2x Cobblestone,". */
    private static String describeDrops(List<ItemStack> drops) {
        // Null and empty lists both print "drops nothing".
        if (drops == null || drops.isEmpty()) return "drops nothing";
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (ItemStack drop : drops) {
            // Null entries are skipped; if every entry is null, the output is just "drops".
            if (drop == null) continue;
            String key = drop.func_82833_r();
            Integer had = counts.get(key);
            // For example, stacks of 1 and 3 that share a name add up to "drops 4x Name,".
            counts.put(key, (had == null ? 0 : had) + drop.field_77994_a);
        }
        StringBuilder out = new StringBuilder("drops");
        for (Map.Entry<String, Integer> e : counts.entrySet()) {
            // Every entry, including the last, ends with a comma.
            out.append(' ').append(e.getValue()).append("x ").append(e.getKey()).append(',');
        }
        return out.toString();
    }

    private String materialName(Material material) {
        // Built once from Material's public fields of type Material; if two fields hold the same
        // object, the later field name wins.
        if (materialNames == null) {
            materialNames = new LinkedHashMap<>();
            for (Field field : Material.class.getFields()) {
                if (field.getType() != Material.class) continue;
                try {
                    // get(null) works because the loop reads public static fields.
                    materialNames.put((Material) field.get(null), field.getName());
                } catch (IllegalAccessException ignored) {
                    // Public static fields are always accessible.
                }
            }
        }
        String name = materialNames.get(material);
        // Any material not held in such a field prints as "custom".
        return name == null ? "custom" : name;
    }

    private static String flag(boolean value) {
        return value ? "Y" : "n";
    }

    /** Runs the task on the server thread. */
    private void onServer(Runnable task) {
        // This only queues the task; it returns before the task runs.
        ServerThreadUtil.addScheduledTask(task);
    }

    private void next(int ticks) {
        step++;
        wait = ticks;
    }

    private void finish() {
        // Set first, so onClientTick stops calling advance from the next tick on.
        step = -1;
        report.addAll(serverLines); // anything that landed after the last step-3 poll
        serverLines.clear();
        try {
            // The report file is overwritten on each run and written as UTF-8, one report entry
            // per line.
            PrintWriter out = new PrintWriter(new OutputStreamWriter(
                    new FileOutputStream(new File(mc.field_71412_D, "btb_audit_report.txt")), "UTF-8"));
            for (String line : report) out.println(line);
            out.close();
        } catch (Exception ignored) {}
        // Removing the marker keeps the next launch from re-arming the audit; the result of delete
        // is ignored.
        marker.delete();
        mc.func_71400_g(); // shut the game down
    }
}

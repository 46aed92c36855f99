package com.talvatra.mc17101.handler.gameplay;

import com.talvatra.mc17101.canvas.CanvasColors;
import com.talvatra.mc17101.canvas.CanvasItem;
import com.talvatra.mc17101.canvas.CanvasRegistry;
import com.talvatra.mc17101.canvas.CanvasShapes;
import com.talvatra.mc17101.core.PlayerActionStats;
import com.talvatra.mc17101.core.ServerCanvasManager;
import com.talvatra.mc17101.core.config.ModConfig;
import com.talvatra.mc17101.entity.item.EntityCanvas;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;

import java.util.List;
import java.util.UUID;

import net.minecraft.entity.item.EntityPainting;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.ChatComponentTranslation;
import net.minecraft.util.Direction;
import net.minecraft.util.MathHelper;
import net.minecraft.util.StatCollector;
import net.minecraft.world.World;
import net.minecraftforge.event.entity.EntityJoinWorldEvent;
import net.minecraftforge.event.entity.item.ItemExpireEvent;
import net.minecraftforge.event.entity.player.EntityInteractEvent;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.event.world.ChunkEvent;

/**
 * Canvas events:
 * <ul>
 *   <li><b>Right-click a painting with dye</b>: converts it into a sealed canvas
 *       of the same size, costing one dye per block of area (free in creative).</li>
 *   <li><b>Right-click a wall face with a canvas item</b>: hangs the canvas. A
 *       genuine item (its owner matches the registry) carries its state over, and
 *       a source that is already placed gets its file copied under a fresh id;
 *       any other item hangs a fresh sealed canvas owned by the player.</li>
 * </ul>
 * Canvas entities are reported to {@link ServerCanvasManager} when they join the
 * world and when their chunk unloads.
 */
public final class CanvasHandler {

    @SubscribeEvent
    public void onInteract(EntityInteractEvent event) {
        if (!(event.target instanceof EntityPainting)) return;
        EntityPlayer player = event.entityPlayer;
        ItemStack held = player.func_71045_bC();
        if (held == null || held.func_77973_b() != Items.field_151100_aR) return;
        // Cancel so the dye does nothing else in this interaction.
        event.setCanceled(true);
        // The client only cancels; the conversion itself happens on the server.
        if (!player.field_70170_p.field_72995_K && player instanceof EntityPlayerMP) {
            convert((EntityPlayerMP) player, (EntityPainting) event.target, held);
        }
    }

    private static void convert(EntityPlayerMP player, EntityPainting painting, ItemStack dye) {
        // A painting already removed, for example by a second click in the same tick, converts
        // nothing.
        if (painting.field_70128_L) return;
        // Checked before anything else: a canvas that can't be stored must not
        // replace the painting.
        if (!ServerCanvasManager.acceptingNew()) {
            player.func_145747_a(new ChatComponentTranslation("btb.canvas.storage_full"));
            return;
        }
        World world = player.field_70170_p;
        int[] shape = CanvasShapes.forPainting(world, painting);
        if (shape == null) {
            player.func_145747_a(new ChatComponentTranslation("btb.canvas.no_room", 1, 1));
            return;
        }
        int wide = shape[0], high = shape[1], area = wide * high;
        boolean creative = player.field_71075_bZ.field_75098_d;
        // Example: a 4×3 painting costs 12 dye, so a stack of 11 is refused.
        if (!creative && dye.field_77994_a < area) {
            player.func_145747_a(new ChatComponentTranslation("btb.canvas.need_dye", wide, high, area, dye.field_77994_a));
            return;
        }
        // The per-player area budget gates every conversion outside creative.
        int budget = ModConfig.canvasAreaBudget;
        CanvasRegistry registry = CanvasRegistry.get();
        // A budget of 0 or less, or a missing registry, skips the check.
        if (budget > 0 && !creative && registry != null) {
            int mine = registry.placedArea(player.func_110124_au());
            // Example: with a budget of 64 and 60 already placed, area 4 is allowed but area 6 is
            // refused.
            if (mine + area > budget) {
                player.func_145747_a(new ChatComponentTranslation("btb.canvas.budget_full", mine, budget));
                return;
            }
        }
        // Masking keeps the colour index in 0..15 whatever the stack's damage value.
        int color = dye.func_77960_j() & 15;
        EntityCanvas canvas = new EntityCanvas(world, painting.field_146063_b, painting.field_146064_c,
                painting.field_146062_d, painting.field_82332_a, wide, high);
        canvas.setCanvasId(ServerCanvasManager.newCanvasId());
        canvas.setOwner(player.func_110124_au(), player.func_70005_c_());
        canvas.setBottomColor(CanvasColors.dye(color));
        canvas.setPaletteMask(CanvasColors.with(0, color)); // palette holds only the bottom colour
        canvas.setLocked(true);
        // Move the painting's box out of the way so it doesn't block the canvas' surface check.
        painting.field_70121_D.func_72324_b(0, -1000, 0, 0, -1000, 0);
        painting.func_70106_y();
        // Dye is taken only after the canvas is both placeable and spawned; any failure costs
        // nothing.
        if (canvas.func_70518_d() && world.func_72838_d(canvas)) {
            if (!creative) {
                dye.field_77994_a -= area; // one dye per block of area
                // The dye is the held stack, so the emptied slot is the current hotbar slot.
                if (dye.field_77994_a <= 0) player.field_71071_by.func_70299_a(player.field_71071_by.field_70461_c, null);
            }
            world.func_72956_a(canvas, "dig.cloth", 0.8f, 1.0f);
            player.func_145747_a(new ChatComponentTranslation("btb.canvas.converted", wide, high));
            PlayerActionStats.increment(player, PlayerActionStats.canvasesCreated, 1);
        } else {
            // The canvas couldn't be placed: put a painting back.
            EntityPainting restored = new EntityPainting(world, painting.field_146063_b, painting.field_146064_c,
                    painting.field_146062_d, painting.field_82332_a);
            restored.field_70522_e = painting.field_70522_e;
            restored.func_82328_a(painting.field_82332_a);
            world.func_72838_d(restored);
            player.func_145747_a(new ChatComponentTranslation("btb.canvas.no_room", wide, high));
        }
    }

    /**
     * Hang a canvas item on the clicked face. Floor and ceiling faces take the
     * direction from the player's yaw. Returns false when the stack is no canvas,
     * the face is not editable, the shape is invalid or there is no room.
     */
    public static boolean useCanvasItem(ItemStack item, EntityPlayer player,
                                        World world, int x, int y, int z, int side) {
        NBTTagCompound tag = CanvasItem.tag(item);
        if (tag == null) return false;
        int dir;
        // Floor faces use direction codes 20–23 and ceiling faces 10–13, taken from yaw in quarter
        // turns. For example, yaw 100° gives floor(1.11 + 0.5) = 1, and −90° gives floor(−0.5) =
        // −1, masked to 3.
        if (side == 0) { y--; dir = 20 + (MathHelper.func_76128_c(player.field_70177_z * 4.0F / 360.0F + 0.5D) & 3); }
        else if (side == 1) { y++; dir = 10 + (MathHelper.func_76128_c(player.field_70177_z * 4.0F / 360.0F + 0.5D) & 3); }
        else if (side >= 2 && side < Direction.field_71579_d.length) dir = Direction.field_71579_d[side];
        else return false;
        // For floor and ceiling faces, y has already moved to the adjacent block, so that block is
        // the one checked.
        if (!player.func_82247_a(x, y, z, side, item)) return false;
        int wCells = CanvasItem.wide(tag), hCells = CanvasItem.high(tag);
        if (!CanvasShapes.isShape(wCells, hCells)) return false; // a corrupt stack hangs nothing
        EntityCanvas canvas = new EntityCanvas(world, x, y, z, dir, wCells, hCells);
        if (!canvas.func_70518_d()) {
            if (!world.field_72995_K) player.func_145747_a(new ChatComponentTranslation("btb.canvas.no_room", wCells, hCells));
            return false;
        }
        if (!world.field_72995_K && player instanceof EntityPlayerMP) {
            return hang((EntityPlayerMP) player, item, tag, canvas);
        }
        // On the client, true is returned after the room check alone; the server decides the real
        // outcome.
        return true;
    }

    private static boolean hang(EntityPlayerMP player, ItemStack stack, NBTTagCompound tag,
                                EntityCanvas canvas) {
        World world = player.field_70170_p;
        boolean creative = player.field_71075_bZ.field_75098_d;
        CanvasRegistry registry = CanvasRegistry.get();
        long sourceId = CanvasItem.id(tag);
        // The area counts against the stack's real owner when the item is genuine,
        // otherwise against the player hanging it.
        int area = canvas.blocksWide() * canvas.blocksHigh();
        int budget = ModConfig.canvasAreaBudget;
        UUID tagOwner = EntityCanvas.parseUuid(tag.func_74779_i("Owner"));
        // A stack whose Owner tag doesn't match the registry's record for its id is not genuine.
        // It hangs as a fresh sealed canvas owned by the player.
        boolean genuineFork = sourceId != 0 && registry != null && tagOwner != null
                              && tagOwner.equals(registry.ownerOf(sourceId));
        UUID accountOwner = genuineFork ? tagOwner : player.func_110124_au();
        if (budget > 0 && !creative && registry != null) {
            int mine = registry.placedArea(accountOwner);
            if (mine + area > budget) {
                player.func_145747_a(new ChatComponentTranslation("btb.canvas.budget_full", mine, budget));
                return false;
            }
        }
        if (genuineFork) {
            // If the source is not placed, the new canvas keeps sourceId.
            CanvasItem.applyTo(canvas, tag, sourceId);
            // A source that is already placed keeps its file; the new canvas gets a copy.
            if (registry.isPlaced(sourceId)) {
                long copyId = ServerCanvasManager.newCanvasId();
                ServerCanvasManager.copyFile(sourceId, copyId);
                canvas.setCanvasId(copyId);
            }
        } else {
            canvas.setCanvasId(ServerCanvasManager.newCanvasId());
            canvas.setOwner(player.func_110124_au(), player.func_70005_c_());
            canvas.setBottomColor(tag.func_74762_e("Bottom"));
            canvas.setPaletteMask(tag.func_74762_e("Palette"));
            canvas.setLocked(true);
        }
        // When spawning fails, the item is not consumed.
        if (!world.func_72838_d(canvas)) {
            return false;
        }
        if (!creative) {
            stack.field_77994_a--;
            if (stack.field_77994_a <= 0) player.field_71071_by.func_70299_a(player.field_71071_by.field_70461_c, null);
        }
        return true;
    }

    @SubscribeEvent
    public void onJoin(EntityJoinWorldEvent event) {
        if (!event.world.field_72995_K && event.entity instanceof EntityCanvas) {
            // This also fires for canvases loaded back with their chunk, not only newly hung ones.
            ServerCanvasManager.onCanvasPlaced((EntityCanvas) event.entity);
        }
    }

    @SubscribeEvent
    public void onChunkUnload(ChunkEvent.Unload event) {
        if (event.world.field_72995_K) return;
        for (List<?> list : event.getChunk().field_76645_j) {
            for (Object entity : list) {
                if (entity instanceof EntityCanvas) {
                    ServerCanvasManager.onCanvasUnloading((EntityCanvas) entity);
                }
            }
        }
    }

    /** A dropped canvas item with flag bit 4 set gets extra ground life instead of despawning. */
    @SubscribeEvent
    public void onItemExpire(ItemExpireEvent event) {
        NBTTagCompound tag = CanvasItem.tag(event.entityItem.func_92059_d());
        if (tag == null) return;
        int flags = tag.func_74771_c("Flags");
        // Only canvas stacks with flag bit 4 set are kept.
        if ((flags & 4) == 0) return;
        // 6000 ticks is about 5 minutes. The extension repeats each time the item would expire.
        event.extraLife = 6000;
        event.setCanceled(true);
    }

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        ServerCanvasManager.tick();
    }

    /** Tooltip: size, and the artist — or unsigned, plus a blank note when flag bit 4 is clear. */
    @SubscribeEvent
    public void onTooltip(ItemTooltipEvent event) {
        NBTTagCompound tag = CanvasItem.tag(event.itemStack);
        if (tag == null) return;
        event.toolTip.add(StatCollector.func_74837_a("btb.canvas.item.size",
                CanvasItem.wide(tag), CanvasItem.high(tag)));
        if (CanvasItem.isSigned(tag)) {
            event.toolTip.add(StatCollector.func_74837_a("btb.canvas.item.by", tag.func_74779_i("Artist")));
        } else {
            event.toolTip.add(StatCollector.func_74838_a("btb.canvas.item.unsigned"));
            // The blank note appears only for unsigned canvases.
            if ((tag.func_74771_c("Flags") & 4) == 0)
                event.toolTip.add(StatCollector.func_74838_a("btb.canvas.item.blank"));
        }
    }
}

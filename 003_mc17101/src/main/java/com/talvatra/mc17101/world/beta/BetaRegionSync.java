package com.talvatra.mc17101.world.beta;

import com.talvatra.mc17101.core.network.NetworkHandler;
import com.talvatra.mc17101.network.MessageBetaEdges;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;
import cpw.mods.fml.relauncher.Side;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.util.MathHelper;

/**
 * Sends the edges of the regions around an overworld player, checked every
 * INTERVAL ticks and re-sent only when the set of nearby regions changes.
 */
public final class BetaRegionSync {

	public static final BetaRegionSync INSTANCE = new BetaRegionSync();

	private static final int INTERVAL = 40;

	/**
	 * Weak keys, so entries for players no longer referenced drop out without cleanup.
	 */
	private final Map<EntityPlayerMP, String> sent = new WeakHashMap<EntityPlayerMP, String>();

	private BetaRegionSync() {
	}

	@SubscribeEvent
	public void onPlayerTick(TickEvent.PlayerTickEvent event) {
		if (event.phase != TickEvent.Phase.END || event.side != Side.SERVER) {
			return;
		}
		// Checks run only when the player's counter is a multiple of INTERVAL (40).
		if (!(event.player instanceof EntityPlayerMP) || event.player.field_70173_aa % INTERVAL != 0) {
			return;
		}
		sync((EntityPlayerMP) event.player, false);
	}

	// sends regardless of what was sent before
	public static void sendNow(EntityPlayerMP player) {
		INSTANCE.sync(player, true);
	}

	private void sync(EntityPlayerMP player, boolean force) {
		BetaRegions regions = BetaWorldGen.overworldRegions();
		// Only dimension 0, and only the world these regions belong to.
		if (regions == null || player.field_71093_bK != 0 || regions.world() != player.field_70170_p) {
			return;
		}
		int spacing = regions.spacing();
		// floorDiv sends negative coordinates to the lower cell: x = -1 with spacing 512 is cell
		// -1.
		int cellX = Math.floorDiv(MathHelper.func_76128_c(player.field_70165_t), spacing);
		int cellZ = Math.floorDiv(MathHelper.func_76128_c(player.field_70161_v), spacing);
		// the player's cell and its eight neighbours; cells without a known
		// region are skipped and looked at again next interval
		List<BetaRegions.Region> near = new ArrayList<BetaRegions.Region>();
		StringBuilder cells = new StringBuilder();
		for (int i = -1; i <= 1; i++) {
			for (int j = -1; j <= 1; j++) {
				BetaRegions.Region region = regions.knownRegion(cellX + i, cellZ + j);
				if (region != null) {
					near.add(region);
					// Cells are scanned in a fixed order, so the same set of regions always gives
					// the same signature.
					cells.append(region.cellX).append(',').append(region.cellZ).append(';');
				}
			}
		}
		String signature = cells.toString();
		if (!force && signature.equals(sent.get(player))) {
			return;
		}
		// Recorded before sending, so a failed send is not retried until the set changes or a
		// forced send.
		sent.put(player, signature);
		// nearest region first
		final double px = player.field_70165_t, pz = player.field_70161_v;
		// Compared by squared distance; the square root is not needed for ordering.
		near.sort((a, b) -> Double.compare((a.centerX - px) * (a.centerX - px) + (a.centerZ - pz) * (a.centerZ - pz),
				(b.centerX - px) * (b.centerX - px) + (b.centerZ - pz) * (b.centerZ - pz)));
		BetaEdge[] edges = new BetaEdge[near.size()];
		for (int i = 0; i < edges.length; i++) {
			edges[i] = regions.edgeOf(near.get(i));
		}
		NetworkHandler.sendTo(new MessageBetaEdges(edges), player);
	}
}

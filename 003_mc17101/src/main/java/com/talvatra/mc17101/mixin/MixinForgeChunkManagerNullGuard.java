/*
 * Guards ForgeChunkManager.releaseTicket against tickets that the static tickets map cannot
 * resolve. A null ticket makes the original method skip. A ticket with a null world, or a world
 * with no entry in tickets, is first removed from playerTickets if it is a player ticket, and then
 * the original is skipped.
 */
package com.talvatra.mc17101.mixin;

import com.google.common.collect.Multimap;
import com.google.common.collect.SetMultimap;

import java.util.Map;

import net.minecraft.world.World;
import net.minecraftforge.common.ForgeChunkManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ForgeChunkManager.class)
public abstract class MixinForgeChunkManagerNullGuard {

    @Shadow(remap = false) private static Map<World, Multimap<String, ForgeChunkManager.Ticket>> tickets;
    @Shadow(remap = false) private static SetMultimap<String, ForgeChunkManager.Ticket> playerTickets;

    @Inject(method = "releaseTicket", at = @At("HEAD"), cancellable = true, remap = false)
    private static void btb$preventReleaseTicketNPE(ForgeChunkManager.Ticket ticket, CallbackInfo ci) {
        if (ticket == null) {
            ci.cancel();
            return;
        }
        Multimap<String, ForgeChunkManager.Ticket> ticketList =
            (tickets != null && ticket.world != null) ? tickets.get(ticket.world) : null;
        // When a Multimap is found, nothing here runs and Forge's own release logic proceeds
        // unchanged.
        if (ticketList == null) {
            if (ticket.isPlayerTicket() && playerTickets != null) {
                playerTickets.remove(ticket.getPlayerName(), ticket);
            }
            ci.cancel();
        }
    }
}

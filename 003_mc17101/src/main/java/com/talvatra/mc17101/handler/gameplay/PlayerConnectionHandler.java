package com.talvatra.mc17101.handler.gameplay;

import com.talvatra.mc17101.core.PlayerActionStats;
import com.talvatra.mc17101.core.ServerCanvasManager;
import com.talvatra.mc17101.core.ServerCapeManager;
import com.talvatra.mc17101.core.ServerPhotoManager;
import com.talvatra.mc17101.core.config.ServerMessageData;
import com.talvatra.mc17101.core.network.AdminQueryTracker;
import com.talvatra.mc17101.core.network.NetworkHandler;
import com.talvatra.mc17101.core.network.NetworkThreadUtil;
import com.talvatra.mc17101.network.MessageBroadcastCape;
import com.talvatra.mc17101.voice.VoiceServer;
import com.talvatra.mc17101.world.beta.BetaWorldGen;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.PlayerEvent;
import cpw.mods.fml.common.gameevent.TickEvent;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.EnumChatFormatting;

public final class PlayerConnectionHandler {

    @SubscribeEvent
    public void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.player.field_70170_p.field_72995_K) return; // Server side only

        String currentName = event.player.func_70005_c_();
        NBTTagCompound entityData = event.player.getEntityData();

        // Created on first login only; later logins read the same compound back.
        if (!entityData.func_74764_b("PlayerPersisted")) {
            entityData.func_74782_a("PlayerPersisted", new NBTTagCompound());
        }

        NBTTagCompound persistedData = entityData.func_74775_l("PlayerPersisted");
        String formerlyKnownAs = null;
        if (persistedData.func_74764_b("LastName")) {
            String lastName = persistedData.func_74779_i("LastName");
            // On first login there is no stored name, so nothing is announced and the name is only
            // stored.
            if (!lastName.equals(currentName)) {
                formerlyKnownAs = lastName;
            }
        }

        // Stored before any message is sent, so the next login compares against this name.
        persistedData.func_74778_a("LastName", currentName);
        // Refreshed after storing the name and before getDisplayName is read, so the join message
        // gets the current formatted name.
        event.player.refreshDisplayName();

        // Use the player display name so colored-nick players get their
        // colored name in the join message.
        String displayName = event.player.getDisplayName();
        String joinMsg = ServerMessageData.joinMessageFor(event.player);
        // A null join message suppresses the join line, but a rename is still announced as a
        // separate gray line.
        if (joinMsg != null) {
            // Replace the %player% placeholder with the colored display name
            // (YELLOW suffix so the rest of the message keeps the yellow join tint).
            String formattedMsg = joinMsg.replace("%player%",
                    displayName + EnumChatFormatting.YELLOW);
            if (formerlyKnownAs != null) {
                formattedMsg += EnumChatFormatting.GRAY + " (formerly known as " + formerlyKnownAs + ")";
            }
            MinecraftServer.func_71276_C().func_71203_ab()
                    .func_148539_a(new ChatComponentText(EnumChatFormatting.YELLOW + formattedMsg));
        } else if (formerlyKnownAs != null) {
            // This line uses the plain current name, not the colored display name.
            String annotation = EnumChatFormatting.GRAY
                    + currentName + " was formerly known as " + formerlyKnownAs;
            MinecraftServer.func_71276_C().func_71203_ab()
                    .func_148539_a(new ChatComponentText(annotation));
        }

        // Voice: track the player and send the voice config; also push the
        // current climate to the client.
        if (event.player instanceof EntityPlayerMP) {
            VoiceServer.trackPlayer((EntityPlayerMP) event.player);
            VoiceServer.sendConfig((EntityPlayerMP) event.player);
            BetaWorldGen.sendClimate((EntityPlayerMP) event.player);
        }

        // Record the player's XP level high-water mark
        PlayerActionStats.recordXpLevelHighWater(event.player);

        // Send every currently-online player's cape to the joiner so they see
        // the same capes the rest of the server is already seeing.
        if (event.player instanceof EntityPlayerMP) {
            final EntityPlayerMP joiner = (EntityPlayerMP) event.player;
            MinecraftServer server = MinecraftServer.func_71276_C();
            if (server != null) {
                // Each player's stored cape is sent to the joiner; if the joiner is already listed
                // and has a cape, it receives its own cape too.
                for (Object obj : server.func_71203_ab().field_72404_b) {
                    if (!(obj instanceof EntityPlayerMP)) continue;
                    EntityPlayerMP other = (EntityPlayerMP) obj;
                    byte[] cape = ServerCapeManager.getCape(other.func_110124_au());
                    // Players without a stored cape are skipped, and nothing is sent for them.
                    if (cape == null) continue;
                    NetworkHandler.sendTo(new MessageBroadcastCape(other.func_110124_au(), cape), joiner);
                }
            }
        }
    }

    @SubscribeEvent
    public void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        // Respawning creates a new EntityPlayerMP, so track it again on voice.
        if (event.player instanceof EntityPlayerMP) {
            VoiceServer.trackPlayer((EntityPlayerMP) event.player);
        }
    }

    @SubscribeEvent
    public void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Tracked again after a dimension change, as after a respawn.
        if (event.player instanceof EntityPlayerMP) {
            VoiceServer.trackPlayer((EntityPlayerMP) event.player);
        }
    }

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        // Both tick phases fire, so without this check the managers would tick twice per server
        // tick.
        if (event.phase != TickEvent.Phase.END) return;
        ServerPhotoManager.tick();
        VoiceServer.tick();
    }

    @SubscribeEvent
    public void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // All cleanup is keyed by UUID, and it runs before the leave message is built.
        if (!event.player.field_70170_p.field_72995_K) {
            // Release per-player state held by the server-side managers.
            ServerPhotoManager.cleanupPlayer(event.player.func_110124_au());
            ServerCanvasManager.cleanupPlayer(event.player.func_110124_au());
            AdminQueryTracker.cleanupPlayer(event.player.func_110124_au());
            NetworkThreadUtil.cleanupPlayer(event.player.func_110124_au());
            VoiceServer.cleanupPlayer(event.player.func_110124_au());

            // Same display-name substitution so a colored name shows in the
            // leave message.
            String leaveMsg = ServerMessageData.leaveMessageFor(event.player);
            if (leaveMsg != null) {
                // The display name is read at logout, so a color set during the session shows in
                // the message.
                String formattedMsg = leaveMsg.replace("%player%",
                        event.player.getDisplayName() + EnumChatFormatting.YELLOW);
                MinecraftServer.func_71276_C().func_71203_ab()
                        .func_148539_a(new ChatComponentText(EnumChatFormatting.YELLOW + formattedMsg));
            }
        }
    }
}

// Stand-in for Minecraft Forge: net.minecraftforge.event.entity.player.PlayerInteractEvent (no registry serves it); only what this mod uses.
package net.minecraftforge.event.entity.player;

import cpw.mods.fml.common.eventhandler.Cancelable;
import cpw.mods.fml.common.eventhandler.Event;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.world.World;

/** Fired when a player clicks the air or a block; handlers may deny the block or item use. */
@Cancelable
public class PlayerInteractEvent extends PlayerEvent {
    public static enum Action {
        RIGHT_CLICK_AIR, RIGHT_CLICK_BLOCK, LEFT_CLICK_BLOCK;
    }

    public final Action action;
    public final int x;
    public final int y;
    public final int z;
    public final int face;
    public final World world;
    public Event.Result useBlock = Event.Result.DEFAULT;
    public Event.Result useItem = Event.Result.DEFAULT;

    public PlayerInteractEvent(EntityPlayer player, Action action, int x, int y, int z, int face, World world) {
        super(player);
        this.action = action;
        this.x = x;
        this.y = y;
        this.z = z;
        this.face = face;
        this.world = world;
    }

    @Override
    public void setCanceled(boolean cancel) {
        super.setCanceled(cancel);
        useBlock = cancel ? Event.Result.DENY : useBlock == Event.Result.DENY ? Event.Result.DEFAULT : useBlock;
        useItem = cancel ? Event.Result.DENY : useItem == Event.Result.DENY ? Event.Result.DEFAULT : useItem;
    }
}

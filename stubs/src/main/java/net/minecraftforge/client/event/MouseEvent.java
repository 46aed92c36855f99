// Stand-in for Minecraft Forge: net.minecraftforge.client.event.MouseEvent (no registry serves it); only what this mod uses.
package net.minecraftforge.client.event;

import cpw.mods.fml.common.eventhandler.Cancelable;
import cpw.mods.fml.common.eventhandler.Event;

@Cancelable
public class MouseEvent extends Event {
    public int dwheel;
    public int button;
    public boolean buttonstate;
}

// Stand-in for Forge Mod Loader (FML): cpw.mods.fml.common.gameevent.InputEvent (no registry serves it); only what this mod uses.
package cpw.mods.fml.common.gameevent;

import cpw.mods.fml.common.eventhandler.Event;

/** Keyboard and mouse input events on the FML bus (client). */
public class InputEvent extends Event {
    public InputEvent() {
    }

    public static class KeyInputEvent extends InputEvent {
        public KeyInputEvent() {
        }
    }
}

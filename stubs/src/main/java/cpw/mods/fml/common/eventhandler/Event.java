// Stand-in for Forge Mod Loader (FML): cpw.mods.fml.common.eventhandler.Event (no registry serves it); only what this mod uses.
package cpw.mods.fml.common.eventhandler;

public class Event {
    public static enum Result {
        ADDED, ALLOW, ASSIGNED, BAD_PARENT, CHANGED, CONFLICT, CURSOR_BUSY, DEFAULT, DELETED, DENY, FILLED, FULL, HELLO, INVENTORY_FULL, MISSING, NOT_FILLABLE, OFF, TOO_BIG, UNDONE, UNKNOWN, WRONG_STATION;
    }

}

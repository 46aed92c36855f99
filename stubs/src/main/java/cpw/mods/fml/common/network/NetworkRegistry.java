// Stand-in for Forge Mod Loader (FML): cpw.mods.fml.common.network.NetworkRegistry (no registry serves it); only what this mod uses.
package cpw.mods.fml.common.network;

public class NetworkRegistry {
    public static class TargetPoint {
    }

}

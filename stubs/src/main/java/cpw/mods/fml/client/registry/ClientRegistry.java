// Stand-in for Forge Mod Loader (FML): cpw.mods.fml.client.registry.ClientRegistry (no registry serves it); only what this mod uses.
package cpw.mods.fml.client.registry;

public class ClientRegistry {
}

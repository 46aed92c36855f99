// Stand-in for Minecraft Forge: net.minecraftforge.client.MinecraftForgeClient (no registry serves it); only what this mod uses.
package net.minecraftforge.client;

public class MinecraftForgeClient {
}

// Stand-in for Minecraft 1.7.10: net.minecraft.client.audio.SoundHandler (no registry serves it); only what this mod uses.
package net.minecraft.client.audio;

import net.minecraft.client.resources.IResourceManagerReloadListener;

public class SoundHandler implements IResourceManagerReloadListener {
}

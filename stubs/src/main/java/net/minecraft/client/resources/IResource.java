// Stand-in for Minecraft 1.7.10: net.minecraft.client.resources.IResource (no registry serves it); only what this mod uses.
package net.minecraft.client.resources;

import java.io.InputStream;
import net.minecraft.client.resources.data.IMetadataSection;

public interface IResource {
    InputStream func_110527_b();
    IMetadataSection func_110526_a(String section);
}

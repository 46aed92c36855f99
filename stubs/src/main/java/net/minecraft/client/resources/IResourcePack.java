// Stand-in for Minecraft 1.7.10: net.minecraft.client.resources.IResourcePack (no registry serves it); only what this mod uses.
package net.minecraft.client.resources;

import java.io.IOException;
import java.io.InputStream;
import net.minecraft.util.ResourceLocation;
import java.awt.image.BufferedImage;
import java.util.Set;
import net.minecraft.client.resources.data.IMetadataSection;
import net.minecraft.client.resources.data.IMetadataSerializer;

public interface IResourcePack {
    InputStream func_110590_a(ResourceLocation location) throws IOException;
    boolean func_110589_b(ResourceLocation location);
    Set func_110587_b();
    IMetadataSection func_135058_a(IMetadataSerializer serializer, String section) throws IOException;
    BufferedImage func_110586_a() throws IOException;
    String func_130077_b();
}

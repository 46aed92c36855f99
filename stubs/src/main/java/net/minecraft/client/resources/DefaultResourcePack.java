// Stand-in for Minecraft 1.7.10: net.minecraft.client.resources.DefaultResourcePack (no registry serves it); only what this mod uses.
package net.minecraft.client.resources;

import java.awt.image.BufferedImage;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Set;
import net.minecraft.client.resources.data.IMetadataSection;
import net.minecraft.client.resources.data.IMetadataSerializer;
import net.minecraft.util.ResourceLocation;

public class DefaultResourcePack implements IResourcePack {
    /**
     * Always throws FileNotFoundException here; Minecraft looks the resource up first and throws
     * only when it is missing.
     */
    public InputStream func_110590_a(ResourceLocation location) throws IOException {
        throw new FileNotFoundException(String.valueOf(location));
    }
    public InputStream func_152780_c(ResourceLocation location) throws IOException { return null; }
    public boolean func_110589_b(ResourceLocation location) { return false; }
    public Set func_110587_b() { return Collections.singleton("minecraft"); }
    public IMetadataSection func_135058_a(IMetadataSerializer serializer, String section) throws IOException { return null; }
    public BufferedImage func_110586_a() throws IOException { return null; }
    public String func_130077_b() { return "Default"; }
}

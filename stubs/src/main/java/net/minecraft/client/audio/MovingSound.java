// Stand-in for Minecraft 1.7.10: net.minecraft.client.audio.MovingSound (no registry serves it); only what this mod uses.
package net.minecraft.client.audio;

import net.minecraft.util.ResourceLocation;

public abstract class MovingSound extends PositionedSound implements ITickableSound {
    protected boolean field_147668_j;

    protected MovingSound(ResourceLocation location) {
        super(location);
    }

    public boolean func_147667_k() { return field_147668_j; }
}

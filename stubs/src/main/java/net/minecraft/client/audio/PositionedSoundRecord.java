// Stand-in for Minecraft 1.7.10: net.minecraft.client.audio.PositionedSoundRecord (no registry serves it); only what this mod uses.
package net.minecraft.client.audio;

import net.minecraft.util.ResourceLocation;

public class PositionedSoundRecord extends PositionedSound {
    public PositionedSoundRecord(ResourceLocation location, float volume, float pitch, float x, float y, float z) {
        super(location);
        this.field_147662_b = volume;
        this.field_147663_c = pitch;
        this.field_147660_d = x;
        this.field_147661_e = y;
        this.field_147658_f = z;
    }

    /**
     * Attenuation stays LINEAR here, whereas the real factory methods build non-attenuated sounds
     * with NONE.
     */
    public static PositionedSoundRecord func_147674_a(ResourceLocation location, float pitch) {
        return new PositionedSoundRecord(location, 0.25F, pitch, 0.0F, 0.0F, 0.0F);
    }

    public static PositionedSoundRecord func_147673_a(ResourceLocation location) {
        return new PositionedSoundRecord(location, 1.0F, 1.0F, 0.0F, 0.0F, 0.0F);
    }

}
